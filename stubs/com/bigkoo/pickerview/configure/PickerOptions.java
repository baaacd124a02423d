/*
 * Stand-in for the Android-PickerView library, which is not served by Maven Central: the settings a
 * TimePickerBuilder collects and a TimePickerView shows. Colours are ARGB ints, sizes are in sp.
 */
package com.bigkoo.pickerview.configure;

import android.content.Context;
import android.graphics.Color;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class PickerOptions {
    public Context context;
    public OnTimeSelectListener timeSelectListener;

    /** Which columns show: year, month, day, hour, minute, second. */
    public boolean[] type = new boolean[]{true, true, true, false, false, false};
    public Calendar date;
    public Calendar startDate;
    public Calendar endDate;
    /** Unit labels for year, month, day, hour, minute, second. */
    public String[] labels = new String[]{"年", "月", "日", "時", "分", "秒"};
    public boolean centerLabel = true;
    public boolean cyclic = false;
    public boolean isDialog = false;
    public boolean outSideCancelable = true;

    public String textContentTitle = "";
    public String textContentConfirm = "確定";
    public String textContentCancel = "取消";
    public int textSizeContent = 18;
    public int textSizeTitle = 18;
    public int textColorTitle = Color.BLACK;
    public int textColorConfirm = 0xFF057DFF;
    public int textColorCancel = 0xFF057DFF;
    public int bgColorTitle = 0xFFF5F5F5;
    public int bgColorWheel = Color.WHITE;
    public int textColorOut = 0xFFA8A8A8;
    public int textColorCenter = 0xFF2A2A2A;
}

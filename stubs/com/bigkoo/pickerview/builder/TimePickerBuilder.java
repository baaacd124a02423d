/*
 * Stand-in for the Android-PickerView library, which is not served by Maven Central: collects the
 * settings of a date/time picker and builds a TimePickerView from them.
 */
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.configure.PickerOptions;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

import java.util.Calendar;

public class TimePickerBuilder {
    private final PickerOptions Options = new PickerOptions();

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        Options.context = context;
        Options.timeSelectListener = listener;
    }

    /** Which columns show: year, month, day, hour, minute, second (six values). */
    public TimePickerBuilder setType(boolean[] type) {
        Options.type = type;
        return this;
    }

    public TimePickerBuilder setCancelText(String textContentCancel) {
        Options.textContentCancel = textContentCancel;
        return this;
    }

    public TimePickerBuilder setSubmitText(String textContentConfirm) {
        Options.textContentConfirm = textContentConfirm;
        return this;
    }

    /** Size of the wheels' text in sp. */
    public TimePickerBuilder setContentTextSize(int textSizeContent) {
        Options.textSizeContent = textSizeContent;
        return this;
    }

    /** Size of the title in sp. */
    public TimePickerBuilder setTitleSize(int textSizeTitle) {
        Options.textSizeTitle = textSizeTitle;
        return this;
    }

    public TimePickerBuilder setTitleText(String textContentTitle) {
        Options.textContentTitle = textContentTitle;
        return this;
    }

    public TimePickerBuilder setOutSideCancelable(boolean cancelable) {
        Options.outSideCancelable = cancelable;
        return this;
    }

    /** Whether the wheels wrap around from their last value to their first. */
    public TimePickerBuilder isCyclic(boolean cyclic) {
        Options.cyclic = cyclic;
        return this;
    }

    public TimePickerBuilder setTitleColor(int textColorTitle) {
        Options.textColorTitle = textColorTitle;
        return this;
    }

    public TimePickerBuilder setSubmitColor(int textColorConfirm) {
        Options.textColorConfirm = textColorConfirm;
        return this;
    }

    public TimePickerBuilder setCancelColor(int textColorCancel) {
        Options.textColorCancel = textColorCancel;
        return this;
    }

    public TimePickerBuilder setTitleBgColor(int bgColorTitle) {
        Options.bgColorTitle = bgColorTitle;
        return this;
    }

    public TimePickerBuilder setBgColor(int bgColorWheel) {
        Options.bgColorWheel = bgColorWheel;
        return this;
    }

    /** Colour of the unit labels beside the wheels. */
    public TimePickerBuilder setTextColorOut(int textColorOut) {
        Options.textColorOut = textColorOut;
        return this;
    }

    /** Colour of the wheels' values. */
    public TimePickerBuilder setTextColorCenter(int textColorCenter) {
        Options.textColorCenter = textColorCenter;
        return this;
    }

    /** The date the wheels start at; it is kept within the range. */
    public TimePickerBuilder setDate(Calendar date) {
        Options.date = date;
        return this;
    }

    /** The earliest and latest date that can be picked. */
    public TimePickerBuilder setRangDate(Calendar startDate, Calendar endDate) {
        Options.startDate = startDate;
        Options.endDate = endDate;
        return this;
    }

    public TimePickerBuilder setLabel(String label_year, String label_month, String label_day, String label_hours, String label_mins, String label_seconds) {
        Options.labels = new String[]{label_year, label_month, label_day, label_hours, label_mins, label_seconds};
        return this;
    }

    /** true: each unit label stands once beside its wheel; false: it follows every value on the wheel. */
    public TimePickerBuilder isCenterLabel(boolean isCenterLabel) {
        Options.centerLabel = isCenterLabel;
        return this;
    }

    /** true: a centred dialog; false: a panel along the bottom of the screen. */
    public TimePickerBuilder isDialog(boolean isDialog) {
        Options.isDialog = isDialog;
        return this;
    }

    public TimePickerView build() {
        return new TimePickerView(Options);
    }
}

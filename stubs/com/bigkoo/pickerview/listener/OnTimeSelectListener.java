/*
 * Stand-in for the Android-PickerView library, which is not served by Maven Central: the callback a
 * TimePickerView calls with the picked date when the user submits.
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}

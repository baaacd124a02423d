/*
 * Stand-in for the MPAndroidChart library, which is not served by Maven Central: turns an axis value
 * into its label text.
 */
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

public abstract class ValueFormatter {
    private final DecimalFormat Format = new DecimalFormat("#,##0.##");

    public String getFormattedValue(float value) {
        return Format.format(value);
    }
}

/*
 * Stand-in for the MPAndroidChart library, which is not served by Maven Central: what every chart
 * part has: whether it shows, its text size (dp) and colour, and its offsets (dp).
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {
    protected boolean Enabled = true;
    protected float TextSize = 10f;
    protected int TextColor = Color.BLACK;
    protected float XOffset = 5f;
    protected float YOffset = 5f;

    public void setEnabled(boolean enabled) {
        Enabled = enabled;
    }

    public boolean isEnabled() {
        return Enabled;
    }

    /** Text size in dp, kept between 6 and 24. */
    public void setTextSize(float size) {
        TextSize = Math.max(6f, Math.min(24f, size));
    }

    public float getTextSize() {
        return TextSize;
    }

    public void setTextColor(int color) {
        TextColor = color;
    }

    public int getTextColor() {
        return TextColor;
    }

    /** Space in dp between the part and what it sits next to (for an x axis: its labels and the chart). */
    public void setYOffset(float offset) {
        YOffset = offset;
    }

    public float getYOffset() {
        return YOffset;
    }

    public float getXOffset() {
        return XOffset;
    }
}

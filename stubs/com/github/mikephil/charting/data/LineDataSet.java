/*
 * Stand-in for the MPAndroidChart library, which is not served by Maven Central: a labelled list of
 * entries with the style its line is drawn in.
 */
package com.github.mikephil.charting.data;


import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements ILineDataSet {
    private List<Entry> Entries;
    private final String Label;
    private YAxis.AxisDependency AxisDependency = YAxis.AxisDependency.LEFT;
    private int Color = 0xFF8CEAFF;
    /**
     * The line starts 1 dp wide in this stub, where the library's LineDataSet starts at 2.5 dp.
     */
    private float LineWidth = 1f;
    private int HighLightColor = android.graphics.Color.rgb(255, 187, 115);
    private boolean HighlightEnabled = true;
    private boolean DrawCircles = true;
    private boolean DrawCircleHole = true;
    private float XMin, XMax, YMin, YMax;

    public LineDataSet(List<Entry> yVals, String label) {
        Entries = yVals != null ? yVals : new ArrayList<>();
        Label = label;
        calcMinMax();
    }

    /** Replaces the entries and recomputes the bounds. */
    public void setValues(List<Entry> values) {
        Entries = values != null ? values : new ArrayList<>();
        calcMinMax();
    }

    @Override
    public void calcMinMax() {
        XMin = Float.MAX_VALUE;
        XMax = -Float.MAX_VALUE;
        YMin = Float.MAX_VALUE;
        YMax = -Float.MAX_VALUE;
        for (Entry E : Entries) {
            if (E == null)
                continue;
            XMin = Math.min(XMin, E.getX());
            XMax = Math.max(XMax, E.getX());
            YMin = Math.min(YMin, E.getY());
            YMax = Math.max(YMax, E.getY());
        }
    }

    @Override
    public String getLabel() {
        return Label;
    }

    @Override
    public int getEntryCount() {
        return Entries.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return Entries.get(index);
    }

    @Override
    public float getXMin() {
        return XMin;
    }

    @Override
    public float getXMax() {
        return XMax;
    }

    @Override
    public float getYMin() {
        return YMin;
    }

    @Override
    public float getYMax() {
        return YMax;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        AxisDependency = dependency;
    }

    @Override
    public YAxis.AxisDependency getAxisDependency() {
        return AxisDependency;
    }

    public void setColor(int color) {
        Color = color;
    }

    @Override
    public int getColor() {
        return Color;
    }

    /** Line width in dp, kept between 0.2 and 10. */
    public void setLineWidth(float width) {
        // The stub keeps the width in dp and getLineWidth returns it unchanged, while the library
        // converts the set width to pixels.
        LineWidth = Math.max(0.2f, Math.min(10f, width));
    }

    @Override
    public float getLineWidth() {
        return LineWidth;
    }

    /** This stand-in draws no area fill (the app never turns filling on). */
    public void setFillColor(int color) {
    }

    /** This stand-in draws no area fill (the app never turns filling on). */
    public void setFillAlpha(int alpha) {
    }

    public void setHighLightColor(int color) {
        HighLightColor = color;
    }

    @Override
    public int getHighLightColor() {
        return HighLightColor;
    }

    public void setHighlightEnabled(boolean enabled) {
        HighlightEnabled = enabled;
    }

    @Override
    public boolean isHighlightEnabled() {
        return HighlightEnabled;
    }

    public void setDrawCircles(boolean enabled) {
        DrawCircles = enabled;
    }

    @Override
    public boolean isDrawCirclesEnabled() {
        return DrawCircles;
    }

    public void setDrawCircleHole(boolean enabled) {
        DrawCircleHole = enabled;
    }

    @Override
    public boolean isDrawCircleHoleEnabled() {
        return DrawCircleHole;
    }
}

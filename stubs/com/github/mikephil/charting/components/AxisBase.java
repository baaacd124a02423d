/*
 * Stand-in for the MPAndroidChart library, which is not served by Maven Central: what both axes
 * keep: range (set, or taken from the data), label count and spacing, label formatter, grid and
 * axis lines.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;

public abstract class AxisBase extends ComponentBase {
    protected boolean CustomAxisMin = false;
    protected boolean CustomAxisMax = false;
    protected float AxisMinimum = 0f;
    protected float AxisMaximum = 0f;
    protected boolean DrawGridLines = true;
    protected boolean DrawAxisLine = true;
    protected boolean GranularityEnabled = false;
    protected float Granularity = 1f;
    protected int LabelCount = 6;
    protected boolean ForceLabels = false;
    protected ValueFormatter Formatter;
    private final DecimalFormat DefaultFormat = new DecimalFormat("#,##0.##");

    /** Fixes the low end of the axis instead of taking it from the data. */
    public void setAxisMinimum(float min) {
        CustomAxisMin = true;
        AxisMinimum = min;
    }

    /** Fixes the high end of the axis instead of taking it from the data. */
    public void setAxisMaximum(float max) {
        CustomAxisMax = true;
        AxisMaximum = max;
    }

    public boolean isAxisMinCustom() {
        return CustomAxisMin;
    }

    public boolean isAxisMaxCustom() {
        return CustomAxisMax;
    }

    public float getAxisMinimum() {
        return AxisMinimum;
    }

    public float getAxisMaximum() {
        return AxisMaximum;
    }

    public void setDrawGridLines(boolean enabled) {
        DrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return DrawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        DrawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return DrawAxisLine;
    }

    /** With granularity on, labels are at least getGranularity() apart in axis units. */
    public void setGranularityEnabled(boolean enabled) {
        GranularityEnabled = enabled;
    }

    public boolean isGranularityEnabled() {
        return GranularityEnabled;
    }

    public void setGranularity(float granularity) {
        Granularity = granularity;
        GranularityEnabled = true;
    }

    public float getGranularity() {
        return Granularity;
    }

    /**
     * Number of labels, between 2 and 25. force: exactly that many, spread evenly from the low to
     * the high end; otherwise at most that many, at round steps (at least the two ends).
     */
    public void setLabelCount(int count, boolean force) {
        LabelCount = Math.max(2, Math.min(25, count));
        ForceLabels = force;
    }

    public int getLabelCount() {
        return LabelCount;
    }

    public boolean isForceLabelsEnabled() {
        return ForceLabels;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        Formatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return Formatter;
    }

    /** The label text for an axis value: the formatter's, or the number with up to two decimals. */
    public String getFormattedLabel(float value) {
        if (Formatter != null)
            return Formatter.getFormattedValue(value);
        return DefaultFormat.format(value);
    }

    /** The values in [min, max] that get a label. */
    public float[] computeLabelValues(float min, float max) {
        float Range = max - min;
        if (Range <= 0 || Float.isNaN(Range) || Float.isInfinite(Range))
            return new float[]{min};
        if (ForceLabels) {
            float[] Values = new float[LabelCount];
            for (int i = 0; i < LabelCount; i++)
                Values[i] = min + Range * i / (LabelCount - 1);
            return Values;
        }
        double Step = Range / (LabelCount - 1);
        // Rounds the step up to 1, 2, 5 or 10 times a power of ten.
        double Magnitude = Math.pow(10, Math.floor(Math.log10(Step)));
        double Norm = Step / Magnitude;
        Step = (Norm <= 1 ? 1 : Norm <= 2 ? 2 : Norm <= 5 ? 5 : 10) * Magnitude;
        if (GranularityEnabled && Step < Granularity)
            Step = Granularity;
        double First = Math.ceil(min / Step) * Step;
        int Count = 0;
        for (double V = First; V <= max + Step * 1e-6 && Count < 100; V += Step)
            Count++;
        if (Count < 2) {
            // A step too wide for two labels falls back to the two ends.
            return new float[]{min, max};
        }
        float[] Values = new float[Count];
        for (int i = 0; i < Count; i++)
            Values[i] = (float) (First + Step * i);
        return Values;
    }
}

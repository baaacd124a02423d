/*
 * Stand-in for the MPAndroidChart library, which is not served by Maven Central: what a LineChart
 * reads from a line data set to draw it.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {
    String getLabel();

    int getEntryCount();

    Entry getEntryForIndex(int index);

    /** Recomputes the x and y bounds of the entries. */
    void calcMinMax();

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();

    YAxis.AxisDependency getAxisDependency();

    /** The line colour (ARGB). */
    int getColor();

    /** The line width in dp. */
    float getLineWidth();

    boolean isHighlightEnabled();

    int getHighLightColor();

    boolean isDrawCirclesEnabled();

    boolean isDrawCircleHoleEnabled();
}

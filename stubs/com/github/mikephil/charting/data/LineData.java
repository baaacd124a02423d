/*
 * Stand-in for the MPAndroidChart library, which is not served by Maven Central: the line data sets a
 * LineChart shows, with their combined bounds.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    private final List<ILineDataSet> DataSets;
    private boolean DrawValues = true;
    private float XMin, XMax;
    private final float[] YMin = new float[2];
    private final float[] YMax = new float[2];

    public LineData(List<ILineDataSet> dataSets) {
        DataSets = dataSets != null ? dataSets : new ArrayList<>();
        CalcMinMax();
    }

    public int getDataSetCount() {
        return DataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        if (index < 0 || index >= DataSets.size())
            return null;
        return DataSets.get(index);
    }

    public List<ILineDataSet> getDataSets() {
        return DataSets;
    }

    /** Recomputes the bounds after the sets' entries have changed. */
    public void notifyDataChanged() {
        for (ILineDataSet Set : DataSets)
            Set.calcMinMax();
        CalcMinMax();
    }

    /** Whether each point's value is written beside it. */
    public void setDrawValues(boolean enabled) {
        DrawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return DrawValues;
    }

    /** Number of entries in all sets. */
    public int getEntryCount() {
        int Count = 0;
        for (ILineDataSet Set : DataSets)
            Count += Set.getEntryCount();
        return Count;
    }

    public float getXMin() {
        return XMin;
    }

    public float getXMax() {
        return XMax;
    }

    /** Lowest y of the sets drawn against the given axis (Float.MAX_VALUE when none). */
    public float getYMin(YAxis.AxisDependency axis) {
        return YMin[axis.ordinal()];
    }

    /** Highest y of the sets drawn against the given axis (-Float.MAX_VALUE when none). */
    public float getYMax(YAxis.AxisDependency axis) {
        return YMax[axis.ordinal()];
    }

    private void CalcMinMax() {
        XMin = Float.MAX_VALUE;
        XMax = -Float.MAX_VALUE;
        YMin[0] = YMin[1] = Float.MAX_VALUE;
        YMax[0] = YMax[1] = -Float.MAX_VALUE;
        for (ILineDataSet Set : DataSets) {
            if (Set.getEntryCount() == 0)
                continue;
            XMin = Math.min(XMin, Set.getXMin());
            XMax = Math.max(XMax, Set.getXMax());
            int A = Set.getAxisDependency().ordinal();
            YMin[A] = Math.min(YMin[A], Set.getYMin());
            YMax[A] = Math.max(YMax[A], Set.getYMax());
        }
    }
}

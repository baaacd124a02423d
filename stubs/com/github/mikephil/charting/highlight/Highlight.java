/*
 * Stand-in for the MPAndroidChart library, which is not served by Maven Central: a highlighted point:
 * its x and y and the index of its data set.
 */
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final float X;
    private final float Y;
    private final int DataSetIndex;

    public Highlight(float x, float y, int dataSetIndex) {
        X = x;
        Y = y;
        DataSetIndex = dataSetIndex;
    }

    public float getX() {
        return X;
    }

    public float getY() {
        return Y;
    }

    public int getDataSetIndex() {
        return DataSetIndex;
    }
}

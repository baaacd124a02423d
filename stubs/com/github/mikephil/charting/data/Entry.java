/*
 * Stand-in for the MPAndroidChart library, which is not served by Maven Central: one point of a
 * data set, an x and a y value.
 */
package com.github.mikephil.charting.data;

public class Entry {
    private float X;
    private float Y;

    public Entry(float x, float y) {
        X = x;
        Y = y;
    }

    public float getX() {
        return X;
    }

    public float getY() {
        return Y;
    }
}

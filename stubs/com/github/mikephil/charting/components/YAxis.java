/*
 * Stand-in for the MPAndroidChart library, which is not served by Maven Central: a vertical axis (left
 * or right), against which the data sets that depend on it are drawn.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency Side;

    public YAxis(AxisDependency side) {
        Side = side;
    }

    public AxisDependency getAxisDependency() {
        return Side;
    }
}

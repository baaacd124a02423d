/*
 * Stand-in for the MPAndroidChart library, which is not served by Maven Central: names the touch
 * gestures a chart reports to its OnChartGestureListener.
 */
package com.github.mikephil.charting.listener;

public final class ChartTouchListener {
    public enum ChartGesture {
        NONE, DRAG, X_ZOOM, Y_ZOOM, PINCH_ZOOM, ROTATE, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING
    }

    private ChartTouchListener() {
    }
}

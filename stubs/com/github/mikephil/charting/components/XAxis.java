/*
 * Stand-in for the MPAndroidChart library, which is not served by Maven Central: the horizontal axis,
 * where its labels go and how they are turned.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition {
        TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE
    }

    private XAxisPosition Position = XAxisPosition.TOP;
    private float LabelRotationAngle = 0f;
    private boolean AvoidFirstLastClipping = false;

    public XAxis() {
        YOffset = 4f;
    }

    public void setPosition(XAxisPosition position) {
        Position = position;
    }

    public XAxisPosition getPosition() {
        return Position;
    }

    /** Degrees the labels are turned about their centre. */
    public void setLabelRotationAngle(float angle) {
        LabelRotationAngle = angle;
    }

    public float getLabelRotationAngle() {
        return LabelRotationAngle;
    }

    /** Keeps the first and last label inside the chart instead of centring them on their value. */
    public void setAvoidFirstLastClipping(boolean enabled) {
        AvoidFirstLastClipping = enabled;
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return AvoidFirstLastClipping;
    }
}

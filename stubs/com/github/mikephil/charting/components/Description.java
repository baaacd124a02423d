/*
 * Stand-in for the MPAndroidChart library, which is not served by Maven Central: a text the chart
 * writes in its lower right corner.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    private String Text = "Description Label";

    public Description() {
        TextSize = 8f;
    }

    public void setText(String text) {
        Text = text;
    }

    public String getText() {
        return Text;
    }
}

/*
 * Stand-in for the MPAndroidChart library, which is not served by Maven Central: a view a chart draws at
 * the highlighted point. The chart calls refreshContent with the highlighted entry, then draw with
 * the point's position in pixels (the marker places itself around that point).
 */
package com.github.mikephil.charting.components;

import android.graphics.Canvas;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface IMarker {
    void refreshContent(Entry e, Highlight highlight);

    void draw(Canvas canvas, float posX, float posY);
}

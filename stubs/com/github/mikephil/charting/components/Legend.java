/*
 * Stand-in for the MPAndroidChart library, which is not served by Maven Central: the list of data set
 * labels, each with its line colour, drawn under the chart.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}

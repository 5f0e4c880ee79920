/*
 * Stand-in for MPAndroidChart's x axis (not served; see charts.LineChart).
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}

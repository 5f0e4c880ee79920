/*
 * Stand-in for MPAndroidChart's axis base (not served; see charts.LineChart): the label colour and
 * size and the range; a range bound left unset follows the data.
 */
package com.github.mikephil.charting.components;

public class AxisBase {

    public float mAxisMaximum = Float.NaN;
    public float mAxisMinimum = Float.NaN;
    int textColor = 0xFF000000;
    float textSize = 10f;
    boolean drawGridLines = true;
    boolean drawAxisLine = true;
    boolean granularityEnabled;

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setDrawGridLines(boolean draw) {
        drawGridLines = draw;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawAxisLine(boolean draw) {
        drawAxisLine = draw;
    }

    public void setAxisMaximum(float max) {
        mAxisMaximum = max;
    }

    public void setAxisMinimum(float min) {
        mAxisMinimum = min;
    }

    public void setGranularityEnabled(boolean enabled) {
        granularityEnabled = enabled;
    }
}

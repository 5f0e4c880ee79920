/*
 * Stand-in for MPAndroidChart's LineDataSet (not served; see charts.LineChart): the points of one
 * line, the axis it is drawn against and how it is drawn.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;

import java.util.List;

public class LineDataSet {

    final List<Entry> entries;
    final String label;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    int color = Color.BLUE;
    int circleColor = Color.BLUE;
    float lineWidth = 1f;
    float circleRadius = 4f;
    int fillAlpha;
    int fillColor;
    boolean drawCircleHole = true;
    boolean drawValues = true;
    int highLightColor = Color.RED;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public YAxis.AxisDependency getAxisDependency() {
        return axisDependency;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        axisDependency = dependency;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    /**
     * Any width is kept as given here, while MPAndroidChart's setLineWidth clamps it to the range
     * 0 to 10.
     */
    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public float getCircleRadius() {
        return circleRadius;
    }

    /**
     * Any radius is kept here, while MPAndroidChart ignores a radius below 1 and logs an error.
     */
    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    public void setFillAlpha(int alpha) {
        fillAlpha = alpha;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setDrawCircleHole(boolean draw) {
        drawCircleHole = draw;
    }

    public void setDrawValues(boolean draw) {
        drawValues = draw;
    }

    public void setHighLightColor(int color) {
        highLightColor = color;
    }
}

/*
 * Stand-in for MPAndroidChart's LineData (not served; see charts.LineChart): the data sets of one
 * chart and the style of their value labels.
 */
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public class LineData {

    private final List<LineDataSet> sets;
    private int valueTextColor;
    private float valueTextSize;

    public LineData(LineDataSet... sets) {
        this.sets = Arrays.asList(sets);
    }

    public List<LineDataSet> getDataSets() {
        return sets;
    }

    public LineDataSet getDataSetByIndex(int index) {
        return sets.get(index);
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }
}

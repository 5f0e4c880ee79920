/*
 * Stand-in for MPAndroidChart's Highlight (not served; see charts.LineChart): which data set a
 * selected point belongs to.
 */
package com.github.mikephil.charting.highlight;

public class Highlight {

    private final int dataSetIndex;

    public Highlight(int dataSetIndex) {
        this.dataSetIndex = dataSetIndex;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }
}

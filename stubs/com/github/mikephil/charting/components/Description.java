/*
 * Stand-in for MPAndroidChart's chart description (not served; see charts.LineChart): whether the
 * chart shows one. This stand-in draws no description text.
 */
package com.github.mikephil.charting.components;

public class Description {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

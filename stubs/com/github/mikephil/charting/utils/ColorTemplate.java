/*
 * Stand-in for MPAndroidChart's colour helpers (not served; see charts.LineChart).
 */
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {

    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}

/*
 * Turns the loudness of the music into a light colour: the louder, the brighter, and the further the
 * hue moves from red round the colour wheel. toColor takes the level as the base-10 logarithm of
 * the mean sample amplitude (about 0 near silence, 4.5 at full scale of 16-bit audio); convert
 * takes it in decibels (20 times that).
 */
package com.oe.platform.android.service;

import com.ws.utils.Util;

public class ColorMapper {

    private static final double FULL_SCALE = 4.5;

    public Util.UIColor toColor(double level) {
        double x = Math.max(0, Math.min(1, level / FULL_SCALE));
        return new Util.UIColor(x * 0.8, 1.0, x);
    }

    public Util.UIColor convert(double decibels) {
        return toColor(decibels / 20);
    }
}

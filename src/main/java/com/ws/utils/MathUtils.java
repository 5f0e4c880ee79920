/*
 * Clamps int and float values into [min, max]. min is checked first, so when min exceeds max, a
 * value below min returns min.
 */
package com.ws.utils;

public final class MathUtils {
    public static float clamp(float v, float min, float max) {
        if(v < min) {
            v = min;
        } else if(v > max) {
            v = max;
        }

        return v;
    }

    public static int clamp(int v, int min, int max) {
        if(v < min) {
            v = min;
        } else if(v > max) {
            v = max;
        }

        return v;
    }
}

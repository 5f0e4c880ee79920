/*
 * Returns the result of b_2.a for value, or "#" when that result is null or the call throws, so
 * callers never receive null.
 */
package com.oe.platform.android.util;

import b.b.a.a.b_2;

public class SafeTextHelper {

    public static String getSafeValue(final String value) {
        try {

            String safeValue = b_2.a(value, "");
            if(null == safeValue) {
                safeValue = "#";
            }
            return safeValue;

        } catch (Exception e) {
            e.printStackTrace();
            return "#";
        }

    }
}

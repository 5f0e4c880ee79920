/*
 * Returns the pinyin of value (Pinyin.toPinyin), or "#" when that result is null or the call throws, so
 * callers never receive null.
 */
package com.oe.platform.android.util;

import com.github.promeg.pinyinhelper.Pinyin;

public class SafeTextHelper {

    public static String getSafeValue(final String value) {
        try {

            String safeValue = Pinyin.toPinyin(value, "");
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

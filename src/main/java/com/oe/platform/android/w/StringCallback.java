/*
 * Declares a single-method callback that receives a String through onText.
 */
package com.oe.platform.android.w;

public interface StringCallback {
    void onText(String text);
}

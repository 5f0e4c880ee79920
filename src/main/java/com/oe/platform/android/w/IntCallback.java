/*
 * Declares a single-method callback that receives an int through onValue.
 */
package com.oe.platform.android.w;

public interface IntCallback {
    void onValue(int value);
}

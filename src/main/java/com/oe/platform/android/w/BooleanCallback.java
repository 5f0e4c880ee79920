/*
 * Declares a single-method callback that receives a boolean through onChanged.
 */
package com.oe.platform.android.w;

public interface BooleanCallback {
    void onChanged(boolean value);
}

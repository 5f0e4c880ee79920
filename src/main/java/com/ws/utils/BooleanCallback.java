/*
 * A single-method listener that receives a changed boolean value.
 */
package com.ws.utils;

public interface BooleanCallback {
    void onChanged(boolean value);
}

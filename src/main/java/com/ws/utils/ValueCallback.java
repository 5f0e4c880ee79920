/*
 * A generic single-method listener that receives one value of type T.
 */
package com.ws.utils;

public interface ValueCallback<T> {
    void onValue(T value);
}

/*
 * Single-method callback returning one BaseDevice, usable as a lambda.
 */
package com.oe.platform.android.styles.sim;

import com.ws.up.frame.device.BaseDevice;

@FunctionalInterface
public interface ResultCallback {

    void onResult(BaseDevice result);
}

/*
 * Declares an empty marker interface with no methods, which MainThreadTask implements.
 */
package com.oe.platform.android.v;

public interface LifecycleAware {
}

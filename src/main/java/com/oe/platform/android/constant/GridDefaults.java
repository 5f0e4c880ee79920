/*
 * Holds one shared default span: 28 >> 1, which evaluates to 14.
 */
package com.oe.platform.android.constant;

public class GridDefaults {
	public static int defaultSpan = 28 >> 1;
}

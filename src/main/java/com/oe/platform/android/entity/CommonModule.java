/*
 * Immutable bundle of a string key with text and icon resource ids, all final and exposed only
 * through getters.
 */
package com.oe.platform.android.entity;

public final class CommonModule {
	private final int iconRes;
	private final String key;
	private final int textRes;

	public CommonModule(String key, int textRes, int iconRes) {
		this.key = key;
		this.textRes = textRes;
		this.iconRes = iconRes;
	}

	public final int getIconRes() {
		return this.iconRes;
	}

	public final String getKey() {
		return this.key;
	}

	public final int getTextRes() {
		return this.textRes;
	}
}

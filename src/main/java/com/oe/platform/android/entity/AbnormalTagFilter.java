/*
 * Holds a per-tag pair of bounds, higher and lower, with icon and text resources. reassign
 * replaces either bound with a value stored in the "config" preferences under the tag id, and save
 * writes both bounds back, so the two methods must agree on the key format.
 */
package com.oe.platform.android.entity;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class AbnormalTagFilter {
	private int tagId;
	private long higher;
	private long lower;
	private int iconRes;
	private int textRes;

	public AbnormalTagFilter(int tagId, long higher, long lower, int iconRes, int textRes) {
		this.tagId = tagId;
		this.higher = higher;
		this.lower = lower;
		this.iconRes = iconRes;
		this.textRes = textRes;
	}

	/**
	 * Each mask bit replaces one argument with a default: 0x2 sets higher to Long.MAX_VALUE, 0x4
	 * sets lower to Long.MIN_VALUE, 0x8 sets iconRes to 0 and 0x10 sets textRes to 0; tagId is
	 * always taken as given. For example, mask 0x6 leaves both bounds wide open.
	 */
	public AbnormalTagFilter(int tagId, long higher, long lower, int iconRes, int textRes,
							 int defaultsMask, DefaultConstructorMarker marker) {
		this(tagId, (defaultsMask & 0x2) != 0 ? Long.MAX_VALUE : higher, (defaultsMask & 0x4) != 0 ? Long.MIN_VALUE :
				lower, (defaultsMask & 0x8) != 0 ? 0 : iconRes, (defaultsMask & 0x10) != 0 ? 0 : textRes);
	}

	public final long getHigher() {
		return this.higher;
	}

	public final int getIconRes() {
		return this.iconRes;
	}

	public final long getLower() {
		return this.lower;
	}

	public final int getTagId() {
		return this.tagId;
	}

	public final int getTextRes() {
		return this.textRes;
	}

	public final void reassign(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// For tag 5 the key is "abnormal_5_filter_higher"; -1 means no stored value, so a saved -1
		// is treated like a missing key and the current bound is kept.
		long hv = prefs.getLong("abnormal_" + this.tagId + "_filter_higher", -1L);
		if (hv != -1L) {
			this.higher = hv;
		}
		long lv = prefs.getLong("abnormal_" + this.tagId + "_filter_lower", -1L);
		if (lv != -1L) {
			this.lower = lv;
		}
	}

	public final void save(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Both bounds go in one edit, and apply commits it without blocking the caller.
		prefs.edit().putLong("abnormal_" + this.tagId + "_filter_higher", this.higher).putLong("abnormal_" + this.tagId + "_filter_lower", this.lower).apply();
	}

	public final void setHigher(long higher) {
		this.higher = higher;
	}

	public final void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

	public final void setLower(long lower) {
		this.lower = lower;
	}

	public final void setTagId(int tagId) {
		this.tagId = tagId;
	}

	public final void setTextRes(int textRes) {
		this.textRes = textRes;
	}
}

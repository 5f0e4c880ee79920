/*
 * Pairs an EnvDataSource with its TagInfo list; getData returns the very list passed to the
 * constructor, and toString prints both.
 */
package com.oe.platform.android.entity;

import java.util.ArrayList;

public final class EnvDataRow {
	private final ArrayList<TagInfo> data;
	private final EnvDataSource source;

	public EnvDataRow(EnvDataSource source, ArrayList<TagInfo> data) {
		this.source = source;
		this.data = data;
	}

	public final ArrayList<TagInfo> getData() {
		return this.data;
	}

	public final EnvDataSource getSource() {
		return this.source;
	}

	@Override
	public String toString() {
		return "EnvDataRow(source=" + this.source + ", data=" + this.data + ")";
	}
}

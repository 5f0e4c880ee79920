/*
 * One advertisement of a connectable mesh bridge: the device, the raw scan record, its RSSI and
 * when it was seen (elapsed realtime in nanoseconds).
 */
package com.calterex.internal.mesh_le;

public class MeshScanResult {
	final MeshDevice device;
	final byte[] scanRecord;
	final int rssi;
	final long timestampNanos;

	public MeshScanResult(MeshDevice device, byte[] scanRecord, int rssi, long timestampNanos) {
		this.device = device;
		this.scanRecord = scanRecord;
		this.rssi = rssi;
		this.timestampNanos = timestampNanos;
	}
}

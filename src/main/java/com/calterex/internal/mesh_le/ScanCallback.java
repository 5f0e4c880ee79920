/*
 * Receives every advertisement the mesh core's own Bluetooth LE scan sees, so the client can hand
 * it back through MeshService.processMeshAdvert.
 */
package com.calterex.internal.mesh_le;

public interface ScanCallback {
	void onScanResult(DeviceHandle device, int rssi, byte[] scanRecord);
}

/*
 * Wraps a platform BluetoothDevice as a MeshDevice, the form the mesh core works with.
 */
package com.calterex.internal.mesh_le;

import android.bluetooth.BluetoothDevice;

public class DeviceHandle implements MeshDevice {
	private final BluetoothDevice device;

	public DeviceHandle(BluetoothDevice device) {
		this.device = device;
	}

	@Override
	public BluetoothDevice getDevice() {
		return device;
	}
}

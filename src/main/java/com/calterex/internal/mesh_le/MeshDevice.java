/*
 * A Bluetooth device the mesh core can scan, connect to as a bridge, or report.
 */
package com.calterex.internal.mesh_le;

import android.bluetooth.BluetoothDevice;

public interface MeshDevice {
	BluetoothDevice getDevice();
}

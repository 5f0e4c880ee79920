/*
 * Connection callback that turns the payload of a sensor message into SensorValue records.
 */
package com.calterex.internal.mesh_le;

import com.calterex.csrmesh2.SensorValue;

import java.util.List;

public interface SensorDecoder extends ConnectionCallback {
	List<SensorValue> decodeSensorValues(byte[] msgData, int offset);
}

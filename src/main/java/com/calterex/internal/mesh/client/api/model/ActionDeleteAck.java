/*
 * Records one deletion acknowledgement: the deleted action IDs and the ID of the replying device.
 * Both are nullable Integers left null until set, and toString prints them one per line.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * ActionDeleteAck
 *
 */
public class ActionDeleteAck extends CSRModelMessage {

	/**
	 * One Integer holds what the accessors call action IDs; nothing here splits it into separate
	 * IDs.
	 */
	private Integer actionIds = null;

	private Integer deviceId = null;

	/**
	 * Action IDs of deleted actions
	 * 
	 * @return actionIDs
	 */

	public Integer getActionIDs() {
		return actionIds;
	}

	/**
	 * ID of device that sent the response
	 * 
	 * @return deviceID
	 */

	public Integer getDeviceId() {
		return deviceId;
	}

	/**
	 * Action IDs of deleted actions
	 * 
	 * @param actionIDS
	 */

	public void setActionIDs(Integer actionIDS) {
		this.actionIds = actionIDS;
	}

	/**
	 * ID of device that sent the response
	 * 
	 * @param deviceID
	 */

	public void setDeviceId(Integer deviceID) {
		this.deviceId = deviceID;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class ActionDeleteAck {\n");

		sb.append("  ActionIDS: ").append(actionIds).append("\n");
		sb.append("  DeviceID: ").append(deviceId).append("\n");
		sb.append("}\n");
		return sb.toString();
	}
}

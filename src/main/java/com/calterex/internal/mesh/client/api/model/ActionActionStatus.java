/*
 * Holds one device's reply about actions: action IDs, a supported-action maximum and the sending
 * device's ID. All three are nullable Integers that stay null until set. toString prints them one
 * per line, and the response's list printing shows that output.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * ActionActionStatus
 *
 */
public class ActionActionStatus extends CSRModelMessage {

	/**
	 * A single Integer, not a list, despite the plural name.
	 */
	private Integer actionIds = null;

	private Integer maxActionsSupported = null;

	private Integer deviceId = null;

	public Integer getActionIDs() {
		return actionIds;
	}

	public Integer getDeviceId() {
		return deviceId;
	}

	/**
	 * maxActionsSupported
	 * 
	 * @return maxActionsSupported
	 */

	public Integer getMaxActionsSupported() {
		return maxActionsSupported;
	}

	public void setActionIDs(Integer actionIDS) {
		this.actionIds = actionIDS;
	}

	public void setDeviceId(Integer deviceID) {
		this.deviceId = deviceID;
	}

	public void setMaxActionsSupported(Integer maxActionsSupported) {
		this.maxActionsSupported = maxActionsSupported;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class ActionActionStatus {\n");

		sb.append("  ActionIDS: ").append(actionIds).append("\n");
		sb.append("  MaxActionsSupported: ").append(maxActionsSupported).append("\n");
		sb.append("  DeviceID: ").append(deviceId).append("\n");
		sb.append("}\n");
		return sb.toString();
	}
}

/*
 * Acknowledgement carrying the ID of the action that was set, as a nullable Integer left null
 * until setActionId; toString prints it as ActionID.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * ActionSetActionAck
 *
 */
public class ActionSetActionAck extends CSRModelMessage {

	private Integer actionId = null;

	public Integer getActionId() {
		return actionId;
	}

	public void setActionId(Integer actionID) {
		this.actionId = actionID;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class ActionSetActionAck {\n");

		sb.append("  ActionID: ").append(actionId).append("\n");
		sb.append("}\n");
		return sb.toString();
	}
}

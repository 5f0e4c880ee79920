/*
 * Request that names one action to fetch by a nullable Integer actionId, which stays null until
 * setActionId is called and which toString prints as ActionID.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * ActionGetRequest
 *
 */
public class ActionGetRequest extends CSRModelMessage {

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
		sb.append("class ActionGetRequest {\n");

		sb.append("  ActionID: ").append(actionId).append("\n");
		sb.append("}\n");
		return sb.toString();
	}
}

/*
 * Request naming the actions to delete through a single nullable Integer, actionIds, which stays
 * null until setActionIDs is called and which toString prints under the label ActionIDS.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * ActionDeleteRequest
 *
 */
public class ActionDeleteRequest extends CSRModelMessage {

	private Integer actionIds = null;

	public Integer getActionIDs() {
		return actionIds;
	}

	public void setActionIDs(Integer actionIDS) {
		this.actionIds = actionIDS;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class ActionDeleteRequest {\n");

		sb.append("  ActionIDS: ").append(actionIds).append("\n");
		sb.append("}\n");
		return sb.toString();
	}
}

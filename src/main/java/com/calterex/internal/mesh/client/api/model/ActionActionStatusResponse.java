/*
 * Wraps a batch of per-device ActionActionStatus replies with a Pending, Completed or TimeOut
 * status and a status URL string. The list starts empty, and its getter hands back the live list,
 * so callers may add to it directly. setActionStatus replaces the list outright, null included.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * ActionActionStatusResponse
 *
 */
public class ActionActionStatusResponse extends CSRModelMessage {

	public enum StatusEnum {
		Pending,

		Completed,

		TimeOut
	};

	private StatusEnum status = null;

	private String statusUrl = null;

	private List<ActionActionStatus> actionStatus = new ArrayList<ActionActionStatus>();

	public List<ActionActionStatus> getActionStatus() {
		return actionStatus;
	}

	public StatusEnum getStatus() {
		return status;
	}

	public String getStatusUrl() {
		return statusUrl;
	}

	public void setActionStatus(List<ActionActionStatus> actionStatus) {
		this.actionStatus = actionStatus;
	}

	public void setStatus(StatusEnum status) {
		this.status = status;
	}

	public void setStatusUrl(String statusUrl) {
		this.statusUrl = statusUrl;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class ActionActionStatusResponse {\n");

		sb.append("  status: ").append(status).append("\n");
		sb.append("  status_url: ").append(statusUrl).append("\n");
		// List.toString joins each element's multi-line toString between brackets, so the nested
		// output spans several lines.
		sb.append("  action_status: ").append(actionStatus).append("\n");
		sb.append("}\n");
		return sb.toString();
	}
}

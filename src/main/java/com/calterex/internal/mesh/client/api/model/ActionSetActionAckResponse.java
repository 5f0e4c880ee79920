/*
 * Wraps ActionSetActionAck entries with a Pending, Completed or TimeOut status and a status URL.
 * The list starts as an empty ArrayList, and getSetActionAck returns that same object, so a
 * caller's additions show up here and in toString. setSetActionAck replaces the list, null
 * included.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * ActionSetActionAckResponse
 *
 */
public class ActionSetActionAckResponse extends CSRModelMessage {

	public enum StatusEnum {
		Pending,

		Completed,

		TimeOut
	};

	private StatusEnum status = null;

	private String statusUrl = null;

	private List<ActionSetActionAck> setActionAck = new ArrayList<ActionSetActionAck>();

	public List<ActionSetActionAck> getSetActionAck() {
		return setActionAck;
	}

	public StatusEnum getStatus() {
		return status;
	}

	public String getStatusUrl() {
		return statusUrl;
	}

	public void setSetActionAck(List<ActionSetActionAck> setActionAck) {
		this.setActionAck = setActionAck;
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
		sb.append("class ActionSetActionAckResponse {\n");

		sb.append("  status: ").append(status).append("\n");
		sb.append("  status_url: ").append(statusUrl).append("\n");
		// Each element prints its own multi-line block inside the list's square brackets.
		sb.append("  set_action_ack: ").append(setActionAck).append("\n");
		sb.append("}\n");
		return sb.toString();
	}
}

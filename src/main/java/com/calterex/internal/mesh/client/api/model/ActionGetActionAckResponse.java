/*
 * Collects ActionGetActionAck entries under one Pending, Completed or TimeOut status and a status
 * URL. The list field setAction, reached through getSetAction and setSetAction, holds
 * ActionGetActionAck objects. It starts empty, the getter returns the live list, and the setter
 * replaces it, possibly with null.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * ActionGetActionAckResponse
 *
 */
public class ActionGetActionAckResponse extends CSRModelMessage {

	public enum StatusEnum {
		Pending,

		Completed,

		TimeOut
	};

	private StatusEnum status = null;

	private String statusUrl = null;

	private List<ActionGetActionAck> setAction = new ArrayList<ActionGetActionAck>();

	public List<ActionGetActionAck> getSetAction() {
		return setAction;
	}

	public StatusEnum getStatus() {
		return status;
	}

	public String getStatusUrl() {
		return statusUrl;
	}

	public void setSetAction(List<ActionGetActionAck> setAction) {
		this.setAction = setAction;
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
		sb.append("class ActionGetActionAckResponse {\n");

		sb.append("  status: ").append(status).append("\n");
		sb.append("  status_url: ").append(statusUrl).append("\n");
		sb.append("  set_action: ").append(setAction).append("\n");
		sb.append("}\n");
		return sb.toString();
	}
}

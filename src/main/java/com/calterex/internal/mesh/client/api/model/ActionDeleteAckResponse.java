/*
 * Gathers ActionDeleteAck replies under a shared Pending, Completed or TimeOut status and a status
 * URL. The list begins empty, and getDeleteAck returns it directly, so a caller's additions change
 * this object. setDeleteAck swaps the whole list and may leave it null.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * ActionDeleteAckResponse
 *
 */
public class ActionDeleteAckResponse extends CSRModelMessage {

	/**
	 * Declared anew here, so its constants are not interchangeable with the same-named status
	 * enums of other response classes; convert by name.
	 */
	public enum StatusEnum {
		Pending,

		Completed,

		TimeOut
	};

	private StatusEnum status = null;

	private String statusUrl = null;

	private List<ActionDeleteAck> deleteAck = new ArrayList<ActionDeleteAck>();

	public List<ActionDeleteAck> getDeleteAck() {
		return deleteAck;
	}

	public StatusEnum getStatus() {
		return status;
	}

	public String getStatusUrl() {
		return statusUrl;
	}

	public void setDeleteAck(List<ActionDeleteAck> deleteAck) {
		this.deleteAck = deleteAck;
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
		sb.append("class ActionDeleteAckResponse {\n");

		sb.append("  status: ").append(status).append("\n");
		sb.append("  status_url: ").append(statusUrl).append("\n");
		sb.append("  delete_ack: ").append(deleteAck).append("\n");
		sb.append("}\n");
		return sb.toString();
	}
}

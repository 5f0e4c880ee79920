/*
 * Wraps WatchdogMessage entries with a status and a status URL string, following the same
 * status-plus-list shape as the other response classes.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class WatchdogMessageResponse extends CSRModelMessage{

	private StatusEnum status = null;
	private String statusUrl = null;
	/**
	 * Starts empty. setMessage stores the given list reference and getMessage returns it, so
	 * callers edit the response's own list.
	 */
	private List<WatchdogMessage> message = new ArrayList<WatchdogMessage>();
	
	public enum StatusEnum {
		Pending,
		Completed,
		TimeOut
	}

	public List<WatchdogMessage> getMessage() {
		return message;
	}
	
	public StatusEnum getStatus() {
		return status;
	}
	
	public String getStatusUrl() {
		return statusUrl;
	}
	
	public void setMessage(List<WatchdogMessage> message) {
		this.message = message;
	}
	
	public void setStatus(StatusEnum status) {
		this.status = status;
	}
	
	public void setStatusUrl(String statusUrl) {
		this.statusUrl = statusUrl;
	}

	/**
	 * The message list prints through each WatchdogMessage toString, which gives nested multi-line
	 * blocks inside the list brackets.
	 */
	@Override
	public String toString()  {
	  StringBuilder sb = new StringBuilder();
	  sb.append("class WatchdogMessageResponse {\n");
	  
	  sb.append("  status: ").append(status).append("\n");
	  sb.append("  status_url: ").append(statusUrl).append("\n");
	  sb.append("  message: ").append(message).append("\n");
	  sb.append("}\n");
	  return sb.toString();
	}
}

/*
 * Wraps WatchdogInterval entries with a status and a status URL string, in the same shape as the
 * other response classes here.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class WatchdogIntervalResponse extends CSRModelMessage{
	
	private StatusEnum status = null;
	private String statusUrl = null;
	/**
	 * Holds many WatchdogInterval entries despite its singular name. It starts empty, and
	 * setInterval stores the passed list itself, null included.
	 */
	private List<WatchdogInterval> interval = new ArrayList<WatchdogInterval>();
	
	/**
	 * Has the same constants as the other StatusEnum types but is a separate nested type, so a
	 * value moves between response classes only by mapping it by name.
	 */
	public enum StatusEnum {
		Pending,
		Completed,
		TimeOut
	}

	public List<WatchdogInterval> getInterval() {
		return interval;
	}
	
	public StatusEnum getStatus() {
		return status;
	}
	
	public String getStatusUrl() {
		return statusUrl;
	}
	
	public void setInterval(List<WatchdogInterval> interval) {
		this.interval = interval;
	}
	
	public void setStatus(StatusEnum status) {
		this.status = status;
	}
	
	public void setStatusUrl(String statusUrl) {
		this.statusUrl = statusUrl;
	}

	@Override
	public String toString()  {
	  StringBuilder sb = new StringBuilder();
	  sb.append("class WatchdogIntervalResponse {\n");
	  
	  sb.append("  status: ").append(status).append("\n");
	  sb.append("  status_url: ").append(statusUrl).append("\n");
	  sb.append("  interval: ").append(interval).append("\n");
	  sb.append("}\n");
	  return sb.toString();
	}
}

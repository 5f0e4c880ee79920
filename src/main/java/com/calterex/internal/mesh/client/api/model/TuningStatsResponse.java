/*
 * Wraps TuningStats entries with a status and a status URL string, mirroring
 * TuningAckConfigResponse field for field.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class TuningStatsResponse extends CSRModelMessage {
	
	private StatusEnum status = null;
	private String statusUrl = null;
	/**
	 * Starts as an empty list, so getStats returns null only after setStats was given null; the
	 * setter keeps the caller's list, not a copy.
	 */
	private List<TuningStats> stats = new ArrayList<TuningStats>();

	public enum StatusEnum {
		Pending,
		Completed,
		TimeOut
	};
	
	public List<TuningStats> getStats() {
		return stats;
	}
	
	public StatusEnum getStatus() {
		return status;
	}
	
	public String getStatusUrl() {
		return statusUrl;
	}
	
	public void setStats(List<TuningStats> stats) {
		this.stats = stats;
	}
	
	public void setStatus(StatusEnum status) {
		this.status = status;
	}
	
	public void setStatusUrl(String statusUrl) {
		this.statusUrl = statusUrl;
	}

	/**
	 * Each entry in stats is rendered through its own multi-line toString, inside the brackets of
	 * the list's text.
	 */
	@Override
	public String toString()  {
	  StringBuilder sb = new StringBuilder();
	  sb.append("class TuningStatsResponse {\n");
	  
	  sb.append("  status: ").append(status).append("\n");
	  sb.append("  status_url: ").append(statusUrl).append("\n");
	  sb.append("  stats: ").append(stats).append("\n");
	  sb.append("}\n");
	  return sb.toString();
	}
}

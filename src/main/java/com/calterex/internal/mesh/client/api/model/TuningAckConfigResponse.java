/*
 * Wraps a list of TuningAckConfig entries with a status and a status URL string. The list starts
 * empty rather than null, but setAckConfig stores whatever reference it gets, null included, and
 * getAckConfig hands back that same list, so changes made through either side are shared.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class TuningAckConfigResponse extends CSRModelMessage{
	
	private StatusEnum status = null;
	private String statusUrl = null;
	private List<TuningAckConfig> ackConfig = new ArrayList<TuningAckConfig>();
	
	/**
	 * Nested in this class, so it is a separate type from the StatusEnum of every other response
	 * class, even though the constants match.
	 */
	public enum StatusEnum {
		Pending,
		Completed,
		TimeOut,
	};

	public List<TuningAckConfig> getAckConfig() {
		return ackConfig;
	}
	
	public StatusEnum getStatus() {
		return status;
	}
	
	public String getStatusUrl() {
		return statusUrl;
	}
	
	public void setAckConfig(List<TuningAckConfig> ackConfig) {
		this.ackConfig = ackConfig;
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
	  sb.append("class TuningAckConfigResponse {\n");
	  
	  sb.append("  status: ").append(status).append("\n");
	  sb.append("  status_url: ").append(statusUrl).append("\n");
	  sb.append("  ack_config: ").append(ackConfig).append("\n");
	  sb.append("}\n");
	  return sb.toString();
	}
}

/*
 * Carries an interval and an activeAfterTime value, both nullable Integers that stay null until
 * their setters run. WatchdogInterval has the same two fields plus a device id. toString prints
 * both values on separate lines, showing null for any unset value.
 */
package com.calterex.internal.mesh.client.api.model;

public class WatchdogSetIntervalRequest extends CSRModelMessage{

	private Integer interval = null;
	private Integer activeAfterTime = null;

	public Integer getActiveAfterTime() {
		return activeAfterTime;
	}
	
	public Integer getInterval() {
		return interval;
	}
	
	public void setActiveAfterTime(Integer activeAfterTime) {
		this.activeAfterTime = activeAfterTime;
	}
	
	public void setInterval(Integer interval) {
		this.interval = interval;
	}

	@Override
	public String toString()  {
	  StringBuilder sb = new StringBuilder();
	  sb.append("class WatchdogSetIntervalRequest {\n");
	  
	  sb.append("  Interval: ").append(interval).append("\n");
	  sb.append("  ActiveAfterTime: ").append(activeAfterTime).append("\n");
	  sb.append("}\n");
	  return sb.toString();
	}
}

/*
 * Holds an interval, an activeAfterTime value and a device id as nullable Integers. These are the
 * two fields of WatchdogSetIntervalRequest plus deviceId, which toString labels DeviceID.
 */
package com.calterex.internal.mesh.client.api.model;

public class WatchdogInterval extends CSRModelMessage{

	private Integer interval = null;
	private Integer activeAfterTime = null;
	/**
	 * Null until set, so unboxing getDeviceId into an int throws a NullPointerException for an
	 * entry whose device id was never filled in.
	 */
	private Integer deviceId = null;

	public Integer getActiveAfterTime() {
		return activeAfterTime;
	}
	
	public Integer getDeviceId() {
		return deviceId;
	}
	
	public Integer getInterval() {
		return interval;
	}
	
	public void setActiveAfterTime(Integer activeAfterTime) {
		this.activeAfterTime = activeAfterTime;
	}
	
	public void setDeviceId(Integer deviceId) {
		this.deviceId = deviceId;
	}
	
	public void setInterval(Integer interval) {
		this.interval = interval;
	}

	@Override
	public String toString()  {
	  StringBuilder sb = new StringBuilder();
	  sb.append("class WatchdogInterval {\n");
	  
	  sb.append("  Interval: ").append(interval).append("\n");
	  sb.append("  ActiveAfterTime: ").append(activeAfterTime).append("\n");
	  sb.append("  DeviceID: ").append(deviceId).append("\n");
	  sb.append("}\n");
	  return sb.toString();
	}
}

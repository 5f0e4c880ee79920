/*
 * Holds a response size, a list of integers named randomData and a device id, matching
 * WatchdogMessageRequest plus deviceId. The list starts empty while the two Integers start null.
 * The setter and getter share the list reference with the caller, and toString prints the list in
 * its bracketed form.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class WatchdogMessage extends CSRModelMessage{

	private Integer rspSize = null;
	private List<Integer> randomData = new ArrayList<Integer>();
	private Integer deviceId = null;

	public Integer getDeviceId() {
		return deviceId;
	}
	
	public List<Integer> getRandomData() {
		return randomData;
	}
	public Integer getRspSize() {
		return rspSize;
	}
	
	public void setDeviceId(Integer deviceId) {
		this.deviceId = deviceId;
	}
	
	public void setRandomData(List<Integer> randomData) {
		this.randomData = randomData;
	}
	public void setRspSize(Integer rspSize) {
		this.rspSize = rspSize;
	}

	@Override
	public String toString()  {
	  StringBuilder sb = new StringBuilder();
	  sb.append("class WatchdogMessage {\n");
	  
	  sb.append("  RspSize: ").append(rspSize).append("\n");
	  sb.append("  RandomData: ").append(randomData).append("\n");
	  sb.append("  DeviceID: ").append(deviceId).append("\n");
	  sb.append("}\n");
	  return sb.toString();
	}
}

/*
 * Carries a response size and a list of integers for a watchdog message request, with no checks on
 * either. rspSize stays null until set, and setRandomData stores the given list itself, so a null
 * argument or later changes to that list carry into this request.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class WatchdogMessageRequest extends CSRModelMessage{

	private Integer rspSize = null;
	private List<Integer> randomData = new ArrayList<Integer>();

	public List<Integer> getRandomData() {
		return randomData;
	}
	
	public Integer getRspSize() {
		return rspSize;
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
	  sb.append("class WatchdogMessageRequest {\n");
	  
	  sb.append("  RspSize: ").append(rspSize).append("\n");
	  sb.append("  RandomData: ").append(randomData).append("\n");
	  sb.append("}\n");
	  return sb.toString();
	}
}

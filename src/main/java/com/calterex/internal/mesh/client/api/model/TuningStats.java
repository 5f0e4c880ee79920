/*
 * Holds one entry of tuning statistics: a part number, two numbered neighbour slots that each have
 * an id, a rate and an RSSI value, and a device id. All eight fields are boxed Integers that start
 * null and are set one at a time, so a partly filled entry is possible. Callers must check for
 * null before they unbox any getter result.
 */
package com.calterex.internal.mesh.client.api.model;

public class TuningStats extends CSRModelMessage{

	private Integer partNumber = null;
	/**
	 * The 1 and 2 suffixes form two parallel slots of id, rate and RSSI. Adding a third slot means
	 * adding a field, a getter, a setter and a toString line for each of the three.
	 */
	private Integer neighbourId1 = null;
	private Integer neighbourRate1 = null;
	private Integer neighbourRssi1 = null;
	private Integer neighbourId2 = null;
	private Integer neighbourRate2 = null;
	private Integer neighbourRssi2 = null;
	private Integer deviceId = null;

	public Integer getDeviceId() {
		return deviceId;
	}
	
	public Integer getNeighbourId1() {
		return neighbourId1;
	}
	
	public Integer getNeighbourId2() {
		return neighbourId2;
	}
	
	public Integer getNeighbourRate1() {
		return neighbourRate1;
	}
	
	public Integer getNeighbourRate2() {
		return neighbourRate2;
	}
	
	public Integer getNeighbourRssi1() {
		return neighbourRssi1;
	}
	
	public Integer getNeighbourRssi2() {
		return neighbourRssi2;
	}
	
	public Integer getPartNumber() {
		return partNumber;
	}
	
	public void setDeviceId(Integer deviceId) {
		this.deviceId = deviceId;
	}
	
	public void setNeighbourId1(Integer neighbourId1) {
		this.neighbourId1 = neighbourId1;
	}
	
	public void setNeighbourId2(Integer neighbourId2) {
		this.neighbourId2 = neighbourId2;
	}
	
	public void setNeighbourRate1(Integer neighbourRate1) {
		this.neighbourRate1 = neighbourRate1;
	}
	
	public void setNeighbourRate2(Integer neighbourRate2) {
		this.neighbourRate2 = neighbourRate2;
	}
	
	public void setNeighbourRssi1(Integer neighbourRssi1) {
		this.neighbourRssi1 = neighbourRssi1;
	}
	
	public void setNeighbourRssi2(Integer neighbourRssi2) {
		this.neighbourRssi2 = neighbourRssi2;
	}
	
	public void setPartNumber(Integer partNumber) {
		this.partNumber = partNumber;
	}

	/**
	 * Prints slot 1 and then slot 2 in declaration order; deviceId is labelled DeviceID.
	 */
	@Override
	public String toString()  {
	  StringBuilder sb = new StringBuilder();
	  sb.append("class TuningStats {\n");
	  
	  sb.append("  PartNumber: ").append(partNumber).append("\n");
	  sb.append("  NeighbourId1: ").append(neighbourId1).append("\n");
	  sb.append("  NeighbourRate1: ").append(neighbourRate1).append("\n");
	  sb.append("  NeighbourRssi1: ").append(neighbourRssi1).append("\n");
	  sb.append("  NeighbourId2: ").append(neighbourId2).append("\n");
	  sb.append("  NeighbourRate2: ").append(neighbourRate2).append("\n");
	  sb.append("  NeighbourRssi2: ").append(neighbourRssi2).append("\n");
	  sb.append("  DeviceID: ").append(deviceId).append("\n");
	  sb.append("}\n");
	  return sb.toString();
	}

}

/*
 * Holds one set of mesh tuning values together with a device id, as a plain mutable bean with a
 * getter and setter per field and a multi-line toString. Every field is a boxed Integer that
 * starts as null, so a value that was never set stays distinct from zero. A caller that unboxes a
 * getter result into an int gets a NullPointerException when that field is unset. The six tuning
 * fields match those of TuningSetConfigRequest, with deviceId in place of its ackRequest field, so
 * keeping the two in step means editing both classes and both toString methods.
 */
package com.calterex.internal.mesh.client.api.model;

public class TuningAckConfig extends CSRModelMessage{
	private Integer numeratorHighTrafficNeighRatio = null;
	private Integer numeratorNormalTrafficNeighRatio = null;
	private Integer denominatorTrafficNeighRatio = null;
	private Integer normalGoalValue = null;
	private Integer highGoalValue = null;
	private Integer currentScanDutyCycle = null;
	/**
	 * Set per entry, so each TuningAckConfig in a TuningAckConfigResponse list carries its own
	 * device id beside the tuning values.
	 */
	private Integer deviceId = null;

	
	public Integer getCurrentScanDutyCycle() {
		return currentScanDutyCycle;
	}
	
	public Integer getDenominatorTrafficNeighRatio() {
		return denominatorTrafficNeighRatio;
	}
	
	public Integer getDeviceId() {
		return deviceId;
	}
	
	public Integer getHighGoalValue() {
		return highGoalValue;
	}
	
	public Integer getNormalGoalValue() {
		return normalGoalValue;
	}
	
	public Integer getNumeratorHighTrafficNeighRatio() {
		return numeratorHighTrafficNeighRatio;
	}
	
	public Integer getNumeratorNormalTrafficNeighRatio() {
		return numeratorNormalTrafficNeighRatio;
	}
	
	public void setCurrentScanDutyCycle(Integer currentScanDutyCycle) {
		this.currentScanDutyCycle = currentScanDutyCycle;
	}
	
	public void setDenominatorTrafficNeighRatio(Integer denominatorTrafficNeighRatio) {
		this.denominatorTrafficNeighRatio = denominatorTrafficNeighRatio;
	}
	
	public void setDeviceId(Integer deviceId) {
		this.deviceId = deviceId;
	}
	
	public void setHighGoalValue(Integer highGoalValue) {
		this.highGoalValue = highGoalValue;
	}
	
	public void setNormalGoalValue(Integer normalGoalValue) {
		this.normalGoalValue = normalGoalValue;
	}
	
	public void setNumeratorHighTrafficNeighRatio(Integer numeratorHighTrafficNeighRatio) {
		this.numeratorHighTrafficNeighRatio = numeratorHighTrafficNeighRatio;
	}
	
	public void setNumeratorNormalTrafficNeighRatio(
			Integer numeratorNormalTrafficNeighRatio) {
		this.numeratorNormalTrafficNeighRatio = numeratorNormalTrafficNeighRatio;
	}

	/**
	 * Prints the fields in declaration order rather than getter order, one per line, with any
	 * unset field shown as the text null; deviceId is labelled DeviceID.
	 */
	@Override
	public String toString()  {
	  StringBuilder sb = new StringBuilder();
	  sb.append("class TuningAckConfig {\n");
	  
	  sb.append("  NumeratorHighTrafficNeighRatio: ").append(numeratorHighTrafficNeighRatio).append("\n");
	  sb.append("  NumeratorNormalTrafficNeighRatio: ").append(numeratorNormalTrafficNeighRatio).append("\n");
	  sb.append("  DenominatorTrafficNeighRatio: ").append(denominatorTrafficNeighRatio).append("\n");
	  sb.append("  NormalGoalValue: ").append(normalGoalValue).append("\n");
	  sb.append("  HighGoalValue: ").append(highGoalValue).append("\n");
	  sb.append("  CurrentScanDutyCycle: ").append(currentScanDutyCycle).append("\n");
	  sb.append("  DeviceID: ").append(deviceId).append("\n");
	  sb.append("}\n");
	  return sb.toString();
	}
}

/*
 * Builds a request carrying six tuning values and an acknowledgement choice, each held as a
 * nullable field with its own getter and setter. Nothing here validates or defaults a value: unset
 * fields stay null, and toString prints them as null.
 */
package com.calterex.internal.mesh.client.api.model;

public class TuningSetConfigRequest extends CSRModelMessage {
	
	private Integer numeratorHighTrafficNeighRatio = null;
	private Integer numeratorNormalTrafficNeighRatio = null;
	private Integer denominatorTrafficNeighRatio = null;
	private Integer normalGoalValue = null;
	private Integer highGoalValue = null;
	private Integer currentScanDutyCycle = null;
	/**
	 * Three-state: null when never set, otherwise False or True.
	 */
	private AckRequestEnum ackRequest = null;
	
	/**
	 * An enum rather than Boolean, with capitalised constants, so toString prints False or True
	 * and valueOf accepts only that exact case.
	 */
	public enum AckRequestEnum {
		False,
		True,
	};

	public AckRequestEnum getAckRequest() {
		return ackRequest;
	}
	
	public Integer getCurrentScanDutyCycle() {
		return currentScanDutyCycle;
	}
	
	public Integer getDenominatorTrafficNeighRatio() {
		return denominatorTrafficNeighRatio;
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
	
	public void setAckRequest(AckRequestEnum ackRequest) {
		this.ackRequest = ackRequest;
	}
	
	public void setCurrentScanDutyCycle(Integer currentScanDutyCycle) {
		this.currentScanDutyCycle = currentScanDutyCycle;
	}
	
	public void setDenominatorTrafficNeighRatio(Integer denominatorTrafficNeighRatio) {
		this.denominatorTrafficNeighRatio = denominatorTrafficNeighRatio;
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
	 * Lists the fields in declaration order with capitalised labels and ends with the ackRequest
	 * constant name, or null when it was never set.
	 */
	@Override
	public String toString()  {
	  StringBuilder sb = new StringBuilder();
	  sb.append("class TuningSetConfigRequest {\n");
	  
	  sb.append("  NumeratorHighTrafficNeighRatio: ").append(numeratorHighTrafficNeighRatio).append("\n");
	  sb.append("  NumeratorNormalTrafficNeighRatio: ").append(numeratorNormalTrafficNeighRatio).append("\n");
	  sb.append("  DenominatorTrafficNeighRatio: ").append(denominatorTrafficNeighRatio).append("\n");
	  sb.append("  NormalGoalValue: ").append(normalGoalValue).append("\n");
	  sb.append("  HighGoalValue: ").append(highGoalValue).append("\n");
	  sb.append("  CurrentScanDutyCycle: ").append(currentScanDutyCycle).append("\n");
	  sb.append("  AckRequest: ").append(ackRequest).append("\n");
	  sb.append("}\n");
	  return sb.toString();
	}
}

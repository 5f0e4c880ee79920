/*
 * Request to schedule an action on a device: device and action IDs, an untyped action payload, a
 * start time, a repeat interval, a repeat count and a time type. All fields are nullable and start
 * null, so anything not set is printed as null. The timing fields are Integer here, whereas
 * ActionGetActionAck uses Long defaulting to 0L, so moving values between them needs intValue() or
 * longValue().
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * ActionSetActionRequest
 *
 */
public class ActionSetActionRequest extends CSRModelMessage {

	/**
	 * A separate type from ActionGetActionAck.TimeTypeEnum with the same constant names; map one
	 * to the other with valueOf(name()).
	 */
	public enum TimeTypeEnum {
		ABSOLUTE_NO_REPEAT,

		ABSOLUTE_REPEAT,

		RELATIVE_NO_REPEAT,

		RELATIVE_REPEAT
	};

	private Integer deviceId = null;

	private Integer actionId = null;

	/**
	 * Any object may be stored; toString relies on its own toString for the Action line.
	 */
	private Object action = null;

	private Integer startTime = null;

	private Integer repeatInterval = null;

	private Integer numRepeats = null;

	private TimeTypeEnum timeType = null;

	public Object getAction() {
		return action;
	}

	public Integer getActionId() {
		return actionId;
	}

	public Integer getDeviceId() {
		return deviceId;
	}

	public Integer getNumRepeats() {
		return numRepeats;
	}

	public Integer getRepeatInterval() {
		return repeatInterval;
	}

	public Integer getStartTime() {
		return startTime;
	}

	public TimeTypeEnum getTimeType() {
		return timeType;
	}

	public void setAction(Object action) {
		this.action = action;
	}

	public void setActionId(Integer actionID) {
		this.actionId = actionID;
	}

	public void setDeviceId(Integer deviceID) {
		this.deviceId = deviceID;
	}

	public void setNumRepeats(Integer numRepeats) {
		this.numRepeats = numRepeats;
	}

	public void setRepeatInterval(Integer repeatInterval) {
		this.repeatInterval = repeatInterval;
	}

	public void setStartTime(Integer startTime) {
		this.startTime = startTime;
	}

	public void setTimeType(TimeTypeEnum timeType) {
		this.timeType = timeType;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class ActionSetActionRequest {\n");

		sb.append("  DeviceID: ").append(deviceId).append("\n");
		sb.append("  ActionID: ").append(actionId).append("\n");
		sb.append("  Action: ").append(action).append("\n");
		sb.append("  StartTime: ").append(startTime).append("\n");
		sb.append("  RepeatInterval: ").append(repeatInterval).append("\n");
		sb.append("  NumRepeats: ").append(numRepeats).append("\n");
		sb.append("  TimeType: ").append(timeType).append("\n");
		sb.append("}\n");
		return sb.toString();
	}
}

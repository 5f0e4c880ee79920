/*
 * Describes one scheduled action as reported back by a device: device and action IDs, the action
 * payload as an untyped Object, a start time, a repeat interval, a repeat count and a time type.
 * Unlike in ActionSetActionRequest, the device ID and the start and interval fields are Long and
 * default to 0L, while the others default to null. An unset start time or interval therefore reads
 * as zero, not null.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * ActionGetActionAck
 *
 */
public class ActionGetActionAck extends CSRModelMessage {

	/**
	 * Same constants as ActionSetActionRequest.TimeTypeEnum but a distinct type, so copying
	 * between them goes through name() and valueOf.
	 */
	public enum TimeTypeEnum {
		ABSOLUTE_NO_REPEAT,

		ABSOLUTE_REPEAT,

		RELATIVE_NO_REPEAT,

		RELATIVE_REPEAT
	};

	private Long deviceId = 0L;

	private Integer actionId = null;

	/**
	 * Typed as Object, so toString shows whatever the stored value's own toString returns.
	 */
	private Object action = null;

	private Long startTime = 0L;

	private Long repeatInterval = 0L;

	private Integer numRepeats = null;

	private TimeTypeEnum timeType = null;

	public Object getAction() {
		return action;
	}

	public Integer getActionId() {
		return actionId;
	}

	public Long getDeviceId() {
		return deviceId;
	}

	public Integer getNumRepeats() {
		return numRepeats;
	}

	public Long getRepeatInterval() {
		return repeatInterval;
	}

	public Long getStartTime() {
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

	public void setDeviceId(Long deviceID) {
		this.deviceId = deviceID;
	}

	public void setNumRepeats(Integer numRepeats) {
		this.numRepeats = numRepeats;
	}

	public void setRepeatInterval(Long repeatInterval) {
		this.repeatInterval = repeatInterval;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public void setTimeType(TimeTypeEnum timeType) {
		this.timeType = timeType;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class ActionGetActionAck {\n");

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

/*
 * Holds a beacon type, a battery level, a time since last message and a device id. Unlike in the
 * request classes, beaconType here is a plain Integer rather than an enum, so no name check
 * applies and any number is accepted.
 */
package com.calterex.internal.mesh.client.api.model;

public class BeaconTypes extends CSRModelMessage {

    private Integer beaconType = null;

    private Integer batteryLevel = null;

    private Integer timeSinceLastMessage = null;

    private Integer deviceId = null;

    public Integer getBeaconType() {
        return beaconType;
    }

    public void setBeaconType(Integer beaconType) {
        this.beaconType = beaconType;
    }

    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public Integer getTimeSinceLastMessage() {
        return timeSinceLastMessage;
    }

    public void setTimeSinceLastMessage(Integer timeSinceLastMessage) {
        this.timeSinceLastMessage = timeSinceLastMessage;
    }

    public Integer getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }


    /**
     * For beaconType 1, batteryLevel 80 and deviceId 5 with the time unset, the four lines read 1,
     * 80, null and 5 in that order.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class BeaconTypes {\n");

        sb.append("  BeaconType: ").append(beaconType).append("\n");
        sb.append("  BatteryLevel: ").append(batteryLevel).append("\n");
        sb.append("  TimeSinceLastMessage: ").append(timeSinceLastMessage).append("\n");
        sb.append("  DeviceID: ").append(deviceId).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}

/*
 * Holds one device's power state, from the same four names as the set request, together with its
 * device ID.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * PowerState
 */
public class PowerState extends CSRModelMessage {

    public enum StateEnum {
        Off, On, Standby, OnFromStandby
    }
    /**
     * Both fields start null, so a PowerState that was never filled in prints State: null and
     * DeviceID: null.
     */
    private StateEnum state = null;
    private Integer deviceId = null;

    /**
     * Get DeviceID
     *
     * @return DeviceID
     */
    public Integer getDeviceId() {
        return deviceId;
    }

    /**
     * Get state
     *
     * @return state
     */
    public StateEnum getState() {
        return state;
    }

    /**
     * Set DeviceID
     *
     * @param deviceId
     */
    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Set state
     *
     * @param state
     */
    public void setState(StateEnum state) {
        this.state = state;
    }

    @Override
    public String toString() {
        // State prints before DeviceID, whatever the getter order.
        return "class PowerState {\n"
                + "  State: " + state + "\n"
                + "  DeviceID: " + deviceId + "\n"
                + "}\n";
    }
}

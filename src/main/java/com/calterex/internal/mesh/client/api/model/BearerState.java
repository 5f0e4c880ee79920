/*
 * Holds the same three bearer settings as BearerSetStateRequest plus a deviceId. Fields start null
 * and are stored unchecked, and toString emits them in declaration order.
 */
package com.calterex.internal.mesh.client.api.model;

public class BearerState extends CSRModelMessage {

    private Integer bearerRelayActive = null;

    private Integer bearerEnabled = null;

    private Integer bearerPromiscuous = null;

    /**
     * This is the one field beyond those of BearerSetStateRequest, so copying between the two
     * classes must drop it in one direction and leave it null in the other.
     */
    private Integer deviceId = null;

    public Integer getBearerRelayActive() {
        return bearerRelayActive;
    }

    public void setBearerRelayActive(Integer bearerRelayActive) {
        this.bearerRelayActive = bearerRelayActive;
    }

    public Integer getBearerEnabled() {
        return bearerEnabled;
    }

    public void setBearerEnabled(Integer bearerEnabled) {
        this.bearerEnabled = bearerEnabled;
    }

    public Integer getBearerPromiscuous() {
        return bearerPromiscuous;
    }

    public void setBearerPromiscuous(Integer bearerPromiscuous) {
        this.bearerPromiscuous = bearerPromiscuous;
    }

    public Integer getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }


    /**
     * With relay-active 1, enabled 1, promiscuous 0 and deviceId 12, the four lines read 1, 1, 0
     * and 12.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class BearerState {\n");

        sb.append("  BearerRelayActive: ").append(bearerRelayActive).append("\n");
        sb.append("  BearerEnabled: ").append(bearerEnabled).append("\n");
        sb.append("  BearerPromiscuous: ").append(bearerPromiscuous).append("\n");
        sb.append("  DeviceID: ").append(deviceId).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}

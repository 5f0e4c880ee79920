/*
 * Records the transfer outcome for one device: the device ID and a status of success, in_progress
 * or failure, both null until set.
 */
package com.calterex.internal.mesh.client.api.model;

public class ObjectTransfer extends CSRModelMessage {

    public enum StatusEnum {
        success, in_progress, failure
    }

    /**
     * Boxed so that a missing device ID stays null rather than 0.
     */
    private Integer deviceId = null;
    private StatusEnum status = null;

    /**
     * Get DeviceID
     *
     * @return DeviceID
     */
    public Integer getDeviceId() {
        return deviceId;
    }

    /**
     * Get Status
     *
     * @return Status
     */
    public StatusEnum getStatus() {
        return status;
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
     * Set Status
     *
     * @param status
     */
    public void setStatus(StatusEnum status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Prints DeviceID before Status, one per line.
        return "class ObjectTransfer {\n"
                + "  DeviceID: " + deviceId + "\n"
                + "  Status: " + status + "\n"
                + "}\n";
    }
}

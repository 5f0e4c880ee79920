/*
 * Pairs a device ID with a payload held as a String, both null until set.
 */
package com.calterex.internal.mesh.client.api.model;

public class OpcodeMessage extends CSRModelMessage {

    private Integer deviceId = null;
    /**
     * Stored and returned exactly as given; nothing here parses or checks its format.
     */
    private String payload = null;

    /**
     * Get DeviceID
     *
     * @return DeviceID
     */
    public Integer getDeviceId() {
        return deviceId;
    }

    /**
     * Get payload
     *
     * @return payload
     */
    public String getPayload() {
        return payload;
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
     * Set payload
     *
     * @param payload
     */
    public void setPayload(String payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        // Null fields print as the text null, for example DeviceID: null.
        return "class OpcodeMessage {\n"
                + "  DeviceID: " + deviceId + "\n"
                + "  payload: " + payload + "\n"
                + "}\n";
    }
}

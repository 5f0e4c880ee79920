/*
 * Carries a single level value and a device ID, both boxed and null until set, and toString prints
 * them on two lines, level first.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * LightWhite
 */
public class LightWhite extends CSRModelMessage {

    /**
     * Null means not set; an int field would instead report 0, which could not be told apart from
     * a real zero level.
     */
    private Integer level = null;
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
     * Get Level
     *
     * @return Level
     */
    public Integer getLevel() {
        return level;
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
     * Set Level
     *
     * @param level
     */
    public void setLevel(Integer level) {
        this.level = level;
    }

    @Override
    public String toString() {
        return "class LightWhite {\n"
                + "  Level: " + level + "\n"
                + "  DeviceID: " + deviceId + "\n"
                + "}\n";
    }

}

/*
 * Holds one device's reported lighting values: a power mode, a level, red, green and blue
 * components, a colour temperature, a supports value and the device ID. Every field starts as null
 * and changes only through its setter, so a null getter result means the value was never set.
 * toString prints the fields one per line in a fixed order, so the output can sit nested inside a
 * response's list output.
 */
package com.calterex.internal.mesh.client.api.model;

public class LightState extends CSRModelMessage {

    /**
     * toString prints these constant names, and Enum.valueOf matches them case-sensitively, so
     * renaming one such as OnFromStandby changes the text form.
     */
    public enum PowerEnum {
        Off, On, Standby, OnFromStandby
    }
    private PowerEnum power = null;
    /**
     * Boxed Integer rather than int so an absent value stays null instead of reading as 0; the
     * same holds for the colour, temperature, supports and ID fields below.
     */
    private Integer level = null;
    private Integer red = null;
    private Integer green = null;
    private Integer blue = null;
    private Integer colorTemperature = null;
    private Integer supports = null;
    private Integer deviceId = null;

    /**
     * Get Blue
     *
     * @return Blue
     */
    public Integer getBlue() {
        return blue;
    }

    /**
     * Get ColorTemperature
     *
     * @return ColorTemperature
     */
    public Integer getColorTemperature() {
        return colorTemperature;
    }

    /**
     * Get DeviceID
     *
     * @return DeviceID
     */
    public Integer getDeviceId() {
        return deviceId;
    }

    /**
     * Get Green
     *
     * @return Green
     */
    public Integer getGreen() {
        return green;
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
     * Get Power
     *
     * @return Power
     */
    public PowerEnum getPower() {
        return power;
    }

    /**
     * Get Red
     *
     * @return Red
     */
    public Integer getRed() {
        return red;
    }

    /**
     * Get Supports
     *
     * @return Supports
     */
    public Integer getSupports() {
        return supports;
    }

    /**
     * Set Blue
     *
     */
    public void setBlue(Integer blue) {
        this.blue = blue;
    }

    /**
     * Set ColorTemperature
     *
     */
    public void setColorTemperature(Integer colorTemperature) {
        this.colorTemperature = colorTemperature;
    }

    /**
     * Set DeviceID
     *
     */
    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Set Green
     *
     */
    public void setGreen(Integer green) {
        this.green = green;
    }

    /**
     * Set Level
     *
     */
    public void setLevel(Integer level) {
        this.level = level;
    }

    /**
     * Set Power
     *
     */
    public void setPower(PowerEnum power) {
        this.power = power;
    }

    /**
     * Set Red
     *
     */
    public void setRed(Integer red) {
        this.red = red;
    }

    /**
     * Set Supports
     *
     */
    public void setSupports(Integer supports) {
        this.supports = supports;
    }

    @Override
    public String toString() {
        // Concatenation turns each null field into the text null, so a state with only power set
        // to On prints Power: On followed by null on the other seven lines.
        return "class LightState {\n"
                + "  Power: " + power + "\n"
                + "  Level: " + level + "\n"
                + "  Red: " + red + "\n"
                + "  Green: " + green + "\n"
                + "  Blue: " + blue + "\n"
                + "  ColorTemperature: " + colorTemperature + "\n"
                + "  Supports: " + supports + "\n"
                + "  DeviceID: " + deviceId + "\n"
                + "}\n";
    }
}

/*
 * Pairs an interval value with the ID of the device it belongs to, both boxed integers that start
 * null. The getters and setters access them directly, and toString prints them as Interval and
 * DeviceID lines.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Time State data
 */


public class TimeState extends CSRModelMessage {
    
        
    /**
     * No range check is made, so zero or negative intervals are stored as given.
     */
    private Integer interval = null;
    /**
     * Stays null until set, which keeps an unset device apart from device 0.
     */
    private Integer deviceId = null;


    /**
     * Device ID
     *
     * @return the deviceId
     */
    public Integer getDeviceId() {
        return deviceId;
    }

    /**
     * The interval
     *
     * @return the interval
     */
    public Integer getInterval() {
        return interval;
    }

    /**
     * Device ID
     *
     * @param deviceId the deviceId to set 
     */
    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * The interval
     *
     * @param interval the interval to set 
     */
    public void setInterval(Integer interval) {
        this.interval = interval;
    }
    

    @Override
    public String  toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class TimeState {\n");
        
        sb.append("  Interval: ").append(interval).append("\n");
        sb.append("  DeviceID: ").append(deviceId).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}

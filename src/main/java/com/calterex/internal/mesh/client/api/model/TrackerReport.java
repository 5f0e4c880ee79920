/*
 * Holds one tracker report: the asset's device ID, an RSSI reading, a zone, the age of the
 * information in seconds, a side-effects value and a second device ID. The fields match
 * TrackerFound one for one but belong to a separate type. All are boxed integers that start null,
 * and the RSSI accessors are named getrssi and setrssi.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Tracker report data
 */


public class TrackerReport extends CSRModelMessage {
    
    

    /**
     * Identifies the asset the report is about; it is kept separate from deviceId.
     */
    private Integer assetDeviceId = null;

    /**
     * Signed value with no range check, stored exactly as passed to setrssi.
     */
    private Integer rssi = null;

    private Integer zone = null;

    /**
     * No sign check is made, so zero or negative ages are kept as given.
     */
    private Integer ageSeconds = null;

    /**
     * A single integer that this class never decodes.
     */
    private Integer sideEffects = null;
    /**
     * Prints last as DeviceID, distinct from AssetDeviceID on the first line.
     */
    private Integer deviceId = null;


    /**
     * Age of the asset information in seconds
     *
     * @return the ageSeconds
     */
    public Integer getAgeSeconds() {
        return ageSeconds;
    }

    /**
     * ID of the asset
     *
     * @return the assetDeviceId
     */
    public Integer getAssetDeviceId() {
        return assetDeviceId;
    }

    /**
     * Device ID
     *
     * @return the deviceId
     */
    public Integer getDeviceId() {
        return deviceId;
    }

    /**
     * Side effects
     *
     * @return the sideEffects
     */
    public Integer getSideEffects() {
        return sideEffects;
    }

    /**
     * Current zone
     *
     * @return the zone
     */
    public Integer getZone() {
        return zone;
    }

    /**
     * RSSI
     *
     * @return the rssi
     */
    public Integer getrssi() {
        return rssi;
    }

    /**
     * Age of the asset information in seconds
     *
     * @param ageSeconds the ageSeconds to set 
     */
    public void setAgeSeconds(Integer ageSeconds) {
        this.ageSeconds = ageSeconds;
    }

    /**
     * ID of the asset
     *
     * @param assetDeviceId the assetDeviceId to set 
     */
    public void setAssetDeviceId(Integer assetDeviceId) {
        this.assetDeviceId = assetDeviceId;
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
     * Side effects
     *
     * @param sideEffects the sideEffects to set 
     */
    public void setSideEffects(Integer sideEffects) {
        this.sideEffects = sideEffects;
    }

    /**
     * Current zone
     *
     * @param zone the zone to set 
     */
    public void setZone(Integer zone) {
        this.zone = zone;
    }

    /**
     * RSSI
     *
     * @param rssi the rssi to set 
     */
    public void setrssi(Integer rssi) {
        this.rssi = rssi;
    }
    

    @Override
    public String  toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class TrackerReport {\n");
        
        // Fields print in declaration order. For example, asset 7, zone 2 and age 30 give
        // AssetDeviceID: 7, Zone: 2 and AgeSeconds: 30, and unset values print as null.
        sb.append("  AssetDeviceID: ").append(assetDeviceId).append("\n");
        sb.append("  RSSI: ").append(rssi).append("\n");
        sb.append("  Zone: ").append(zone).append("\n");
        sb.append("  AgeSeconds: ").append(ageSeconds).append("\n");
        sb.append("  SideEffects: ").append(sideEffects).append("\n");
        sb.append("  DeviceID: ").append(deviceId).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}

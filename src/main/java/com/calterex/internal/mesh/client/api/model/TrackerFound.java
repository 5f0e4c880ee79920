/*
 * Holds one result of locating an asset: the asset's device ID, an RSSI reading, a zone, the age
 * of the information in seconds, a side-effects value and a second device ID. All six are boxed
 * integers that start null and are set and read through direct accessors. The RSSI accessors are
 * named getrssi and setrssi. TrackerReport declares the same six fields under a separate type.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Tracker found data
 */


public class TrackerFound extends CSRModelMessage {
    
    

    /**
     * Identifies the asset being located; it is kept separate from deviceId below.
     */
    private Integer assetDeviceId = null;

    /**
     * Signed value with no range check, stored exactly as passed to setrssi.
     */
    private Integer rssi = null;

    private Integer zone = null;

    /**
     * No sign check is made, so a negative age is kept as given.
     */
    private Integer ageSeconds = null;

    /**
     * Held as a single integer; this class never interprets its value.
     */
    private Integer sideEffects = null;
    /**
     * Prints last as DeviceID, while the asset ID prints first as AssetDeviceID.
     */
    private Integer deviceId = null;


    /**
     * Age of asset information in seconds
     *
     * @return the ageSeconds
     */
    public Integer getAgeSeconds() {
        return ageSeconds;
    }

    /**
     * ID of the asset being located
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
     * Age of asset information in seconds
     *
     * @param ageSeconds the ageSeconds to set 
     */
    public void setAgeSeconds(Integer ageSeconds) {
        this.ageSeconds = ageSeconds;
    }

    /**
     * ID of the asset being located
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
        sb.append("class TrackerFound {\n");
        
        // Fields print in declaration order. For example, asset 12, RSSI -60 and zone 1 give the
        // lines AssetDeviceID: 12, RSSI: -60 and Zone: 1, and unset fields show as null.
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

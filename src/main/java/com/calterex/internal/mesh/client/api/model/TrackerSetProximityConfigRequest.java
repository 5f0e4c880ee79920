/*
 * Collects the settings for a tracker proximity configuration: three zone RSSI thresholds, a cache
 * delete interval, the offset and factor of the report delay, and a report destination. All seven
 * are boxed integers that start null. Plain accessors read and write them with no checks, so any
 * mix of set and unset fields can be built. toString prints all seven in declaration order.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Request the tracker set proximity config operation
 */


public class TrackerSetProximityConfigRequest extends CSRModelMessage {
    

    /**
     * The three zone thresholds are separate fields, and nothing here orders them, so zone 0 need
     * not be above or below zone 1.
     */
    private Integer zone0RssiThreshold = null;

    /**
     * Null until set, like every other setting here.
     */
    private Integer zone1RssiThreshold = null;

    private Integer zone2RssiThreshold = null;

    /**
     * No unit or range is enforced, so zero and negative values are stored as given.
     */
    private Integer cacheDeleteInterval = null;

    /**
     * Offset and factor are held as independent settings, and this class never combines them into
     * a delay.
     */
    private Integer delayOffset = null;

    private Integer delayFactor = null;

    /**
     * A plain integer destination with no format check; it is null when not set.
     */
    private Integer reportDest = null;


    /**
     * Cache delete interval
     *
     * @return the cacheDeleteInterval
     */
    public Integer getCacheDeleteInterval() {
        return cacheDeleteInterval;
    }

    /**
     * Delay factor of the report interval
     *
     * @return the delayFactor
     */
    public Integer getDelayFactor() {
        return delayFactor;
    }

    /**
     * Delay offset of the report interval
     *
     * @return the delayOffset
     */
    public Integer getDelayOffset() {
        return delayOffset;
    }

    /**
     * Report destination
     *
     * @return the reportDest
     */
    public Integer getReportDest() {
        return reportDest;
    }

    /**
     * Zone 0 RSSI threshold
     *
     * @return the zone0RssiThreshold
     */
    public Integer getZone0RssiThreshold() {
        return zone0RssiThreshold;
    }

    /**
     * Zone 1 RSSI threshold
     *
     * @return the zone1RssiThreshold
     */
    public Integer getZone1RssiThreshold() {
        return zone1RssiThreshold;
    }

    /**
     * Zone 2 RSSI threshold
     *
     * @return the zone2RssiThreshold
     */
    public Integer getZone2RssiThreshold() {
        return zone2RssiThreshold;
    }

    /**
     * Cache delete interval
     *
     * @param cacheDeleteInterval the cacheDeleteInterval to set 
     */
    public void setCacheDeleteInterval(Integer cacheDeleteInterval) {
        this.cacheDeleteInterval = cacheDeleteInterval;
    }

    /**
     * Delay factor of the report interval
     *
     * @param delayFactor the delayFactor to set 
     */
    public void setDelayFactor(Integer delayFactor) {
        this.delayFactor = delayFactor;
    }

    /**
     * Delay offset of the report interval
     *
     * @param delayOffset the delayOffset to set 
     */
    public void setDelayOffset(Integer delayOffset) {
        this.delayOffset = delayOffset;
    }

    /**
     * Report destination
     *
     * @param reportDest the reportDest to set 
     */
    public void setReportDest(Integer reportDest) {
        this.reportDest = reportDest;
    }

    /**
     * Zone 0 RSSI threshold
     *
     * @param zone0RssiThreshold the zone0RssiThreshold to set 
     */
    public void setZone0RssiThreshold(Integer zone0RssiThreshold) {
        this.zone0RssiThreshold = zone0RssiThreshold;
    }

    /**
     * Zone 1 RSSI threshold
     *
     * @param zone1RssiThreshold the zone1RssiThreshold to set 
     */
    public void setZone1RssiThreshold(Integer zone1RssiThreshold) {
        this.zone1RssiThreshold = zone1RssiThreshold;
    }

    /**
     * Zone 2 RSSI threshold
     *
     * @param zone2RssiThreshold the zone2RssiThreshold to set 
     */
    public void setZone2RssiThreshold(Integer zone2RssiThreshold) {
        this.zone2RssiThreshold = zone2RssiThreshold;
    }
    

    @Override
    public String  toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class TrackerSetProximityConfigRequest {\n");
        
        // Each line uses a capitalised label. For example, a zone0RssiThreshold of -70 prints as
        // Zone0RssiThreshold: -70, and unset values print as null.
        sb.append("  Zone0RssiThreshold: ").append(zone0RssiThreshold).append("\n");
        sb.append("  Zone1RssiThreshold: ").append(zone1RssiThreshold).append("\n");
        sb.append("  Zone2RssiThreshold: ").append(zone2RssiThreshold).append("\n");
        sb.append("  CacheDeleteInterval: ").append(cacheDeleteInterval).append("\n");
        sb.append("  DelayOffset: ").append(delayOffset).append("\n");
        sb.append("  DelayFactor: ").append(delayFactor).append("\n");
        sb.append("  ReportDest: ").append(reportDest).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}

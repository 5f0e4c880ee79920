/*
 * Holds what one device returned for a ping: a list of arbitrary data values, TTLAtRx, RSSIAtRx
 * and the device ID. The list starts empty and the three Integers start null, so absent values
 * stay null. toString prints them in declaration order, with the device ID last.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class PingResponse extends CSRModelMessage {

    /**
     * Shared with callers by reference through getArbitraryData and setArbitraryData, with no copy
     * made.
     */
    private List<Integer> arbitraryData = new ArrayList<Integer>();
    /**
     * These two fields keep their upper-case names in the getters and setters, such as getTTLAtRx
     * and setRSSIAtRx, and use the same labels in toString.
     */
    private Integer TTLAtRx = null;
    private Integer RSSIAtRx = null;
    private Integer deviceId = null;

    /**
     * Get ArbitraryData
     *
     * @return ArbitraryData
     */
    public List<Integer> getArbitraryData() {
        return arbitraryData;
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
     * Get RSSIAtRx
     *
     * @return RSSIAtRx
     */
    public Integer getRSSIAtRx() {
        return RSSIAtRx;
    }

    /**
     * Get TTLAtRx
     *
     * @return TTLAtRx
     */
    public Integer getTTLAtRx() {
        return TTLAtRx;
    }

    /**
     * Set ArbitraryData
     *
     * @param arbitraryData
     */
    public void setArbitraryData(List<Integer> arbitraryData) {
        this.arbitraryData = arbitraryData;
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
     * Set RSSIAtRx
     *
     * @param RSSIAtRx
     */
    public void setRSSIAtRx(Integer RSSIAtRx) {
        this.RSSIAtRx = RSSIAtRx;
    }

    /**
     * Set TTLAtRx
     *
     * @param TTLAtRx
     */
    public void setTTLAtRx(Integer TTLAtRx) {
        this.TTLAtRx = TTLAtRx;
    }

    @Override
    public String toString() {
        return "class PingResponse {\n"
                + "  ArbitraryData: " + arbitraryData + "\n"
                + "  TTLAtRx: " + TTLAtRx + "\n"
                + "  RSSIAtRx: " + RSSIAtRx + "\n"
                + "  DeviceID: " + deviceId + "\n"
                + "}\n";
    }
}

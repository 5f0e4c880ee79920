/*
 * Wraps a status, a status URL and a list of BeaconProxyDevices packets, each of which carries its
 * own packet number. The list starts empty, and setDevices replaces it with the caller's list
 * reference, not a copy.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class BeaconProxyDevicesResponse extends CSRModelMessage {

    public enum StatusEnum {

        Pending, Completed, TimeOut
    }

    ;

    private StatusEnum status = null;

    private String statusUrl = null;

    private List<BeaconProxyDevices> devices = new ArrayList<BeaconProxyDevices>();


    public List<BeaconProxyDevices> getDevices() {
        return devices;
    }

    public void setDevices(List<BeaconProxyDevices> devices) {
        this.devices = devices;
    }

    public StatusEnum getStatus() {
        return status;
    }

    public void setStatus(StatusEnum status) {
        this.status = status;
    }

    public String getStatusUrl() {
        return statusUrl;
    }

    public void setStatusUrl(String statusUrl) {
        this.statusUrl = statusUrl;
    }


    /**
     * Each nested BeaconProxyDevices ends its text with a newline, so the devices line spans
     * several lines whenever the list is not empty.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class BeaconProxyDevicesResponse {\n");

        sb.append("  status: ").append(status).append("\n");
        sb.append("  status_url: ").append(statusUrl).append("\n");
        sb.append("  devices: ").append(devices).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}

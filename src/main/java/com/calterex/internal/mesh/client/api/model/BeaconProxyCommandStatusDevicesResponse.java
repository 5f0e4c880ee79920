/*
 * Pairs a status and a status URL with a list of BeaconProxyCommandStatusDevices entries, and that
 * list starts empty rather than null. The getter returns the live list, so additions made through
 * it change this object. toString prints the status constant's name, the URL and each entry's text
 * inside brackets.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class BeaconProxyCommandStatusDevicesResponse extends CSRModelMessage  {

    /**
     * Pending, Completed and TimeOut are the only status values. An unset status stays null and
     * prints as null.
     */
    public enum StatusEnum {

        Pending,
        Completed,
        TimeOut
    }

    ;

    private StatusEnum status = null;

    private String statusUrl = null;

    /**
     * The setter replaces this list with the caller's reference rather than a copy.
     */
    private List<BeaconProxyCommandStatusDevices> commandStatusDevices = new ArrayList<BeaconProxyCommandStatusDevices>();


    public List<BeaconProxyCommandStatusDevices> getCommandStatusDevices() {
        return commandStatusDevices;
    }

    public void setCommandStatusDevices(List<BeaconProxyCommandStatusDevices> commandStatusDevices) {
        this.commandStatusDevices = commandStatusDevices;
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


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class BeaconProxyCommandStatusDevicesResponse {\n");

        sb.append("  status: ").append(status).append("\n");
        sb.append("  status_url: ").append(statusUrl).append("\n");
        sb.append("  command_status_devices: ").append(commandStatusDevices).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}

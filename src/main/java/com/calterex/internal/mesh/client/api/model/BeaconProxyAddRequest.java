/*
 * Holds a device count and a list of device addresses. toString prints both; for example,
 * numDevices 2 with an ArrayList of 5 and 9 gives the lines "NumDevices: 2" and "DeviceAddresses:
 * [5, 9]".
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class BeaconProxyAddRequest extends CSRModelMessage {

    /**
     * This count is set independently of deviceAddresses, and nothing here keeps it equal to the
     * list's size.
     */
    private Integer numDevices = null;

    private List<Integer> deviceAddresses = new ArrayList<Integer>();

    public List<Integer> getDeviceAddresses() {
        return deviceAddresses;
    }

    public void setDeviceAddresses(List<Integer> deviceAddresses) {
        this.deviceAddresses = deviceAddresses;
    }

    public Integer getNumDevices() {
        return numDevices;
    }

    public void setNumDevices(Integer numDevices) {
        this.numDevices = numDevices;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class BeaconProxyAddRequest {\n");

        sb.append("  NumDevices: ").append(numDevices).append("\n");
        sb.append("  DeviceAddresses: ").append(deviceAddresses).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}

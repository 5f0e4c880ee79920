/*
 * Describes one packet of device information: a packet number, group and device counts, lists of
 * group and device numbers, and a device id. The counts and lists are set separately, so the class
 * does not check that numberOfGroups matches groups.size() or that numberOfDevices matches
 * devices.size(). toString writes each field on its own line.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class BeaconProxyDevices extends CSRModelMessage {

    private Integer packetNumber = null;

    private Integer numberOfGroups = null;

    private Integer numberOfDevices = null;

    /**
     * Both lists start empty, not null, so callers can add entries through getGroups and
     * getDevices without calling a setter first.
     */
    private List<Integer> groups = new ArrayList<Integer>();

    private List<Integer> devices = new ArrayList<Integer>();

    private Integer deviceId = null;

    public Integer getPacketNumber() {
        return packetNumber;
    }

    public void setPacketNumber(Integer packetNumber) {
        this.packetNumber = packetNumber;
    }

    public Integer getNumberOfGroups() {
        return numberOfGroups;
    }

    public void setNumberOfGroups(Integer numberOfGroups) {
        this.numberOfGroups = numberOfGroups;
    }

    public Integer getNumberOfDevices() {
        return numberOfDevices;
    }

    public void setNumberOfDevices(Integer numberOfDevices) {
        this.numberOfDevices = numberOfDevices;
    }

    public List<Integer> getGroups() {
        return groups;
    }

    public void setGroups(List<Integer> groups) {
        this.groups = groups;
    }

    public List<Integer> getDevices() {
        return devices;
    }

    public void setDevices(List<Integer> devices) {
        this.devices = devices;
    }

    public Integer getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }


    /**
     * For packet 1 with ArrayList groups [3] and devices [7, 8], the Groups and Devices lines read
     * "[3]" and "[7, 8]".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class BeaconProxyDevices {\n");

        sb.append("  PacketNumber: ").append(packetNumber).append("\n");
        sb.append("  NumberOfGroups: ").append(numberOfGroups).append("\n");
        sb.append("  NumberOfDevices: ").append(numberOfDevices).append("\n");
        sb.append("  Groups: ").append(groups).append("\n");
        sb.append("  Devices: ").append(devices).append("\n");
        sb.append("  DeviceID: ").append(deviceId).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}

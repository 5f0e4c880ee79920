/*
 * Records one device's proxy figures: managed node and group counts, the NumQueuedTxMsgs and
 * NumQueuedRxMsgs counts, a maximum queue size and the device id. All are Integer fields that stay
 * null until set. The setters accept any value, including negatives or counts above maxQueueSize.
 * toString prints each field on its own line.
 */
package com.calterex.internal.mesh.client.api.model;

public class BeaconProxyProxyStatus extends CSRModelMessage {

    private Integer numManagedNodes = null;

    private Integer numManagedGroups = null;

    /**
     * No relation to maxQueueSize is enforced here, so a caller comparing the two must handle null
     * on either side.
     */
    private Integer numQueuedTxMsgs = null;

    private Integer numQueuedRxMsgs = null;

    private Integer maxQueueSize = null;

    private Integer deviceId = null;

    public Integer getNumManagedNodes() {
        return numManagedNodes;
    }

    public void setNumManagedNodes(Integer numManagedNodes) {
        this.numManagedNodes = numManagedNodes;
    }

    public Integer getNumManagedGroups() {
        return numManagedGroups;
    }

    public void setNumManagedGroups(Integer numManagedGroups) {
        this.numManagedGroups = numManagedGroups;
    }

    public Integer getNumQueuedTxMsgs() {
        return numQueuedTxMsgs;
    }

    public void setNumQueuedTxMsgs(Integer numQueuedTxMsgs) {
        this.numQueuedTxMsgs = numQueuedTxMsgs;
    }

    public Integer getNumQueuedRxMsgs() {
        return numQueuedRxMsgs;
    }

    public void setNumQueuedRxMsgs(Integer numQueuedRxMsgs) {
        this.numQueuedRxMsgs = numQueuedRxMsgs;
    }

    public Integer getMaxQueueSize() {
        return maxQueueSize;
    }

    public void setMaxQueueSize(Integer maxQueueSize) {
        this.maxQueueSize = maxQueueSize;
    }

    public Integer getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }


    /**
     * With numManagedNodes set to 4 and the rest unset, the output shows "NumManagedNodes: 4"
     * followed by five lines ending in null.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class BeaconProxyProxyStatus {\n");

        sb.append("  NumManagedNodes: ").append(numManagedNodes).append("\n");
        sb.append("  NumManagedGroups: ").append(numManagedGroups).append("\n");
        sb.append("  NumQueuedTxMsgs: ").append(numQueuedTxMsgs).append("\n");
        sb.append("  NumQueuedRxMsgs: ").append(numQueuedRxMsgs).append("\n");
        sb.append("  MaxQueueSize: ").append(maxQueueSize).append("\n");
        sb.append("  DeviceID: ").append(deviceId).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}

/*
 * Holds one payload-setting record: a payload id, a beacon type, a payload offset, the payload
 * values as a list of Integers, and a device id. The payload list starts empty and is returned
 * live, so values can be appended through getPayload. Nothing here limits the range of the payload
 * values or the offset.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class BeaconSetPayload extends CSRModelMessage {

    /**
     * This enum is a separate type from the BeaconTypeEnum of BeaconSetPayloadRequest and of
     * BeaconSetStatusRequest even though the constants match, so convert between them by name.
     */
    public enum BeaconTypeEnum {

        CSR,
        iBeacon,
        Eddystone_URL,
        Eddystone_UID,
        LTE_direct,
        Lumicast
    }

    ;

    private Integer payloadId = null;

    private BeaconTypeEnum beaconType = null;

    private Integer payloadOffset = null;

    /**
     * The elements are boxed Integers, so the list may hold null entries, which toString prints as
     * null.
     */
    private List<Integer> payload = new ArrayList<Integer>();

    private Integer deviceId = null;

    public Integer getPayloadId() {
        return payloadId;
    }

    public void setPayloadId(Integer payloadId) {
        this.payloadId = payloadId;
    }

    public BeaconTypeEnum getBeaconType() {
        return beaconType;
    }

    public void setBeaconType(BeaconTypeEnum beaconType) {
        this.beaconType = beaconType;
    }

    public Integer getPayloadOffset() {
        return payloadOffset;
    }

    public void setPayloadOffset(Integer payloadOffset) {
        this.payloadOffset = payloadOffset;
    }

    public List<Integer> getPayload() {
        return payload;
    }

    public void setPayload(List<Integer> payload) {
        this.payload = payload;
    }

    public Integer getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class BeaconSetPayload {\n");

        sb.append("  PayloadID: ").append(payloadId).append("\n");
        sb.append("  BeaconType: ").append(beaconType).append("\n");
        sb.append("  PayloadOffset: ").append(payloadOffset).append("\n");
        sb.append("  Payload: ").append(payload).append("\n");
        sb.append("  DeviceID: ").append(deviceId).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}

/*
 * Holds one acknowledgement entry made of a payload type, an ack-or-nack code, a payload id and a
 * device id, each null until set. The setters store values as given without checks. toString puts
 * every field on its own indented line and prints unset fields as null.
 */
package com.calterex.internal.mesh.client.api.model;

public class BeaconPayloadAck extends CSRModelMessage {

    /**
     * This enum is a separate type from the identically named enum in BeaconPayloadAckRequest, so
     * moving a value across needs PayloadTypeEnum.valueOf(other.name()).
     */
    public enum PayloadTypeEnum {

        CSR,
        iBeacon,
        Eddystone_URL,
        Eddystone_UID,
        LTE_direct,
        Lumicast
    }

    private PayloadTypeEnum payloadType = null;

    /**
     * The field is an Integer rather than an int, so an unset value stays null instead of becoming
     * 0.
     */
    private Integer ackOrNack = null;

    private Integer payloadId = null;

    private Integer deviceId = null;

    public PayloadTypeEnum getPayloadType() {
        return payloadType;
    }

    public void setPayloadType(PayloadTypeEnum payloadType) {
        this.payloadType = payloadType;
    }

    public Integer getAckOrNack() {
        return ackOrNack;
    }

    public void setAckOrNack(Integer ackOrNack) {
        this.ackOrNack = ackOrNack;
    }

    public Integer getPayloadId() {
        return payloadId;
    }

    public void setPayloadId(Integer payloadId) {
        this.payloadId = payloadId;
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
        sb.append("class BeaconPayloadAck {\n");

        sb.append("  PayloadType: ").append(payloadType).append("\n");
        sb.append("  AckOrNack: ").append(ackOrNack).append("\n");
        sb.append("  PayloadID: ").append(payloadId).append("\n");
        sb.append("  DeviceID: ").append(deviceId).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}

/*
 * Carries the fields of an acknowledgement request: payload type, ack-or-nack code and payload id,
 * without the device id that BeaconPayloadAck adds. Values are stored as given, and toString lists
 * them one per line in declaration order.
 */
package com.calterex.internal.mesh.client.api.model;

public class BeaconPayloadAckRequest extends CSRModelMessage  {

  /**
   * This enum is a distinct type from BeaconPayloadAck.PayloadTypeEnum despite having the same
   * constants, so values of the two are not assignable to each other.
   */
  public enum PayloadTypeEnum {

    CSR, iBeacon, Eddystone_URL, Eddystone_UID, LTE_direct, Lumicast };

  private PayloadTypeEnum payloadType = null;

  private Integer ackOrNack = null;

  private Integer payloadId = null;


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


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class BeaconPayloadAckRequest {\n");
    
    sb.append("  PayloadType: ").append(payloadType).append("\n");
    sb.append("  AckOrNack: ").append(ackOrNack).append("\n");
    sb.append("  PayloadID: ").append(payloadId).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}

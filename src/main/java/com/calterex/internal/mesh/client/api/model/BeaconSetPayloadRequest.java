/*
 * Carries a payload id, a beacon type, a payload offset and a payload list, the same fields as
 * BeaconSetPayload minus the device id. Values are stored without checks, and toString lists them
 * in declaration order.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class BeaconSetPayloadRequest extends CSRModelMessage  {

  /**
   * Enum constants print by name, so the BeaconType line shows, for example, Eddystone_URL.
   */
  public enum BeaconTypeEnum {

    CSR, iBeacon, Eddystone_URL, Eddystone_UID, LTE_direct, Lumicast };

  private Integer payloadId = null;


  private BeaconTypeEnum beaconType = null;

  private Integer payloadOffset = null;

  /**
   * setPayload keeps the caller's list itself, so changing that list afterwards changes what this
   * request holds and prints; for an ArrayList [1, 2] the Payload line reads "[1, 2]".
   */
  private List<Integer> payload = new ArrayList<Integer>();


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


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class BeaconSetPayloadRequest {\n");
    
    sb.append("  PayloadID: ").append(payloadId).append("\n");
    sb.append("  BeaconType: ").append(beaconType).append("\n");
    sb.append("  PayloadOffset: ").append(payloadOffset).append("\n");
    sb.append("  Payload: ").append(payload).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}

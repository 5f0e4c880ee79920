/*
 * Asks for a beacon payload of the format named in payloadType, a single nullable enum that
 * toString prints under the label PayloadType.
 */
package com.calterex.internal.mesh.client.api.model;

public class BeaconGetPayloadRequest extends CSRModelMessage {
  
    /**
     * Has the same constants as the beacon type enums but is declared as PayloadTypeEnum, so it is
     * a separate type from either of them.
     */
    public enum PayloadTypeEnum {
        CSR , iBeacon , Eddystone_URL , Eddystone_UID , LTE_direct , Lumicast };
  
  private PayloadTypeEnum payloadType = null;

  /**
   * type of beacon payload
   */
    public PayloadTypeEnum getPayloadType() {
    return payloadType;
  }

  public void setPayloadType(PayloadTypeEnum payloadType) {
    this.payloadType = payloadType;
  }

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class BeaconGetPayloadRequest {\n");
    
    sb.append("  PayloadType: ").append(payloadType).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}

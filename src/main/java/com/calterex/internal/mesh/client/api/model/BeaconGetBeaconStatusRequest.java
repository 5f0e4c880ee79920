/*
 * Asks for the status of the beacon format named in beaconType. The field is null until set, and
 * toString then prints BeaconType: null.
 */
package com.calterex.internal.mesh.client.api.model;

public class BeaconGetBeaconStatusRequest extends CSRModelMessage {
  
    /**
     * Its own copy of the beacon format list, so values must be converted by name to or from
     * BeaconBeaconStatus.BeaconTypeEnum.
     */
    public enum BeaconTypeEnum {
        CSR , iBeacon , Eddystone_URL , Eddystone_UID , LTE_direct , Lumicast };
  
  private BeaconTypeEnum beaconType = null;

  /**
   * type of beacon implemented
   */
    public BeaconTypeEnum getBeaconType() {
    return beaconType;
  }

  public void setBeaconType(BeaconTypeEnum beaconType) {
    this.beaconType = beaconType;
  }

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class BeaconGetBeaconStatusRequest {\n");
    
    sb.append("  BeaconType: ").append(beaconType).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}

/*
 * Holds the same shape as BeaconProxyAddRequest: a device count plus a list of device addresses,
 * stored as given and printed one field per line.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class BeaconProxyRemoveRequest extends CSRModelMessage  {

  /**
   * This count is not derived from deviceAddresses; for example, a list of three addresses with
   * numDevices left null prints "NumDevices: null".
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
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class BeaconProxyRemoveRequest {\n");
    
    sb.append("  NumDevices: ").append(numDevices).append("\n");
    sb.append("  DeviceAddresses: ").append(deviceAddresses).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}

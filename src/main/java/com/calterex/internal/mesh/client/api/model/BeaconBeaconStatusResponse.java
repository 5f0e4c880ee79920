/*
 * Wraps the beacon status objects returned for a request in a list, along with the request status
 * and the URL to poll while that status is Pending.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * response containing requested beacon status
 */
public class BeaconBeaconStatusResponse extends CSRModelMessage {
  
    /**
     * Null until set; toString prints the constant name, for example status: TimeOut.
     */
    public enum StatusEnum {
        Pending, Completed , TimeOut  };
  
  private StatusEnum status = null;
  private String statusUrl = null;
  /**
   * Empty by default. getBeaconStatus returns this list itself, and setBeaconStatus stores the
   * given list as is, so passing null makes toString print beacon_status: null.
   */
  private List<BeaconBeaconStatus> beaconStatus = new ArrayList<BeaconBeaconStatus>();

  /**
   * status of request
   */
    public StatusEnum getStatus() {
    return status;
  }
  /**
   * url to target for status requests if request is Pending
   */
    public String getStatusUrl() {
    return statusUrl;
  }
  /**
   * list of beacon status objects
   */
    public List<BeaconBeaconStatus> getBeaconStatus() {
    return beaconStatus;
  }

  public void setStatus(StatusEnum status) {
    this.status = status;
  }
  public void setStatusUrl(String statusUrl) {
    this.statusUrl = statusUrl;
  }
  public void setBeaconStatus(List<BeaconBeaconStatus> beaconStatus) {
    this.beaconStatus = beaconStatus;
  }

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class BeaconBeaconStatusResponse {\n");
    
    sb.append("  status: ").append(status).append("\n");
    sb.append("  status_url: ").append(statusUrl).append("\n");
    sb.append("  beacon_status: ").append(beaconStatus).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}

/*
 * Wraps the battery states returned for a query in a list, with the request status and, while that
 * status is Pending, the URL to poll.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * contains a list of BatteryState objects
 */
public class BatteryStateResponse extends CSRModelMessage {
  
    /**
     * Nested per class, so BatteryStateResponse.StatusEnum and the other responses' StatusEnum
     * types are distinct despite having equal constants.
     */
    public enum StatusEnum {
        Pending, Completed , TimeOut  };
  
  private StatusEnum status = null;
  private String statusUrl = null;
  /**
   * Starts empty rather than null. toString nests each BatteryState's multi-line text inside the
   * brackets, as in state: [class BatteryState { ... }].
   */
  private List<BatteryState> state = new ArrayList<BatteryState>();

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
   * array of device states
   */
    public List<BatteryState> getState() {
    return state;
  }

  public void setStatus(StatusEnum status) {
    this.status = status;
  }
  public void setStatusUrl(String statusUrl) {
    this.statusUrl = statusUrl;
  }
  public void setState(List<BatteryState> state) {
    this.state = state;
  }

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class BatteryStateResponse {\n");
    
    sb.append("  status: ").append(status).append("\n");
    sb.append("  status_url: ").append(statusUrl).append("\n");
    sb.append("  state: ").append(state).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}

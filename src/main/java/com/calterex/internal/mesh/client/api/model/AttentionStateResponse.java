/*
 * Wraps the attention states returned for a request in a list, along with the request status and
 * the URL to poll while that status is Pending.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * contains a list of AttentionState objects
 */
public class AttentionStateResponse extends CSRModelMessage {
  
    public enum StatusEnum {
        Pending, Completed , TimeOut  };
  
  /**
   * Null until set, and printed as status: null.
   */
  private StatusEnum status = null;
  private String statusUrl = null;
  /**
   * Empty by default and returned by reference. An empty reply therefore prints state: [], and
   * changes made to the returned list show up in this object.
   */
  private List<AttentionState> state = new ArrayList<AttentionState>();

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
   * list of attention states
   */
    public List<AttentionState> getState() {
    return state;
  }

  public void setStatus(StatusEnum status) {
    this.status = status;
  }
  public void setStatusUrl(String statusUrl) {
    this.statusUrl = statusUrl;
  }
  public void setState(List<AttentionState> state) {
    this.state = state;
  }

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class AttentionStateResponse {\n");
    
    sb.append("  status: ").append(status).append("\n");
    sb.append("  status_url: ").append(statusUrl).append("\n");
    sb.append("  state: ").append(state).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}

/*
 * Wraps the asset states returned for a query as a list of AssetState entries. The list comes with
 * the request status and the URL to poll while that status is Pending.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * contains a list of AssetState objects
 */
public class AssetStateResponse extends CSRModelMessage {
  
    /**
     * Each response class nests its own StatusEnum, so these values share names with the others
     * but are not interchangeable without converting by name.
     */
    public enum StatusEnum {
        Pending, Completed , TimeOut  };

  private StatusEnum status = null;
  private String statusUrl = null;
  /**
   * Starts as an empty list, so an answer with no states prints state: []. getState returns this
   * list itself rather than a copy.
   */
  private List<AssetState> state = new ArrayList<AssetState>();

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
   * list of asset states  
   */
    public List<AssetState> getState() {
    return state;
  }

  public void setStatus(StatusEnum status) {
    this.status = status;
  }
  public void setStatusUrl(String statusUrl) {
    this.statusUrl = statusUrl;
  }
  public void setState(List<AssetState> state) {
    this.state = state;
  }

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class AssetStateResponse {\n");
    
    sb.append("  status: ").append(status).append("\n");
    sb.append("  status_url: ").append(statusUrl).append("\n");
    sb.append("  state: ").append(state).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}

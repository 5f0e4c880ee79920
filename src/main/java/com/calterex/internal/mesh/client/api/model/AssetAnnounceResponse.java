/*
 * Returns the announce configurations from an asset request as a list of AssetAnnounce entries.
 * The list comes with the request status and with the polling URL that applies while the status is
 * Pending.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * contains a list of AssetAnnounce objects
 */
public class AssetAnnounceResponse extends CSRModelMessage {
  
    public enum StatusEnum {
        Pending, Completed , TimeOut  };

  private StatusEnum status = null;
  private String statusUrl = null;
  /**
   * Empty by default. getAnnounce hands out this same list, so callers that add to it change the
   * response, and setAnnounce keeps whatever list it is given, null included.
   */
  private List<AssetAnnounce> announce = new ArrayList<AssetAnnounce>();

  /**
   * list of announce configurations
   */
    public List<AssetAnnounce> getAnnounce() {
    return announce;
  }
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

  public void setAnnounce(List<AssetAnnounce> announce) {
    this.announce = announce;
  }
  public void setStatus(StatusEnum status) {
    this.status = status;
  }
  public void setStatusUrl(String statusUrl) {
    this.statusUrl = statusUrl;
  }

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class AssetAnnounceResponse {\n");
    
    sb.append("  status: ").append(status).append("\n");
    sb.append("  status_url: ").append(statusUrl).append("\n");
    sb.append("  announce: ").append(announce).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}

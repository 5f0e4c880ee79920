/*
 * Holds only a status URL to poll for completion of an association, with no status field of its
 * own; the URL is null until setStatusUrl is called.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * contains a status url link for polling for completion status.
 */
public class AssociationStatusLink extends CSRModelMessage {
  
  private String statusUrl = null;

  /**
   * url to target for status requests.
   */
    public String getStatusUrl() {
    return statusUrl;
  }

  public void setStatusUrl(String statusUrl) {
    this.statusUrl = statusUrl;
  }

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class AssociationStatusLink {\n");
    
    sb.append("  status_url: ").append(statusUrl).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}

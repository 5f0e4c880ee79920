/*
 * Wraps a status, a status URL string and a list of BeaconPayloadAck entries. The list starts
 * empty, so getPayloadAck can be added to at once. toString embeds each entry's own multi-line
 * text inside the list's brackets.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class BeaconPayloadAckResponse extends CSRModelMessage  {

  public enum StatusEnum {

    Pending, Completed, TimeOut };

  private StatusEnum status = null;

  private String statusUrl = null;

  private List<BeaconPayloadAck> payloadAck = new ArrayList<BeaconPayloadAck>();


  public StatusEnum getStatus() {
    return status;
  }
  public void setStatus(StatusEnum status) {
    this.status = status;
  }

  public String getStatusUrl() {
    return statusUrl;
  }
  public void setStatusUrl(String statusUrl) {
    this.statusUrl = statusUrl;
  }

  public List<BeaconPayloadAck> getPayloadAck() {
    return payloadAck;
  }
  /**
   * The setter stores the caller's list reference, so later changes to that list show through
   * here, and passing null makes getPayloadAck return null.
   */
  public void setPayloadAck(List<BeaconPayloadAck> payloadAck) {
    this.payloadAck = payloadAck;
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class BeaconPayloadAckResponse {\n");
    
    sb.append("  status: ").append(status).append("\n");
    sb.append("  status_url: ").append(statusUrl).append("\n");
    sb.append("  payload_ack: ").append(payloadAck).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}

/*
 * Wraps the acknowledgements returned for an actuator request together with the request's status
 * and the URL to poll while that status is Pending. The list holds ActuatorValueAck objects.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * contains a list of ActuatorValueAck objects
 */
public class ActuatorValueAckResponse extends CSRModelMessage {
  
    /**
     * Status is null until set; the three constants are the only other states this class can hold.
     */
    public enum StatusEnum {
        Pending, Completed , TimeOut  };
  
  private StatusEnum status = null;
  private String statusUrl = null;
  /**
   * Begins empty, not null. toString embeds each element's own multi-line toString text inside the
   * list brackets.
   */
  private List<ActuatorValueAck> valueAck = new ArrayList<ActuatorValueAck>();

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
   * get value ack objects
   */
    public List<ActuatorValueAck> getValueAck() {
    return valueAck;
  }

  public void setStatus(StatusEnum status) {
    this.status = status;
  }
  public void setStatusUrl(String statusUrl) {
    this.statusUrl = statusUrl;
  }
  public void setValueAck(List<ActuatorValueAck> valueAck) {
    this.valueAck = valueAck;
  }

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class ActuatorValueAckResponse {\n");
    
    sb.append("  status: ").append(status).append("\n");
    sb.append("  status_url: ").append(statusUrl).append("\n");
    sb.append("  value_ack: ").append(valueAck).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}

/*
 * Holds the reply to a request for supported actuator types: a request status, a URL to poll while
 * that status is Pending, and the list of types. Each field is set through its own setter and read
 * back through its getter, and nothing checks how the three relate.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * contains a list of actuator types supported
 */
public class ActuatorTypesResponse extends CSRModelMessage {
  
    public enum StatusEnum {
        Pending, Completed , TimeOut  };
    
  private StatusEnum status = null;
  private String statusUrl = null;
  /**
   * Starts as an empty list, so a fresh response prints types: [] rather than null. getTypes
   * returns this same list, so adding to the returned list changes the response.
   */
  private List<ActuatorTypes> types = new ArrayList<ActuatorTypes>();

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
   * list of supported actuators types
   */
    public List<ActuatorTypes> getTypes() {
    return types;
  }

  public void setStatus(StatusEnum status) {
    this.status = status;
  }
  public void setStatusUrl(String statusUrl) {
    this.statusUrl = statusUrl;
  }
  public void setTypes(List<ActuatorTypes> types) {
    this.types = types;
  }

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class ActuatorTypesResponse {\n");
    
    sb.append("  status: ").append(status).append("\n");
    sb.append("  status_url: ").append(statusUrl).append("\n");
    sb.append("  types: ").append(types).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}

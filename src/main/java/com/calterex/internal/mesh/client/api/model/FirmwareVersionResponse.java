/*
 * Pairs a status and status URL with a list of FirmwareVersion entries. toString nests each
 * entry's own multi-line text inside the "version" line.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
  * This represents a FirmwareVersionResponse message
  */


public class FirmwareVersionResponse extends CSRModelMessage {
  
  private StatusEnum status = null;
  private String statusUrl = null;
  /**
   * Starts empty, not null. getVersion hands out this list, so callers may append entries directly
   * instead of calling setVersion.
   */
  private List<FirmwareVersion> version = new ArrayList<FirmwareVersion>();

  
  /**
   * Gets status
   * @return status
   **/
  public StatusEnum getStatus() {
    return status;
  }

  
  /**
   * Gets statusUrl
   * @return statusUrl
   **/
  public String getStatusUrl() {
    return statusUrl;
  }

  
  /**
   * Gets version
   * @return version
   **/
  public List<FirmwareVersion> getVersion() {
    return version;
  }

  
  /**
   * Sets status
   * @param status The status
   **/
  public void setStatus(StatusEnum status) {
    this.status = status;
  }

  
  /**
   * Sets statusUrl
   * @param statusUrl The statusUrl
   **/
  public void setStatusUrl(String statusUrl) {
    this.statusUrl = statusUrl;
  }

  
  /**
   * Sets version
   * @param version The version
   **/
  public void setVersion(List<FirmwareVersion> version) {
    this.version = version;
  }


  @Override
  public String toString()  {
    
    String output = "class FirmwareVersionResponse {\n" +
                    "  status: " + status + "\n" + 
                    "  status_url: " + statusUrl + "\n" + 
                    "  version: " + version + "\n" + 
                    "}\n";
    return output;
  }
  
  /**
   * Gets or Sets Status
   */
  public enum StatusEnum {
    
    Pending,
    
    Completed,
    
    TimeOut
  }
}

/*
 * Wraps a reply made of a status, a status URL and a list of ExtensionConflict entries. The
 * entries are printed through their own toString inside this one.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
  * This represents a ExtensionConflictResponse message
  */


public class ExtensionConflictResponse extends CSRModelMessage {
  
  private StatusEnum status = null;
  private String statusUrl = null;
  /**
   * Starts empty, so an unfilled reply prints "  conflict: []" rather than "null". The getter
   * exposes this live list.
   */
  private List<ExtensionConflict> conflict = new ArrayList<ExtensionConflict>();

  
  /**
   * Gets conflict
   * @return conflict
   **/
  public List<ExtensionConflict> getConflict() {
    return conflict;
  }

  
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
   * Sets conflict
   * @param conflict The Conflict
   **/
  public void setConflict(List<ExtensionConflict> conflict) {
    this.conflict = conflict;
  }

  
  /**
   * Sets status
   * @param status The Status
   **/
  public void setStatus(StatusEnum status) {
    this.status = status;
  }

  
  /**
   * Sets statusUrl
   * @param statusUrl The StatusUrl
   **/
  public void setStatusUrl(String statusUrl) {
    this.statusUrl = statusUrl;
  }


  @Override
  public String toString()  {
    
    String output = "class ExtensionConflictResponse {\n" +
                    "  status: " + status + "\n" + 
                    "  status_url: " + statusUrl + "\n" + 
                    "  conflict: " + conflict + "\n" + 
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

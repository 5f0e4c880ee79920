/*
 * Wraps a status, a status URL and a list of GroupModelGroupid records. Each record's multi-line
 * text is embedded in the "model_groupid" line by the list's own toString.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
  * This represents a GroupModelGroupidResponse message
  */


public class GroupModelGroupidResponse extends CSRModelMessage {
  
  private StatusEnum status = null;
  private String statusUrl = null;
  /**
   * Empty by default, so callers can iterate it without a null check unless setModelGroupid stored
   * null. The getter returns this same list.
   */
  private List<GroupModelGroupid> modelGroupid = new ArrayList<GroupModelGroupid>();

  
  /**
   * Gets modelGroupid
   * @return modelGroupid
   **/
  public List<GroupModelGroupid> getModelGroupid() {
    return modelGroupid;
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
   * Sets modelGroupid
   * @param modelGroupid The ModelGroupid
   **/
  public void setModelGroupid(List<GroupModelGroupid> modelGroupid) {
    this.modelGroupid = modelGroupid;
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
    
    String output = "class GroupModelGroupidResponse {\n" +
                    "  status: " + status + "\n" + 
                    "  status_url: " + statusUrl + "\n" + 
                    "  model_groupid: " + modelGroupid + "\n" + 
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

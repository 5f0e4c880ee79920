/*
 * Wraps a status, a status URL and a list of GroupNumberOfModelGroupids records. It has the same
 * layout as the other status-bearing responses here but its own nested StatusEnum. Values are
 * stored by reference with no validation.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
  * This represents a GroupNumberOfModelGroupidsResponse message
  */


public class GroupNumberOfModelGroupidsResponse extends CSRModelMessage {
  
  private StatusEnum status = null;
  private String statusUrl = null;
  /**
   * Initialised empty, so an unfilled reply prints "  number_of_model_groupids: []".
   * getNumberOfModelGroupids returns this live list.
   */
  private List<GroupNumberOfModelGroupids> numberOfModelGroupids = new ArrayList<GroupNumberOfModelGroupids>();

  
  /**
   * Gets numberOfModelGroupids
   * @return numberOfModelGroupids
   **/
  public List<GroupNumberOfModelGroupids> getNumberOfModelGroupids() {
    return numberOfModelGroupids;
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
   * Sets numberOfModelGroupids
   * @param numberOfModelGroupids The NumberOfModelGroupids
   **/
  public void setNumberOfModelGroupids(List<GroupNumberOfModelGroupids> numberOfModelGroupids) {
    // Replaces the list reference outright. Later edits to the caller's list show up here, and
    // null is accepted.
    this.numberOfModelGroupids = numberOfModelGroupids;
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
    
    String output = "class GroupNumberOfModelGroupidsResponse {\n" +
                    "  status: " + status + "\n" + 
                    "  status_url: " + statusUrl + "\n" + 
                    "  number_of_model_groupids: " + numberOfModelGroupids + "\n" + 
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

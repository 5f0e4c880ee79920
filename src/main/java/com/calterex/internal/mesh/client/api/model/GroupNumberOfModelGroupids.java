/*
 * Reports how many groups a device has for one model, as three nullable Integers: model, count and
 * device id. GroupNumberOfModelGroupidsResponse keeps these in a list.
 */
package com.calterex.internal.mesh.client.api.model;

/**
  * This represents a GroupNumberOfModelGroupids
  */


public class GroupNumberOfModelGroupids extends CSRModelMessage {
  
  private Integer model = null;
  /**
   * No check keeps this non-negative or tied to any list size.
   */
  private Integer numGroups = null;
  private Integer deviceId = null;

  
  /**
   * Gets deviceId
   * @return deviceId
   **/
  public Integer getDeviceId() {
    return deviceId;
  }

  
  /**
   * Gets model
   * @return model
   **/
  public Integer getModel() {
    return model;
  }

  
  /**
   * Gets numGroups
   * @return numGroups
   **/
  public Integer getNumGroups() {
    return numGroups;
  }

  
  /**
   * Sets deviceId
   * @param deviceId The DeviceID
   **/
  public void setDeviceId(Integer deviceId) {
    this.deviceId = deviceId;
  }

  
  /**
   * Sets model
   * @param model The Model
   **/
  public void setModel(Integer model) {
    this.model = model;
  }

  
  /**
   * Sets numGroups
   * @param numGroups The NumGroups
   **/
  public void setNumGroups(Integer numGroups) {
    this.numGroups = numGroups;
  }


  @Override
  public String toString()  {
    
    // A model of 2 with 4 groups from device 9 prints "  Model: 2", "  NumGroups: 4" and "
    // DeviceID: 9".
    String output = "class GroupNumberOfModelGroupids {\n" +
                    "  Model: " + model + "\n" + 
                    "  NumGroups: " + numGroups + "\n" + 
                    "  DeviceID: " + deviceId + "\n" + 
                    "}\n";
    return output;
  }
}

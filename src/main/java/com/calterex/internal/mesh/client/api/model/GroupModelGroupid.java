/*
 * Reports one group assignment: model, group index, instance, group id and device id, each a
 * nullable Integer. GroupModelGroupidResponse collects these in a list. Compared with
 * GroupSetModelGroupidRequest, it adds only deviceId.
 */
package com.calterex.internal.mesh.client.api.model;

/**
  * This represents a GroupModelGroupid
  */


public class GroupModelGroupid extends CSRModelMessage {
  
  private Integer model = null;
  private Integer groupIndex = null;
  private Integer instance = null;
  private Integer groupId = null;
  /**
   * Every field starts null, so a partly filled object still prints all five lines, with "null"
   * for the missing ones.
   */
  private Integer deviceId = null;

  
  /**
   * Gets deviceId
   * @return deviceId
   **/
  public Integer getDeviceId() {
    // Returns the boxed value. Callers unboxing it to int must first handle null.
    return deviceId;
  }

  
  /**
   * Gets groupId
   * @return groupId
   **/
  public Integer getGroupId() {
    return groupId;
  }

  
  /**
   * Gets groupIndex
   * @return groupIndex
   **/
  public Integer getGroupIndex() {
    return groupIndex;
  }

  
  /**
   * Gets instance
   * @return instance
   **/
  public Integer getInstance() {
    return instance;
  }

  
  /**
   * Gets model
   * @return model
   **/
  public Integer getModel() {
    return model;
  }

  
  /**
   * Sets deviceId
   * @param deviceId The DeviceID
   **/
  public void setDeviceId(Integer deviceId) {
    this.deviceId = deviceId;
  }

  
  /**
   * Sets groupId
   * @param groupId The GroupID
   **/
  public void setGroupId(Integer groupId) {
    this.groupId = groupId;
  }

  
  /**
   * Sets groupIndex
   * @param groupIndex The GroupIndex
   **/
  public void setGroupIndex(Integer groupIndex) {
    this.groupIndex = groupIndex;
  }

  
  /**
   * Sets instance
   * @param instance The Instance
   **/
  public void setInstance(Integer instance) {
    this.instance = instance;
  }

  
  /**
   * Sets model
   * @param model The Model
   **/
  public void setModel(Integer model) {
    this.model = model;
  }


  @Override
  public String toString()  {
    
    // Index 1, instance 0, group 5 and device 9 print "  GroupIndex: 1", "  Instance: 0", "
    // GroupID: 5" and "  DeviceID: 9".
    String output = "class GroupModelGroupid {\n" +
                    "  Model: " + model + "\n" + 
                    "  GroupIndex: " + groupIndex + "\n" + 
                    "  Instance: " + instance + "\n" + 
                    "  GroupID: " + groupId + "\n" + 
                    "  DeviceID: " + deviceId + "\n" + 
                    "}\n";
    return output;
  }
}

/*
 * Carries the four values that set one group entry: model, group index, instance and group id.
 * Each is a nullable Integer left null until its setter runs, and none is range-checked.
 */
package com.calterex.internal.mesh.client.api.model;

/**
  * This represents a GroupSetModelGroupidRequest
  */


public class GroupSetModelGroupidRequest extends CSRModelMessage {
  
  private Integer model = null;
  private Integer groupIndex = null;
  private Integer instance = null;
  private Integer groupId = null;

  
  /**
   * Gets groupId
   * @return groupId
   **/
  public Integer getGroupId() {
    // Null if never set. Unboxing it to int then throws NullPointerException.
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
    
    // Fields print in declaration order, not getter order; group 5 at index 1 shows "  GroupIndex:
    // 1" before "  GroupID: 5".
    String output = "class GroupSetModelGroupidRequest {\n" +
                    "  Model: " + model + "\n" + 
                    "  GroupIndex: " + groupIndex + "\n" + 
                    "  Instance: " + instance + "\n" + 
                    "  GroupID: " + groupId + "\n" + 
                    "}\n";
    return output;
  }
}

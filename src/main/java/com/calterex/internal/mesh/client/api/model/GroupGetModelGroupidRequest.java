/*
 * Asks for one group entry by a model number and a group index, both nullable Integers with no
 * range checks.
 */
package com.calterex.internal.mesh.client.api.model;

/**
  * This represents a GroupGetModelGroupidRequest
  */


public class GroupGetModelGroupidRequest extends CSRModelMessage {
  
  private Integer model = null;
  private Integer groupIndex = null;

  
  /**
   * Gets groupIndex
   * @return groupIndex
   **/
  public Integer getGroupIndex() {
    // Returns null if setGroupIndex was never called.
    return groupIndex;
  }

  
  /**
   * Gets model
   * @return model
   **/
  public Integer getModel() {
    return model;
  }

  
  /**
   * Sets groupIndex
   * @param groupIndex The GroupIndex
   **/
  public void setGroupIndex(Integer groupIndex) {
    this.groupIndex = groupIndex;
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
    
    // Model 3 and index 0 print as "  Model: 3" and "  GroupIndex: 0".
    String output = "class GroupGetModelGroupidRequest {\n" +
                    "  Model: " + model + "\n" + 
                    "  GroupIndex: " + groupIndex + "\n" + 
                    "}\n";
    return output;
  }
}

/*
 * Requests a count for a single model number and holds nothing else.
 */
package com.calterex.internal.mesh.client.api.model;

/**
  * This represents a GroupGetNumberOfModelGroupidsRequest
  */


public class GroupGetNumberOfModelGroupidsRequest extends CSRModelMessage {
  
  /**
   * Null until setModel is called. toString then prints "  Model: null".
   */
  private Integer model = null;

  
  /**
   * Gets model
   * @return model
   **/
  public Integer getModel() {
    return model;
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
    
    String output = "class GroupGetNumberOfModelGroupidsRequest {\n" +
                    "  Model: " + model + "\n" + 
                    "}\n";
    return output;
  }
}

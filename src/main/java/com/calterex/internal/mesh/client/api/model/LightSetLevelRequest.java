/*
 * Carries a single nullable light level with no range limit.
 */
package com.calterex.internal.mesh.client.api.model;

/**
  * This represents a LightSetLevelRequest
  */


public class LightSetLevelRequest extends CSRModelMessage {
  
  private Integer level = null;

  
  /**
   * Gets level
   * @return level
   **/
  public Integer getLevel() {
    return level;
  }

  
  /**
   * Sets level
   * @param level The light level
   **/
  public void setLevel(Integer level) {
    this.level = level;
  }


  @Override
  public String toString()  {
    
    // A level of 128 prints as "  Level: 128".
    String output = "class LightSetLevelRequest {\n" +
                    "  Level: " + level + "\n" + 
                    "}\n";
    return output;
  }
}

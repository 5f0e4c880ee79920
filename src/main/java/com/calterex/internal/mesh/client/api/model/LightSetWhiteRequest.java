/*
 * Holds a white level and a duration as two unrelated nullable Integers.
 */
package com.calterex.internal.mesh.client.api.model;

/**
  * This represents a LightSetWhiteRequest
  */


public class LightSetWhiteRequest extends CSRModelMessage {
  
  private Integer level = null;
  /**
   * Null until setDuration is called, independent of level.
   */
  private Integer duration = null;

  
  /**
   * Gets duration
   * @return duration
   **/
  public Integer getDuration() {
    return duration;
  }

  
  /**
   * Gets level
   * @return level
   **/
  public Integer getLevel() {
    return level;
  }

  
  /**
   * Sets duration
   * @param duration The Duration
   **/
  public void setDuration(Integer duration) {
    this.duration = duration;
  }

  
  /**
   * Sets level
   * @param level The Level
   **/
  public void setLevel(Integer level) {
    this.level = level;
  }


  @Override
  public String toString()  {
    
    // Level 50 with duration 2 prints "  Level: 50" and "  Duration: 2".
    String output = "class LightSetWhiteRequest {\n" +
                    "  Level: " + level + "\n" + 
                    "  Duration: " + duration + "\n" + 
                    "}\n";
    return output;
  }
}

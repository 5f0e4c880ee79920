/*
 * Holds a colour temperature and a duration as nullable Integers, with no unit conversion or range
 * checks.
 */
package com.calterex.internal.mesh.client.api.model;

/**
  * This represents a LightSetColorTempRequest message
  */


public class LightSetColorTempRequest extends CSRModelMessage {
  
  private Integer colorTemperature = null;
  /**
   * Independent of colorTemperature. Either may be set alone, leaving the other null.
   */
  private Integer tempDuration = null;

  
  /**
   * Gets colorTemperature
   * @return colorTemperature
   **/
  public Integer getColorTemperature() {
    return colorTemperature;
  }

  
  /**
   * Gets tempDuration
   * @return tempDuration
   **/
  public Integer getTempDuration() {
    return tempDuration;
  }

  
  /**
   * Sets colorTemperature
   * @param colorTemperature The ColorTemperature
   **/
  public void setColorTemperature(Integer colorTemperature) {
    this.colorTemperature = colorTemperature;
  }

  
  /**
   * Sets tempDuration
   * @param tempDuration The TempDuration
   **/
  public void setTempDuration(Integer tempDuration) {
    this.tempDuration = tempDuration;
  }


  @Override
  public String toString()  {
    
    // A temperature of 4000 with no duration prints "  ColorTemperature: 4000" and "
    // TempDuration: null".
    String output = "class LightSetColorTempRequest {\n" +
                    "  ColorTemperature: " + colorTemperature + "\n" + 
                    "  TempDuration: " + tempDuration + "\n" + 
                    "}\n";
    return output;
  }
}

/*
 * Carries a level, red, green and blue components and a colour duration, all nullable Integers. No
 * clamping or range check is done on any of them.
 */
package com.calterex.internal.mesh.client.api.model;

/**
  * This represents a LightSetRgbRequest message
  */


public class LightSetRgbRequest extends CSRModelMessage {
  
  private Integer level = null;
  /**
   * The three colour fields are set one at a time, so an object can hold red but leave green and
   * blue null.
   */
  private Integer red = null;
  private Integer green = null;
  private Integer blue = null;
  /**
   * Separate from the colour values. Leaving it unset keeps it null, and toString prints "null".
   */
  private Integer colorDuration = null;

  
  /**
   * Gets blue
   * @return blue
   **/
  public Integer getBlue() {
    return blue;
  }

  
  /**
   * Gets colorDuration
   * @return colorDuration
   **/
  public Integer getColorDuration() {
    return colorDuration;
  }

  
  /**
   * Gets green
   * @return green
   **/
  public Integer getGreen() {
    return green;
  }

  
  /**
   * Gets level
   * @return level
   **/
  public Integer getLevel() {
    return level;
  }

  
  /**
   * Gets red
   * @return red
   **/
  public Integer getRed() {
    return red;
  }

  
  /**
   * Sets blue
   * @param blue The Blue
   **/
  public void setBlue(Integer blue) {
    this.blue = blue;
  }

  
  /**
   * Sets colorDuration
   * @param colorDuration The ColorDuration
   **/
  public void setColorDuration(Integer colorDuration) {
    this.colorDuration = colorDuration;
  }

  
  /**
   * Sets green
   * @param green The Green
   **/
  public void setGreen(Integer green) {
    this.green = green;
  }

  
  /**
   * Sets level
   * @param level The Level
   **/
  public void setLevel(Integer level) {
    this.level = level;
  }

  
  /**
   * Sets red
   * @param red The Red
   **/
  public void setRed(Integer red) {
    this.red = red;
  }


  @Override
  public String toString()  {
    
    // Level 100 with red 255, green 0 and blue 0 prints "  Level: 100", "  Red: 255", "  Green: 0"
    // and "  Blue: 0".
    String output = "class LightSetRgbRequest {\n" +
                    "  Level: " + level + "\n" + 
                    "  Red: " + red + "\n" + 
                    "  Green: " + green + "\n" + 
                    "  Blue: " + blue + "\n" + 
                    "  ColorDuration: " + colorDuration + "\n" + 
                    "}\n";
    return output;
  }
}

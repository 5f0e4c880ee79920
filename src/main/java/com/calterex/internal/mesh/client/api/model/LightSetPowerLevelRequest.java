/*
 * Carries a power state from the nested PowerEnum plus four nullable Integers: level, level
 * duration, sustain and decay. No combination is enforced. For example, Off may be sent with a
 * non-null level, and all five fields stay null until set.
 */
package com.calterex.internal.mesh.client.api.model;

/**
  * This represents a LightSetPowerLevelRequest message
  */


public class LightSetPowerLevelRequest extends CSRModelMessage {
  
  /**
   * Typed as this class's own PowerEnum, so only the four listed constants or null can be stored.
   */
  private PowerEnum power = null;
  private Integer level = null;
  private Integer levelDuration = null;
  private Integer sustain = null;
  /**
   * Unchecked against the other timing fields. Unboxing an unset value throws
   * NullPointerException.
   */
  private Integer decay = null;

  
  /**
   * Gets decay
   * @return decay
   **/
  public Integer getDecay() {
    return decay;
  }

  
  /**
   * Gets level
   * @return level
   **/
  public Integer getLevel() {
    return level;
  }

  
  /**
   * Gets levelDuration
   * @return levelDuration
   **/
  public Integer getLevelDuration() {
    return levelDuration;
  }

  
  /**
   * Gets power
   * @return power
   **/
  public PowerEnum getPower() {
    return power;
  }

  
  /**
   * Gets sustain
   * @return sustain
   **/
  public Integer getSustain() {
    return sustain;
  }

  
  /**
   * Sets decay
   * @param decay The Decay
   **/
  public void setDecay(Integer decay) {
    this.decay = decay;
  }

  
  /**
   * Sets level
   * @param level The Level
   **/
  public void setLevel(Integer level) {
    this.level = level;
  }

  
  /**
   * Sets levelDuration
   * @param levelDuration The LevelDuration
   **/
  public void setLevelDuration(Integer levelDuration) {
    this.levelDuration = levelDuration;
  }

  
  /**
   * Sets power
   * @param power The Power
   **/
  public void setPower(PowerEnum power) {
    this.power = power;
  }

  
  /**
   * Sets sustain
   * @param sustain The Sustain
   **/
  public void setSustain(Integer sustain) {
    this.sustain = sustain;
  }


  @Override
  public String toString()  {
    
    // Power On with level 200 prints "  Power: On" and "  Level: 200". Enum values print by
    // constant name.
    String output = "class LightSetPowerLevelRequest {\n" +
                    "  Power: " + power + "\n" + 
                    "  Level: " + level + "\n" + 
                    "  LevelDuration: " + levelDuration + "\n" + 
                    "  Sustain: " + sustain + "\n" + 
                    "  Decay: " + decay + "\n" + 
                    "}\n";
    return output;
  }
  
  /**
   * Gets or Sets Power
   */
  public enum PowerEnum {
    
    Off,
    
    On,
    
    Standby,
    
    OnFromStandby
  }
}

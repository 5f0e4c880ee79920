/*
 * Reports one device's attention settings: whether it is attracting attention, for how long, and
 * which device sent the report. It matches AttentionSetStateRequest field for field and adds the
 * device id.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * parameters for sending attention messages
 */
public class AttentionState extends CSRModelMessage {
  
    /**
     * Declared separately from AttentionSetStateRequest.AttractAttentionEnum with the same
     * constants. Copying a request value into a state therefore needs valueOf applied to the other
     * constant's name().
     */
    public enum AttractAttentionEnum {
        False , True };
  
  private AttractAttentionEnum attractAttention = null;
  private Integer duration = null;
  /**
   * Null until set; toString then prints DeviceID: null.
   */
  private Integer deviceId = null;

  /**
   * true to attract attention
   */
    public AttractAttentionEnum getAttractAttention() {
    return attractAttention;
  }
  /**
   * device id
   */
    public Integer getDeviceId() {
    return deviceId;
  }
  /**
   * duration to attract attention
   */
    public Integer getDuration() {
    return duration;
  }

  public void setAttractAttention(AttractAttentionEnum attractAttention) {
    this.attractAttention = attractAttention;
  }
  public void setDeviceId(Integer deviceId) {
    this.deviceId = deviceId;
  }
  public void setDuration(Integer duration) {
    this.duration = duration;
  }

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class AttentionState {\n");
    
    sb.append("  AttractAttention: ").append(attractAttention).append("\n");
    sb.append("  Duration: ").append(duration).append("\n");
    sb.append("  DeviceID: ").append(deviceId).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}

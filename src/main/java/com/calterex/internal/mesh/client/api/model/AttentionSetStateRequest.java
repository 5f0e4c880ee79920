/*
 * Asks a device to start or stop attracting attention for a given duration. Both fields are
 * nullable and unchecked.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * parameters for setting the attention configuration
 */
public class AttentionSetStateRequest extends CSRModelMessage {
  
    /**
     * A two-constant enum stands in for a boolean here, so the field has three states: False,
     * True, and null when never set. toString prints the constant name, for example
     * AttractAttention: True.
     */
    public enum AttractAttentionEnum {
        False , True };
  
  private AttractAttentionEnum attractAttention = null;
  private Integer duration = null;

  /**
   * true to attract attention
   */
    public AttractAttentionEnum getAttractAttention() {
    return attractAttention;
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
  public void setDuration(Integer duration) {
    this.duration = duration;
  }

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class AttentionSetStateRequest {\n");
    
    sb.append("  AttractAttention: ").append(attractAttention).append("\n");
    sb.append("  Duration: ").append(duration).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}

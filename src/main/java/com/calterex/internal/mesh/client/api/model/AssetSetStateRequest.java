/*
 * Collects the settings to apply to an asset: the periodic message interval, side effects, target
 * destination id, transmit power, and the number and spacing of announce messages. Every field is
 * a nullable Integer with no validation, and nothing here checks which fields a caller has filled.
 * The class carries no device id of its own. AssetState mirrors these six fields and adds one.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * parameters for setting asset configuration
 */
public class AssetSetStateRequest extends CSRModelMessage {
  
  /**
   * Kept separate from announceInterval: this field spaces the periodic asset messages, while the
   * other spaces the announce messages.
   */
  private Integer interval = null;
  private Integer sideEffects = null;
  /**
   * Names the remote device to configure; null leaves the target unset.
   */
  private Integer toDestinationId = null;
  private Integer txPower = null;
  private Integer numAnnounces = null;
  private Integer announceInterval = null;

  /**
   * interval between announce messages
   */
    public Integer getAnnounceInterval() {
    return announceInterval;
  }
  /**
   * interval between periodic asset messages
   */
    public Integer getInterval() {
    return interval;
  }
  /**
   * number of announce messages to send
   */
    public Integer getNumAnnounces() {
    return numAnnounces;
  }
  /**
   * side effects for remote end device
   */
    public Integer getSideEffects() {
    return sideEffects;
  }
  /**
   * target mesh destination id for configuring a remote device
   */
    public Integer getToDestinationId() {
    return toDestinationId;
  }
  /**
   * transmit power
   */
    public Integer getTxPower() {
    return txPower;
  }

  public void setAnnounceInterval(Integer announceInterval) {
    this.announceInterval = announceInterval;
  }
  public void setInterval(Integer interval) {
    this.interval = interval;
  }
  public void setNumAnnounces(Integer numAnnounces) {
    this.numAnnounces = numAnnounces;
  }
  public void setSideEffects(Integer sideEffects) {
    this.sideEffects = sideEffects;
  }
  public void setToDestinationId(Integer toDestinationId) {
    this.toDestinationId = toDestinationId;
  }
  public void setTxPower(Integer txPower) {
    this.txPower = txPower;
  }

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class AssetSetStateRequest {\n");
    
    sb.append("  Interval: ").append(interval).append("\n");
    sb.append("  SideEffects: ").append(sideEffects).append("\n");
    sb.append("  ToDestinationID: ").append(toDestinationId).append("\n");
    sb.append("  TxPower: ").append(txPower).append("\n");
    sb.append("  NumAnnounces: ").append(numAnnounces).append("\n");
    sb.append("  AnnounceInterval: ").append(announceInterval).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}

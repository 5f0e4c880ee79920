/*
 * Reports one device's asset configuration, with the same six settings as AssetSetStateRequest
 * plus the id of the device that reported them. The fields and toString labels match the request
 * class line for line, with DeviceID added last. That lets a state be compared field by field with
 * the request that set it. AssetStateResponse collects these objects into a list.
 */
package com.calterex.internal.mesh.client.api.model;

public class AssetState extends CSRModelMessage {
  
  private Integer interval = null;
  private Integer sideEffects = null;
  /**
   * Holds the configured destination. It is a separate field from deviceId, which identifies the
   * device this state belongs to.
   */
  private Integer toDestinationId = null;
  private Integer txPower = null;
  private Integer numAnnounces = null;
  private Integer announceInterval = null;
  /**
   * The only field not present in AssetSetStateRequest; null until setDeviceId is called.
   */
  private Integer deviceId = null;

  /**
   * interval between announce messages
   */
    public Integer getAnnounceInterval() {
    return announceInterval;
  }
  /**
   * device id
   */
    public Integer getDeviceId() {
    return deviceId;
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
   * target mesh device id for configuring a remote device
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
  public void setDeviceId(Integer deviceId) {
    this.deviceId = deviceId;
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
    sb.append("class AssetState {\n");
    
    // Labels use the same capitalised names as AssetSetStateRequest.toString, so the two print in
    // the same order up to DeviceID.
    sb.append("  Interval: ").append(interval).append("\n");
    sb.append("  SideEffects: ").append(sideEffects).append("\n");
    sb.append("  ToDestinationID: ").append(toDestinationId).append("\n");
    sb.append("  TxPower: ").append(txPower).append("\n");
    sb.append("  NumAnnounces: ").append(numAnnounces).append("\n");
    sb.append("  AnnounceInterval: ").append(announceInterval).append("\n");
    sb.append("  DeviceID: ").append(deviceId).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}

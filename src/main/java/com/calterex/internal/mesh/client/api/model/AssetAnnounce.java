/*
 * Holds the announce settings reported for one device: transmit power, the interval between
 * announce messages, side effects and the device id. All four are nullable Integer fields with no
 * range checks, so null means the value was never set. AssetAnnounceResponse gathers these objects
 * into a list.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * announce parameters
 */
public class AssetAnnounce extends CSRModelMessage {
  
  private Integer txPower = null;
  private Integer interval = null;
  private Integer sideEffects = null;
  private Integer deviceId = null;

  /**
   * device id
   */
    public Integer getDeviceId() {
    return deviceId;
  }
  /**
   * interval between announce messages
   */
    public Integer getInterval() {
    return interval;
  }
  /**
   * side effects for remote end device
   */
    public Integer getSideEffects() {
    return sideEffects;
  }
  /**
   * transmit power
   */
    public Integer getTxPower() {
    return txPower;
  }

  public void setDeviceId(Integer deviceId) {
    this.deviceId = deviceId;
  }
  public void setInterval(Integer interval) {
    this.interval = interval;
  }
  public void setSideEffects(Integer sideEffects) {
    this.sideEffects = sideEffects;
  }
  public void setTxPower(Integer txPower) {
    this.txPower = txPower;
  }

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class AssetAnnounce {\n");
    
    sb.append("  TxPower: ").append(txPower).append("\n");
    sb.append("  Interval: ").append(interval).append("\n");
    sb.append("  SideEffects: ").append(sideEffects).append("\n");
    // toString prints every field, including unset ones as the text null, so a half-filled object
    // stays visible in logs.
    sb.append("  DeviceID: ").append(deviceId).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}

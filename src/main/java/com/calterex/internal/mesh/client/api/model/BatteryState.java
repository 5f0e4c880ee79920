/*
 * Reports battery information from one device as three nullable integers: level, state and device
 * id. No ranges are checked here, so the meaning of a level or state number is fixed by whoever
 * fills the object. BatteryStateResponse collects these objects.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Battery state object
 */
public class BatteryState extends CSRModelMessage {
  
  private Integer batteryLevel = null;
  /**
   * Shares its name with the class, but getBatteryState returns this number, not a BatteryState
   * object.
   */
  private Integer batteryState = null;
  private Integer deviceId = null;

  /**
   * battery level
   */
    public Integer getBatteryLevel() {
    return batteryLevel;
  }
  /**
   * battery state
   */
    public Integer getBatteryState() {
    return batteryState;
  }
  /**
   * device id
   */
    public Integer getDeviceId() {
    return deviceId;
  }

  public void setBatteryLevel(Integer batteryLevel) {
    this.batteryLevel = batteryLevel;
  }
  public void setBatteryState(Integer batteryState) {
    this.batteryState = batteryState;
  }
  public void setDeviceId(Integer deviceId) {
    this.deviceId = deviceId;
  }

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class BatteryState {\n");
    
    sb.append("  BatteryLevel: ").append(batteryLevel).append("\n");
    sb.append("  BatteryState: ").append(batteryState).append("\n");
    sb.append("  DeviceID: ").append(deviceId).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}

/*
 * Reports one device's beacon status: the beacon format it runs, its beacon and mesh intervals,
 * mesh time, transmit power, battery level, payload configuration id and device id. Each is a
 * nullable field set on its own, with no checks between them. BeaconBeaconStatusResponse gathers
 * these objects into a list, and toString prints all eight fields for logging.
 */
package com.calterex.internal.mesh.client.api.model;

public class BeaconBeaconStatus extends CSRModelMessage {
  
    /**
     * Has the same constants as the BeaconTypeEnum in BeaconGetBeaconStatusRequest and the
     * PayloadTypeEnum in BeaconGetPayloadRequest, but each is its own type. Moving a value between
     * them means converting by name, for example
     * BeaconTypeEnum.valueOf(request.getBeaconType().name()).
     */
    public enum BeaconTypeEnum {
        CSR , iBeacon , Eddystone_URL , Eddystone_UID , LTE_direct , Lumicast };
  
  private BeaconTypeEnum beaconType = null;
  private Integer beaconInterval = null;
  private Integer meshInterval = null;
  private Integer meshTime = null;
  private Integer txPower = null;
  private Integer batteryLevel = null;
  /**
   * Identifies a payload configuration by number. It is separate from beaconType, which names the
   * format.
   */
  private Integer payloadId = null;
  private Integer deviceId = null;

  /**
   * battery level
   */
    public Integer getBatteryLevel() {
    return batteryLevel;
  }
  /**
   * beacon transmission interval
   */
    public Integer getBeaconInterval() {
    return beaconInterval;
  }
  /**
   * type of beacon implemented
   */
    public BeaconTypeEnum getBeaconType() {
    return beaconType;
  }
  /**
   * device id
   */
    public Integer getDeviceId() {
    return deviceId;
  }
  /**
   * mesh interval
   */
    public Integer getMeshInterval() {
    return meshInterval;
  }
  /**
   * mesh time
   */
    public Integer getMeshTime() {
    return meshTime;
  }
  /**
   * identifier for a specific payload configuration of the beacon
   */
    public Integer getPayloadId() {
    return payloadId;
  }
  /**
   * transmit power
   */
    public Integer getTXPower() {
    return txPower;
  }

  public void setBatteryLevel(Integer batteryLevel) {
    this.batteryLevel = batteryLevel;
  }
  public void setBeaconInterval(Integer beaconInterval) {
    this.beaconInterval = beaconInterval;
  }
  public void setBeaconType(BeaconTypeEnum beaconType) {
    this.beaconType = beaconType;
  }
  public void setDeviceId(Integer deviceId) {
    this.deviceId = deviceId;
  }
  public void setMeshInterval(Integer meshInterval) {
    this.meshInterval = meshInterval;
  }
  public void setMeshTime(Integer meshTime) {
    this.meshTime = meshTime;
  }
  public void setPayloadId(Integer payloadId) {
    this.payloadId = payloadId;
  }
  /**
   * Setter and getter are spelled TXPower, unlike getTxPower in the asset classes, so code that
   * finds properties by accessor name sees TXPower here.
   */
  public void setTXPower(Integer txPower) {
    this.txPower = txPower;
  }

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class BeaconBeaconStatus {\n");
    
    sb.append("  BeaconType: ").append(beaconType).append("\n");
    sb.append("  BeaconInterval: ").append(beaconInterval).append("\n");
    sb.append("  MeshInterval: ").append(meshInterval).append("\n");
    sb.append("  MeshTime: ").append(meshTime).append("\n");
    sb.append("  TXPower: ").append(txPower).append("\n");
    sb.append("  BatteryLevel: ").append(batteryLevel).append("\n");
    sb.append("  PayloadID: ").append(payloadId).append("\n");
    sb.append("  DeviceID: ").append(deviceId).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}

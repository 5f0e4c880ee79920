/*
 * Describes one device's firmware version as major and minor numbers, a reserved integer list and
 * a device id. FirmwareVersionResponse holds a list of these. Nothing limits the number ranges or
 * checks the reserved list's length.
 */
package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
  * This represents a firmware version
  */


public class FirmwareVersion extends CSRModelMessage {
  
  private Integer majorVersion = null;
  private Integer minorVersion = null;
  /**
   * Initialised empty, so an unfilled object prints "  reserved: []". The getter and setter share
   * the list by reference.
   */
  private List<Integer> reserved = new ArrayList<Integer>();
  private Integer deviceId = null;

  
  /**
   * Gets deviceId
   * @return deviceId
   **/
  public Integer getDeviceId() {
    // Null until set, since deviceId starts as null.
    return deviceId;
  }

  
  /**
   * Gets majorVersion
   * @return majorVersion
   **/
  public Integer getMajorVersion() {
    return majorVersion;
  }

  
  /**
   * Gets minorVersion
   * @return minorVersion
   **/
  public Integer getMinorVersion() {
    return minorVersion;
  }

  
  /**
   * Gets reserved
   * @return reserved
   **/
  public List<Integer> getReserved() {
    return reserved;
  }

  
  /**
   * Sets deviceId
   * @param deviceId The DeviceID
   **/
  public void setDeviceId(Integer deviceId) {
    this.deviceId = deviceId;
  }

  
  /**
   * Sets majorVersion
   * @param majorVersion The MajorVersion
   **/
  public void setMajorVersion(Integer majorVersion) {
    this.majorVersion = majorVersion;
  }

  
  /**
   * Sets minorVersion
   * @param minorVersion The MinorVersion
   **/
  public void setMinorVersion(Integer minorVersion) {
    this.minorVersion = minorVersion;
  }

  
  /**
   * Sets reserved
   * @param reserved The reserved
   **/
  public void setReserved(List<Integer> reserved) {
    this.reserved = reserved;
  }


  @Override
  public String toString()  {
    
    // Major 1, minor 2 and device 7 print "  MajorVersion: 1", "  MinorVersion: 2", "  reserved:
    // []" and "  DeviceID: 7".
    String output = "class FirmwareVersion {\n" +
                    "  MajorVersion: " + majorVersion + "\n" + 
                    "  MinorVersion: " + minorVersion + "\n" + 
                    "  reserved: " + reserved + "\n" + 
                    "  DeviceID: " + deviceId + "\n" + 
                    "}\n";
    return output;
  }
}

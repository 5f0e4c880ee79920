/*
 * Per-device communication record shared by mesh and network devices. It holds the lan config,
 * device id, address, channel type and signal strength, and subclasses decide reachability.
 * Identity covers only class, netType, devId and addr, so two records stay equal when only rssi or
 * lanConfig differ.
 */
package com.ws.up.base.comm;

import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.Persistable;

/**
 * Base class for all device low info that for communication.
 *
 */
public abstract class DeviceLowInfo implements Persistable {

  // Device associated Networks config item
  public NetworkConfig.DeviceEntry lanConfig = null;
  // device network ID
  public UniId devId = null;
  // The communication address
  public CommAddr addr = null;
  // The communication channel type
  public int netType = 3;
  // The RSSI value
  public double rssi = -100000.0;

  /**
   * Only lanConfig and devId are required; addr may be null, as mesh records pass it.
   */
  public DeviceLowInfo(NetworkConfig.DeviceEntry lanConfig, UniId devId, CommAddr addr, double rssi) {
    if (lanConfig == null || devId == null) {
      throw new IllegalArgumentException("DeviceLowInfo must init with a non-null lanConfig & devId.");
    }
    this.lanConfig = lanConfig;
    this.devId = devId;
    this.addr = addr;
    this.rssi = rssi;
  }

  abstract public boolean isReachable();

  /**
   * -100000.0 marks an unknown reading. Any other value is valid only strictly between -127 and 0,
   * so -60 passes while 0 and -127 fail.
   */
  public boolean isRssiValid() {
    return rssi != -100000.0 && rssi < 0.0 && rssi > -127.0;
  }

  public boolean isMeshRelay() {
    return false;
  }

  public String describe() {
    return "netType:" + netType + ", id:" + devId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    DeviceLowInfo that = (DeviceLowInfo) o;

    if (netType != that.netType) {
      return false;
    }
    if (devId != null ? !devId.equals(that.devId) : that.devId != null) {
      return false;
    }
    return addr != null ? addr.equals(that.addr) : that.addr == null;

  }

  @Override
  public int hashCode() {
    int result = netType;
    result = 31 * result + (devId != null ? devId.hashCode() : 0);
    result = 31 * result + (addr != null ? addr.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "{" + describe() + '}';
  }
}

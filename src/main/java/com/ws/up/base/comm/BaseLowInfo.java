/*
 * Common record tying a device to its global network, lan config, role config and low-level info;
 * describe builds the text form that toString wraps. The type field defaults to 4, and subclasses
 * replace it with 0 for mesh and 2 for binary devices.
 */
package com.ws.up.base.comm;

import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.Persistable;

/**
 * Base class for all device/manager low info that for communication.
 *
 */
public abstract class BaseLowInfo implements Persistable {

  // The global network where the device belongs with
  public UniId networkId = null;
  // 相关底层网络的配置对象
  public NetworkConfig.DeviceEntry lanConfig = null;
  // Device network & role info
  public NetworkConfig.DeviceBaseConfig roleInfo = null;
  // device network ID
  public UniId devId = null;
  // The device low info for communication
  public DeviceLowInfo lowInfo = null;
  // The low info type
  public int type = 4;

  /**
   * Stores the arguments without null checks and leaves devId unset; subclasses fill it in.
   */
  public BaseLowInfo(UniId networkId, NetworkConfig.DeviceEntry lanConfig, DeviceLowInfo lowInfo,
          NetworkConfig.DeviceBaseConfig roleInfo) {
    this.networkId = networkId;
    this.lanConfig = lanConfig;
    this.lowInfo = lowInfo;
    this.roleInfo = roleInfo;
  }

  public String describe() {
    return "type:" + type + ", globalNetwork: " + networkId + ", lan:" + lanConfig + ", lowDevInfo:" + lowInfo
            + ", devRoleInfo: " + roleInfo;
  }

  @Override
  public String toString() {
    return "{" + describe() + '}';
  }
}

/*
 * Full description of a mesh device, pairing a MeshDeviceLowInfo with role info. It sets type 0
 * and copies devId from roleInfo, which must be non-null.
 */
package com.ws.up.base.comm;

import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetworkConfig;

/**
 * Device low info with full description for mesh communication.
 *
 */
public class CommDeviceLowInfo extends BaseLowInfo {

  public CommDeviceLowInfo(UniId networkId, NetworkConfig.DeviceEntry lanConfig, MeshDeviceLowInfo lowInfo,
          NetworkConfig.DeviceBaseConfig roleInfo) {
    super(networkId, lanConfig, lowInfo, roleInfo);
    type = 0;
    devId = roleInfo.devId;
  }

}

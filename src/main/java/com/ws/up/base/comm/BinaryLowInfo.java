/*
 * Full description of a device reached over the binary network path. It adds up to three relay
 * snapshots and a server host and port to the base record.
 */
package com.ws.up.base.comm;

import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetworkConfig;

/**
 * Firmware low info with full description for binary message
 *
 */
public class BinaryLowInfo extends BaseLowInfo {

  // Associated device relays
  public NetworkConfig.DeviceSnapshot[] relays = new NetworkConfig.DeviceSnapshot[3];
  /**
   * null and -1 mean no binary server has been set yet.
   */
  public String binaryServer = null;
  public int binaryPort = -1;

  public BinaryLowInfo(UniId networkId, NetworkConfig.DeviceEntry lanConfig, NetDeviceLowInfo lowInfo,
          NetworkConfig.DeviceBaseConfig roleInfo) {
    super(networkId, lanConfig, lowInfo, roleInfo);
    // type 2 marks this kind. devId is taken from roleInfo, so roleInfo must be non-null.
    type = 2;
    devId = roleInfo.devId;
  }

  @Override
  public String describe() {
    return super.describe() + ", binaryServer: " + binaryServer + ", binaryPort: " + binaryPort;
  }

  public void setRelays(NetworkConfig.DeviceSnapshot relay0, NetworkConfig.DeviceSnapshot relay1,
          NetworkConfig.DeviceSnapshot relay2) {
    relays[0] = relay0;
    relays[1] = relay1;
    relays[2] = relay2;
  }

  public void setBinaryServer(String binaryServer, int port) {
    this.binaryServer = binaryServer;
    binaryPort = port;
  }
}

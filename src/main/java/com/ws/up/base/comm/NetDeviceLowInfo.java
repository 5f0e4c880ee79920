/*
 * Compact record for a device found on the network path, built from its address request and info
 * reply. It marks netType 2, starts rssi at -1, and reports itself neither reachable nor a mesh
 * relay.
 */
package com.ws.up.base.comm;

import com.ws.up.base.protocol.BaseProt;
import com.ws.utils.UnsignedConversions;

/**
 * Firmware low info with tiny description for binary message
 */
public class NetDeviceLowInfo extends DeviceLowInfo {

  public BaseProt.DeviceAddrProt netInfo = null;
  public BaseProt.DeviceInfoProt devInfo = null;
  public CommAddr lanAddr = null;    // 无线网络的地址
  public int lanType = 1;

  public NetDeviceLowInfo(NetLanBase lan, BaseProt.DeviceAddrProt netInfo, BaseProt.DeviceInfoProt devInfo,
          int lanType, CommAddr addr) {
    // lan and netInfo are dereferenced before any check here, so null ones throw
    // NullPointerException rather than the message below.
    super(lan.getConfig(), netInfo.myId, addr, -1);
    this.netType = 2;
    if (devInfo == null || addr == null) {
      throw new IllegalArgumentException("INetDeviceLowInfo must init with a non-null INetLan "
              + "& RepRole & RepInfo & CommAddr.");
    }

    this.netInfo = netInfo;
    this.devInfo = devInfo;
    this.lanType = lanType;
  }

  @Override
  public boolean isReachable() {
    return false;
  }

  @Override
  public boolean isMeshRelay() {
    return false;
  }

  @Override
  public String describe() {
    // Needs netInfo and devInfo to be non-null.
    return super.describe()
            + ", lanAddr: " + lanAddr
            + ", role: " + netInfo.thisRole
            + ", shortId: " + UnsignedConversions.toUnsignedInt((short) netInfo.shortId)
            + ", type: " + UnsignedConversions.toUnsignedInt(devInfo.devType)
            + ", netInfo: " + netInfo
            + ", devInfo: " + devInfo;
  }

  public int getRole() {
    // Gives -1 when no request role is held.
    return (netInfo != null) ? netInfo.thisRole : -1;
  }
}

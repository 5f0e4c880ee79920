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

  public BaseProt.DeviceAddrProt reqRole = null;
  public BaseProt.DeviceInfoProt repInfo = null;
  public CommAddr lanAddr = null;    // 无线网络的地址
  public int lanType = 1;

  public NetDeviceLowInfo(NetLanBase lan, BaseProt.DeviceAddrProt reqRole, BaseProt.DeviceInfoProt repInfo,
          int lanType, CommAddr addr) {
    // lan and reqRole are dereferenced before any check here, so null ones throw
    // NullPointerException rather than the message below.
    super(lan.getConfig(), reqRole.myId, addr, -1);
    this.netType = 2;
    if (repInfo == null || addr == null) {
      throw new IllegalArgumentException("INetDeviceLowInfo must init with a non-null INetLan "
              + "& RepRole & RepInfo & CommAddr.");
    }

    this.reqRole = reqRole;
    this.repInfo = repInfo;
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
    // Needs reqRole and repInfo to be non-null.
    return super.describe()
            + ", lanAddr: " + lanAddr
            + ", role: " + reqRole.thisRole
            + ", shortId: " + UnsignedConversions.toUnsignedInt(reqRole.shortId)
            + ", type: " + UnsignedConversions.toUnsignedInt(repInfo.devType)
            + ", reqRole: " + reqRole
            + ", repInfo: " + repInfo;
  }

  public int getRole() {
    // Gives -1 when no request role is held.
    return (reqRole != null) ? reqRole.thisRole : -1;
  }
}

/*
 * Base listener whose onLowInfoUpdate and onDeviceChanged do nothing; onRecvEvent throws
 * NullPointerException unless a subclass overrides it.
 */
package com.ws.up.base.comm;

/**
 * Listener for network-related events.
 *
 */
public class NetListener {

  public void onLowInfoUpdate(BaseLowInfo lowInfo, boolean newDevice) {
  }

  public void onDeviceChanged(DeviceLowInfo lowInfo) {
  }

  public void onRecvEvent(CommLan.LanInfo lanInfo) {
    throw null;
  }
}

/*
 * Adapts a MeshHost to the detector contract. Start pauses the radio and then restarts the
 * lans, stop only pauses the radio, and ticks go to the radio. Unlike the NetManager detector,
 * these calls report true once the manager exists.
 */
package com.ws.up.base.comm;

import com.ws.utils.TaskPool;

/**
 * Network detector backed by a MeshHost.
 *
 */
public class CommNetworkDetector extends NetDetector {

  protected MeshHost manager = null;

  public CommNetworkDetector(MeshHost manager) {
    if (manager == null) {
      throw new IllegalArgumentException("CommNetworkDetector must init with a valid DeviceManager!");
    }

    this.manager = manager;
  }

  @Override
  public final boolean startDetect() {
    if (manager == null) {
      return false;
    }

    manager.pauseRadio();
    manager.restartLans();
    return true;
  }

  @Override
  public final boolean startDetectDelayed(long delay) {
    if (manager == null) {
      return false;
    }

    // Ticks the lans now with the full delay and again 3000 later with delay-3000; a delay under
    // 3000 sends a negative value.
    manager.tickLans(delay);

    TaskPool.getSerialPool().schedule(() -> {
      manager.tickLans(delay-3000);
    }, 3000);
    return true;
  }

  @Override
  public final boolean checkDeviceReachable(BaseLowInfo info) {
    if (info != null && info instanceof CommDeviceLowInfo) {
      if (manager == null) {
        return false;
      } else {
        CommDeviceLowInfo commInfo = (CommDeviceLowInfo) info;
        // lanConfig must be non-null. The result is true only when the mesh lan exists and its
        // request send succeeds.
        MeshLan meshLan = manager.getLan(commInfo.lanConfig.lanId);
        if (meshLan != null && meshLan.sendRequest(commInfo)) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public boolean stopDetect() {
    if (manager == null) {
      return false;
    }

    manager.pauseRadio();
    return true;
  }

  @Override
  public boolean tickDetect(long tick) {
    if (manager == null) {
      return false;
    }

    manager.tickRadio(tick);
    return true;
  }
}

/*
 * Adapts a NetManager to the detector contract. Start reconnects stale links and checks sessions,
 * stop only reconnects stale links, and ticks restart the manager. Every call except
 * checkDeviceReachable returns false, even after acting.
 */
package com.ws.up.base.comm;

import com.ws.utils.TaskPool;

/**
 * Network detector backed by a NetManager.
 *
 */
public class ManagerNetDetector extends NetDetector {

  protected NetManager manager = null;

  public ManagerNetDetector(NetManager manager) {
    if (manager == null) {
      throw new IllegalArgumentException("INetDetector must init with a non-null INetManager.");
    }
    this.manager = manager;
  }

  @Override
  public boolean startDetect() {
    if (manager == null) {
      return false;
    }

    manager.reconnectStale();
    manager.checkAllSessions();
    return false;
  }

  @Override
  public boolean startDetectDelayed(long delay) {
    if (manager == null) {
      return false;
    }

    // A delay of 10000 gives restart(2500) and tickAll(10000) now, then tickAll(7000) on the
    // serial pool 3000 later; a delay below 3000 makes that second argument negative.
    manager.restart(delay / 4);
    manager.tickAll(delay);

    TaskPool.getSerialPool().schedule(() -> {
      manager.tickAll(delay - 3000);
    }, 3000);
    return false;
  }

  @Override
  public boolean checkDeviceReachable(BaseLowInfo info) {
    if (info == null || !(info instanceof BinaryLowInfo)) {
      return false;
    }

    if (manager == null) {
      return false;
    }

    BinaryLowInfo binaryInfo = (BinaryLowInfo) info;

    // lanConfig must be non-null. The result is true only when the lan is a NetLan and its
    // handshake send succeeds.
    NetLanBase baseLan = manager.getLan(binaryInfo.lanConfig.lanId);
    NetLan netLan = (baseLan instanceof  NetLan ) ? (NetLan) baseLan : null;
    if (netLan != null && netLan.sendHandshake(binaryInfo)) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean stopDetect() {
    if (manager == null) {
      return false;
    }

    manager.reconnectStale();
    return false;
  }

  @Override
  public boolean tickDetect(long tick) {
    if (manager == null) {
      return false;
    }

    manager.restart(tick);
    return false;
  }

}

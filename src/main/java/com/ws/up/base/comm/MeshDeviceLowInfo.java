/*
 * Device record for a mesh peer, with netType 0 and no address. It keeps only a weak reference to
 * its MeshLan, so both checks report false once that lan is gone; otherwise both require lan state
 * 3.
 */
package com.ws.up.base.comm;

import com.ws.up.frame.UniId;

import java.lang.ref.WeakReference;

/**
 * Device low info for a device reached over the mesh.
 *
 */
public class MeshDeviceLowInfo extends DeviceLowInfo {

  public UniId uniId = new UniId(0L, 0L);
  public UniId.UniIdInfo idInfo = null;
  public WeakReference<MeshLan> lanRef;

  public MeshDeviceLowInfo(MeshLan lan, UniId uniId, double rssi) {
    super(lan.getConfig(), uniId, null, rssi);
    this.netType = 0;
    this.uniId = uniId;
    this.idInfo = UniId.UniIdInfo.fromUniId(this.uniId);
    // devId switches to the id parsed by fromUniId when parsing gives a result; otherwise the
    // constructor argument stays.
    if (this.idInfo != null) {
      this.devId = this.idInfo.uniId;
    }
    lanRef = new WeakReference<>(lan);
  }

  @Override
  public boolean isReachable() {
    MeshLan lan = lanRef.get();
    return lan != null
            && lan.getStateObj().getValue() == 3
            && lan.isAssociated(uniId);
  }

  @Override
  public boolean isMeshRelay() {
    MeshLan lan = lanRef.get();
    if (lan != null
            && lan.getStateObj().getValue() == 3
            && idInfo != null
            && idInfo.firmwareVersion >= 2) {
      return true;
    } else {
      return false;
    }
  }
}

/*
 * Mapper for NetworkConfig.DeviceGroupConf items that forwards the item, both JSON records and the
 * flag given at construction to NetworkSyncManager.applyGroupConfig, then returns the same item.
 * Unlike the other appliers it carries state, so each instance is tied to its own flag.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Applies JSON records to a {@link NetworkConfig.DeviceGroupConf}, sharing a done flag.
 *
 */
@SuppressWarnings("all")
public final class LockedConfigApplier implements NetworkSyncManager.ItemMapper {
  /**
   * The flag is held by reference, so any change to it is visible to whoever passed it in.
   */
  private final AtomicBoolean doneFlag;

  public LockedConfigApplier(AtomicBoolean doneFlag) {
    this.doneFlag = doneFlag;
  }

  @Override
  public final Object map(Object item, ApiRequestHelper.JsonRecord jo, ApiRequestHelper.JsonRecord record) {
    NetworkConfig.DeviceGroupConf target = (NetworkConfig.DeviceGroupConf) item;
    NetworkSyncManager.applyGroupConfig(this.doneFlag, target, jo, record);
    return target;
  }
}

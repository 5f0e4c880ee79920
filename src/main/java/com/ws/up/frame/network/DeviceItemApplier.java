/*
 * Stateless mapper, used through INSTANCE, that casts the item to NetworkConfig.DeviceItem, passes
 * it with both JSON records to NetworkSyncManager.applyTimer and returns the same object; any
 * other item type makes the cast throw.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;

/**
 * Applies JSON records to a {@link NetworkConfig.DeviceItem}.
 *
 */
@SuppressWarnings("all")
public final class DeviceItemApplier implements NetworkSyncManager.ItemMapper {
  public static final DeviceItemApplier INSTANCE = new DeviceItemApplier();
  private DeviceItemApplier() {
  }

  @Override
  public final Object map(Object item, ApiRequestHelper.JsonRecord jo, ApiRequestHelper.JsonRecord record) {
    NetworkConfig.DeviceItem target = (NetworkConfig.DeviceItem) item;
    NetworkSyncManager.applyTimer(target, jo, record);
    return target;
  }
}

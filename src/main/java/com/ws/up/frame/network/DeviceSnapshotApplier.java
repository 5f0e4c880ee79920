/*
 * Stateless mapper, used through INSTANCE, that casts the item to NetworkConfig.DeviceSnapshot,
 * hands it with both JSON records to NetworkSyncManager.applyKeyRecord and returns the same object;
 * any other item type makes the cast throw.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;

/**
 * Applies JSON records to a {@link NetworkConfig.DeviceSnapshot}.
 *
 */
@SuppressWarnings("all")
public final class DeviceSnapshotApplier implements NetworkSyncManager.ItemMapper {
  public static final DeviceSnapshotApplier INSTANCE = new DeviceSnapshotApplier();
  private DeviceSnapshotApplier() {
  }

  @Override
  public final Object map(Object item, ApiRequestHelper.JsonRecord jo, ApiRequestHelper.JsonRecord record) {
    NetworkConfig.DeviceSnapshot target = (NetworkConfig.DeviceSnapshot) item;
    NetworkSyncManager.applyKeyRecord(target, jo, record);
    return target;
  }
}

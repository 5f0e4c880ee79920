/*
 * Stateless mapper, used through the shared INSTANCE, that casts the item to
 * NetworkConfig.CreateItem, passes it with both JSON records to NetworkSyncManager.access$4300 and
 * returns that same object; any other item type makes the cast throw.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;

/**
 * Applies JSON records to a {@link NetworkConfig.CreateItem}.
 *
 */
@SuppressWarnings("all")
public final class CreateItemApplier implements NetworkSyncManager.ItemMapper {
  public static final CreateItemApplier INSTANCE = new CreateItemApplier();
  private CreateItemApplier() {
  }

  @Override
  public final Object map(Object item, ApiRequestHelper.JsonRecord jo, ApiRequestHelper.JsonRecord record) {
    NetworkConfig.CreateItem target = (NetworkConfig.CreateItem) item;
    NetworkSyncManager.access$4300(target, jo, record);
    return target;
  }
}

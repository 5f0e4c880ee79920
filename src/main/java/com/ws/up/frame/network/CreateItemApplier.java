/*
 * Stateless mapper, used through the shared INSTANCE, that casts the item to
 * NetworkConfig.CreateItem (an online trigger read by NetworkSyncManager's full sync, whose entity
 * mapper has already read every field) and returns that same object; any other item type makes the
 * cast throw.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;

/**
 * Applies JSON records to a {@link NetworkConfig.CreateItem}.
 *
 */
@SuppressWarnings("all")
public final class CreateItemApplier implements NetworkSyncManager.ItemMapper<NetworkConfig.CreateItem> {
  public static final CreateItemApplier INSTANCE = new CreateItemApplier();
  private CreateItemApplier() {
  }

  @Override
  public final NetworkConfig.CreateItem map(NetworkConfig.CreateItem item, ApiRequestHelper.JsonRecord jo, ApiRequestHelper.JsonRecord record) {
    return item;
  }
}

/*
 * Stateless mapper, used through INSTANCE, that casts the item to
 * NetworkConfig.NetworkSessionConfig, passes it with both JSON records to
 * NetworkSyncManager.applyRunStatus and returns that same object; any other item type makes the
 * cast throw.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;

/**
 * Applies JSON records to a {@link NetworkConfig.NetworkSessionConfig}.
 *
 */
@SuppressWarnings("all")
public final class SessionConfigApplier implements NetworkSyncManager.ItemMapper {
  public static final SessionConfigApplier INSTANCE = new SessionConfigApplier();
  private SessionConfigApplier() {
  }

  @Override
  public final Object map(Object item, ApiRequestHelper.JsonRecord jo, ApiRequestHelper.JsonRecord record) {
    NetworkConfig.NetworkSessionConfig target = (NetworkConfig.NetworkSessionConfig) item;
    NetworkSyncManager.applyRunStatus(target, jo, record);
    return target;
  }
}

/*
 * Singleton ItemMapper for online timers (run items) in NetworkSyncManager's full sync: the entity
 * mapper has already read every field from the server JSON, so the item is kept as read.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;

/**
 * 类功能说明: overwrite local config run item from server JSON
 */
public final class RunItemMerger implements NetworkSyncManager.ItemMapper<NetworkConfig.CreateRunItem> {
    public final static RunItemMerger INSTANCE = new RunItemMerger();

    private RunItemMerger() {

    }

    @Override
    public final NetworkConfig.CreateRunItem map(NetworkConfig.CreateRunItem local, ApiRequestHelper.JsonRecord server, ApiRequestHelper.JsonRecord old) {
        // The local instance is changed in place and returned as is, so callers keep the same
        // object.
        return local;
    }
}

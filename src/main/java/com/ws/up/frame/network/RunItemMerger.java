/*
 * Singleton ItemMapper for run items that hands the merge of server and previous JSON into the
 * local item to NetworkSyncManager.mergeRunItem.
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
        NetworkSyncManager.mergeRunItem(local, server, old);
        return local;
    }
}

/*
 * Singleton ItemMapper for device entries that delegates merging the server and previous JSON into
 * the local entry to NetworkSyncManager.applyLan.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;

/**
 * 类功能说明: overwrite local config device entry info from server JSON
 */
public final class LanMerger implements NetworkSyncManager.ItemMapper<NetworkConfig.DeviceEntry> {
    public final static LanMerger INSTANCE = new LanMerger();

    private LanMerger() {

    }

    @Override
    public final NetworkConfig.DeviceEntry map(NetworkConfig.DeviceEntry local, ApiRequestHelper.JsonRecord server, ApiRequestHelper.JsonRecord old) {
        NetworkSyncManager.applyLan(local, server, old);
        // The entry passed in is updated in place and returned itself.
        return local;
    }
}

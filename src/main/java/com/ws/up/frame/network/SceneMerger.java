/*
 * Singleton ItemMapper for network status configuration that delegates the merge of server and
 * previous JSON into the local item to NetworkSyncManager.applyScene.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;

/**
 * 类功能说明: overwrite local config network status item from server JSON
 */
public final class SceneMerger implements NetworkSyncManager.ItemMapper<NetworkConfig.NetworkStatusConfig> {
    public final static SceneMerger INSTANCE = new SceneMerger();

    private SceneMerger() {

    }

    @Override
    public final NetworkConfig.NetworkStatusConfig map(NetworkConfig.NetworkStatusConfig local, ApiRequestHelper.JsonRecord server, ApiRequestHelper.JsonRecord old) {
        // The local item is changed in place and returned itself, never a new object.
        NetworkSyncManager.applyScene(local, server, old);
        return local;
    }
}

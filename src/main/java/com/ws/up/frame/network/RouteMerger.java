/*
 * Singleton ItemMapper for device event lists that delegates merging the server and previous JSON
 * into the local list to NetworkSyncManager.applyRoute.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;

/**
 * 类功能说明: overwrite local config Device Event List info from server JSON
 */
public final class RouteMerger implements NetworkSyncManager.ItemMapper<NetworkConfig.DeviceEventList> {
    public final static RouteMerger INSTANCE = new RouteMerger();

    private RouteMerger() {

    }

    @Override
    public final NetworkConfig.DeviceEventList map(NetworkConfig.DeviceEventList local, ApiRequestHelper.JsonRecord server, ApiRequestHelper.JsonRecord old) {
        NetworkSyncManager.applyRoute(local, server, old);
        // Returns the same local instance it was given, updated in place.
        return local;
    }
}

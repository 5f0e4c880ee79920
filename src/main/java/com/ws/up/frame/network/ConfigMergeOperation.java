/*
 * Item mapper bound to one GlobalNetwork. It merges a local and a remote JSON record into a
 * DeviceBaseConfig by delegating to NetworkSyncManager.applyDeviceConfig, together with the owner.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.network.NetworkConfig.DeviceBaseConfig;

/**
 * A merge operation applying json records to configurations.
 */
public final class ConfigMergeOperation implements NetworkSyncManager.ItemMapper {

    /**
     * Owner.
     */
    private final GlobalNetwork owner;

    /**
     * Creates a configuration merger.
     * @param owner owner
     */
    public ConfigMergeOperation(GlobalNetwork owner) {
        this.owner = owner;
    }

    @Override
    public final Object map(
            Object from,
            ApiRequestHelper.JsonRecord local,
            ApiRequestHelper.JsonRecord remote) {
        // The returned object is the same instance passed in as from, so whatever applyDeviceConfig
        // changes is visible through both references.
        DeviceBaseConfig value = (DeviceBaseConfig) from;
        NetworkSyncManager.applyDeviceConfig(owner, value, local, remote);
        return value;
    }
}

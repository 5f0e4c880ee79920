/*
 * Stateless singleton item mapper that applies a JSON patch, together with the current record, to
 * a ContentTrans through NetworkSyncManager.applyGroup and returns that same object.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.network.NetworkConfig.ContentTrans;

/**
 * An operations that applies patch to configurations.
 */
public final class ConfigPatchApplier implements NetworkSyncManager.ItemMapper {

    /**
     * Instance
     */
    public static final ConfigPatchApplier INSTANCE = new ConfigPatchApplier();

    private ConfigPatchApplier() {}

    @Override
    public final Object map(
            Object value,
            ApiRequestHelper.JsonRecord patch,
            ApiRequestHelper.JsonRecord current) {
        // The value must be a ContentTrans, or the cast throws ClassCastException; the instance
        // passed in is the one returned.
        ContentTrans config = (ContentTrans) value;
        NetworkSyncManager.applyGroup(config, patch, current);
        return config;
    }
}

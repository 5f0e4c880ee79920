/*
 * A stateless singleton ItemMapper that casts the item to NetworkConfig.TagKey, passes it and the
 * before and after records to NetworkSyncManager.applyTimerItem, and returns the same object. An
 * item that is not a TagKey throws ClassCastException.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;

public final class ConfigMergeCallback implements NetworkSyncManager.ItemMapper {
    public static final ConfigMergeCallback INSTANCE = new ConfigMergeCallback();

    private ConfigMergeCallback() {}

    @Override
    public final Object map(Object o, ApiRequestHelper.JsonRecord before, ApiRequestHelper.JsonRecord after) {
        NetworkConfig.TagKey t = (NetworkConfig.TagKey) o;
        NetworkSyncManager.applyTimerItem(t, before, after);
        return t;
    }
}

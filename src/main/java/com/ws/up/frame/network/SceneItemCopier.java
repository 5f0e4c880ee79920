/*
 * Stateless singleton ItemMapper. It casts the target to NetworkLinkConfig and lets
 * NetworkSyncManager.applySceneItem fill it from the two JSON records.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;

/**
 * 将同步数据写入 {@link NetworkConfig.NetworkLinkConfig}, 返回同一对象.
 */
public final class SceneItemCopier implements NetworkSyncManager.ItemMapper {
    public static final SceneItemCopier INSTANCE =  new SceneItemCopier();

    private SceneItemCopier() {
    }

    @Override
    public final Object map(final Object item, final ApiRequestHelper.JsonRecord record, final ApiRequestHelper.JsonRecord parent) {
        // A target of any other type throws ClassCastException.
        NetworkConfig.NetworkLinkConfig link = (NetworkConfig.NetworkLinkConfig) item;
        NetworkSyncManager.applySceneItem(link, record, parent);
        return link;
    }
}

/*
 * Stateless singleton ItemMapper. It casts the target to NetworkTripleConfig and lets
 * NetworkSyncManager.applyTagItem fill it from the two JSON records.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;

/**
 * 将同步数据写入 {@link NetworkConfig.NetworkTripleConfig}, 返回同一对象.
 */
public final class TagItemCopier implements NetworkSyncManager.ItemMapper {
    public static final TagItemCopier INSTANCE =  new TagItemCopier();

    private TagItemCopier() {
    }

    @Override
    public final Object map(final Object item, final ApiRequestHelper.JsonRecord record, final ApiRequestHelper.JsonRecord parent) {
        // A target of any other type throws ClassCastException.
        NetworkConfig.NetworkTripleConfig node = (NetworkConfig.NetworkTripleConfig) item;
        NetworkSyncManager.applyTagItem(node, record, parent);
        return node;
    }
}

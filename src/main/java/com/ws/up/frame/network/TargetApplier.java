/*
 * Stateless singleton ItemMapper that passes a NetworkAddressConfig and both JsonRecords to
 * NetworkSyncManager.applyTag. It returns the same object it received.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;

public final class TargetApplier implements NetworkSyncManager.ItemMapper
{
    public static final TargetApplier INSTANCE = new TargetApplier();

    private TargetApplier()
    {
    }

    @Override
    public final Object map(Object item, ApiRequestHelper.JsonRecord record,
                            ApiRequestHelper.JsonRecord otherRecord)
    {
        NetworkSyncManager.applyTag((NetworkConfig.NetworkAddressConfig) item, record, otherRecord);
        return item;
    }
}

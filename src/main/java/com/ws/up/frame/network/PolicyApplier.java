/*
 * Stateless singleton ItemMapper that passes a ColorRecord and both JsonRecords to
 * NetworkSyncManager.applyGroupItem. It returns the same object it received, so nothing is
 * replaced.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;

public final class PolicyApplier implements NetworkSyncManager.ItemMapper
{
    public static final PolicyApplier INSTANCE = new PolicyApplier();

    private PolicyApplier()
    {
    }

    @Override
    public final Object map(Object item, ApiRequestHelper.JsonRecord record,
                            ApiRequestHelper.JsonRecord otherRecord)
    {
        NetworkSyncManager.applyGroupItem((NetworkConfig.ColorRecord) item, record, otherRecord);
        return item;
    }
}

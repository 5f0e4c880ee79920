/*
 * ItemMapper bound to one GlobalNetwork and one list. Each map call passes them, the UserRole item
 * and both records to NetworkSyncManager.applyMember, then returns the item itself.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;

import java.util.List;

public final class ListPermissionApplier implements NetworkSyncManager.ItemMapper
{
    private final GlobalNetwork network;
    /**
     * Raw List held by reference; the same list object is passed on every map call.
     */
    private final List list;

    public ListPermissionApplier(GlobalNetwork network, List list)
    {
        this.network = network;
        this.list = list;
    }

    @Override
    public final Object map(Object item, ApiRequestHelper.JsonRecord record,
                            ApiRequestHelper.JsonRecord otherRecord)
    {
        NetworkSyncManager.applyMember(this.network, this.list, (NetworkConfig.DeviceRootConfig.UserRole) item, record, otherRecord);
        return item;
    }
}

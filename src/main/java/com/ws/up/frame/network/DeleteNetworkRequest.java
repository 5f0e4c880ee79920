/*
 * Deletes a network with a request of method code 3 on network/networks/<id> and no params. The
 * response is handed to the base class handling.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.UniId;
import com.ws.up.frame.ApiRequestHelper;
import com.ws.utils.HttpApiPool;

public class DeleteNetworkRequest extends NetSyncTrans
{
    public UniId networkId;

    public DeleteNetworkRequest(UniId networkId)
    {
        this.networkId = networkId;
        setRequestNoParams(new ApiRequestHelper.Request(3,
                "network/networks/" + this.networkId));
    }

    @Override
    public void setResponse(HttpApiPool.ApiResponse response)
    {
        super.setResponse(response);
        boolean hasRecord = response != null;
        if (hasRecord)
        {
            int code = response.code;
        }
    }
}

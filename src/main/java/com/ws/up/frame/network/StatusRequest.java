/*
 * Builds a parameterless request for the status of one network, with the network id forming the
 * path. Response handling is left to NetSyncTrans, and the name argument is not used.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.UniId;
import com.ws.utils.ErrorCodes;
import com.ws.utils.HttpApiPool;

public class StatusRequest extends NetSyncTrans {
    public StatusRequest(UniId networkId, String networkName) {
        super();
        setRequestNoParams(new ApiRequestHelper.Request(
                0,
                "network/networks/" + networkId + "/status"
        ));
    }

    @Override
    public void setResponse(HttpApiPool.ApiResponse response) {
        super.setResponse(response);
        if (response == null || response.code != ErrorCodes.CommonCodes.ok) return;
    }
}

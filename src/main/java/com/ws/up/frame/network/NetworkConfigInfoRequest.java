/*
 * Queues a single request for a network's configInfo path. The network id is joined into the path
 * through its string form, and response handling is left to NetSyncTrans.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.UniId;
import com.ws.utils.ErrorCodes;
import com.ws.utils.HttpApiPool;

public class NetworkConfigInfoRequest extends NetSyncTrans {

    public NetworkConfigInfoRequest(UniId networkId, String sessionId) {
        ApiRequestHelper.Request configInfoReq = new ApiRequestHelper.Request(0, "network/networks/" + networkId + "/configInfo");
        setRequest(configInfoReq);
    }

    @Override
    public void setResponse(HttpApiPool.ApiResponse r) {
        super.setResponse(r);
        if (r != null && r.code == ErrorCodes.CommonCodes.ok) {
        }
    }

}

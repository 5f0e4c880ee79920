/*
 * Answers a pending share request for a network, using the shortId argument as the request id in
 * the path. bodyValue builds the body from an optional RoleGrant.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.UniId;
import com.ws.utils.ErrorCodes;
import com.ws.utils.HttpApiPool;

/**
 * share/networks/{netId}/requests/{requestId}
 * {
 *     "applied":true,
 *     "permit":{
 *         "role":"",
 *         "expires":0,
 *         "times":-1,
 *         "permissions":{...}
 *     }
 * }
 * 未授权时只发送 {"applied":false}
 */
public class RespondShareRequest extends NetSyncTrans {
    public RoleGrant grant;

    public RespondShareRequest(UniId networkId, UniId shortId, RoleGrant target) {
        grant = target;
        setRequest(new ApiRequestHelper.Request(3, "share/networks/" + networkId + "/requests/" + shortId));
    }

    @Override
    public String getParams() {
        ApiRequestHelper.JsonBuilder  params = new ApiRequestHelper.JsonBuilder ();
        String key = "applied";
        // One key and value pair is reused. With a grant, the first put writes applied as true and
        // the last put writes permit. Without a grant, only the last put runs and writes applied
        // as false.
        Object value = false;
        if (grant != null) {
            value = true;
            params.put(key, value);
            key = "permit";
            value = grant.toJson();
        }
        params.put(key, value);
        return params.toString();
    }

    @Override
    public void setResponse(HttpApiPool.ApiResponse rsp) {
        super.setResponse(rsp);

        if (rsp != null) {
            int code = rsp.code;
            int CODE_OK = ErrorCodes.CommonCodes.ok;
        }
    }
}

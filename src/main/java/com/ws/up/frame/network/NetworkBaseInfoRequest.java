/*
 * Queues a single request for a network's baseInfo path and provides parseNetworkInfo. That helper
 * turns one network JSON object into a DeviceRecord and is also used by UserNetworksRequest for
 * each listed network.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.UniId;
import com.ws.utils.ErrorCodes;
import com.ws.utils.HttpApiPool;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkBaseInfoRequest extends NetSyncTrans {

    public NetworkBaseInfoRequest(UniId networkId, String sessionId) {
        ApiRequestHelper.Request baseInfoReq = new ApiRequestHelper.Request(0, "network/networks/" + networkId.toString() + "/baseInfo");
        setRequest(baseInfoReq);
    }

    /**
     * ownerID, name, userGroupID and networkID are required, and a missing key throws
     * JSONException. If createUtc is absent, the record keeps the value its constructor set.
     * anonymousAccess defaults to false, and the string fields default to empty.
     */
    static NetworkConfig.DeviceRecord parseNetworkInfo(JSONObject obj) throws JSONException {
        UniId ownerId = new UniId(obj.getString("ownerID"));
        NetworkConfig.DeviceRecord info = new NetworkConfig.DeviceRecord(ownerId);
        info.name = obj.getString("name");
        info.createUtc = obj.optLong("createUtc", info.createUtc);
        info.usingGroup = new UniId(obj.getString("userGroupID"));
        info.setNetworkId(new UniId(obj.getString("networkID")));
        info.anonymousAccess = obj.optBoolean("anonymousAccess", false);
        info.anonymousPsw = obj.optString("anonymousPsw", "");
        info.anonymousAction = obj.optString("anonymousAction", "");
        info.labels = obj.optString("labels", "");
        return info;
    }

    @Override
    public void setResponse(HttpApiPool.ApiResponse r) {
        super.setResponse(r);
        if (r != null && r.code == ErrorCodes.CommonCodes.ok) {
        }
    }
}

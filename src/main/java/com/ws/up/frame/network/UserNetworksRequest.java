/*
 * Requests the current user's network list. On an ok response, each entry of the "networks" array
 * is parsed into networks through NetworkBaseInfoRequest.parseNetworkInfo.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.utils.ErrorCodes;
import com.ws.utils.HttpApiPool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取当前用户的网络列表.
 */
public class UserNetworksRequest extends NetSyncTrans {

    public UserNetworksRequest() {
        ApiRequestHelper.Request getUserNetwork = new ApiRequestHelper.Request(0, "network/users/" + this.getUserId() + "/networks/");
        setRequest(getUserNetwork);
    }
    /**
     * Filled only by setResponse. An entry that fails to parse is logged and added as null, so the
     * list keeps the array's length and order, and readers must skip nulls.
     */
    public List<NetworkConfig.DeviceRecord> networks = new ArrayList<>();

    @Override
    public void setResponse(HttpApiPool.ApiResponse r) {
        super.setResponse(r);
        if (r != null && r.code == ErrorCodes.CommonCodes.ok) {
            try {
                JSONObject obj = r.getJson();
                // A response without "networks" leaves the list empty. A JSONException outside the
                // per-entry parse stops filling but keeps the entries already added.
                if (obj != null && obj.has("networks")) {
                    JSONArray netArr = obj.getJSONArray("networks");
                    for (int i = 0; i < netArr.length(); i++) {
                        NetworkConfig.DeviceRecord space = null;
                        try {
                            space = NetworkBaseInfoRequest.parseNetworkInfo(netArr.getJSONObject(i));
                        }catch (Throwable e){
                            e.printStackTrace();
                        }
                        networks.add(space);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}

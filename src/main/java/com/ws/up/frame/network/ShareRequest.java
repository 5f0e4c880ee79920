/*
 * Requests network/shares/{shareId}. When a response arrives, it keeps the userRoleInfo text from
 * the body, takes a network ID from it and schedules a refresh of the network manager.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.utils.ErrorCodes;
import com.ws.utils.HttpApiPool;
import com.ws.utils.TaskPool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The network sharing characteristics of the request.
 */
public class ShareRequest extends NetSyncTrans {

    public UniId shareId = null;

    public String userRoleInfo;

    public UniId networkId;

    @Override
    public void setResponse(HttpApiPool.ApiResponse r) {
        super.setResponse(r);
        if (r != null && r.code == ErrorCodes.CommonCodes.ok) {

        }

        // userRoleInfo is replaced only when a body exists. When the body lacks that key, the
        // fallback {} parses to an empty object, so networkId stays as it was.
        JSONObject body = null;
        try {
            body = (r != null && r.getBody() != null) ? new JSONObject(r.getBody()) : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (body != null) {
            userRoleInfo = body.optString("userRoleInfo", "{}");
        }

        try {
            JSONObject jsonObject = new JSONObject(userRoleInfo != null ? userRoleInfo : "{}");

            // Both key spellings are checked; if the record holds both, networkId is read last and
            // its value is kept.
            if (jsonObject.has("networkID")) {
                networkId = new UniId(jsonObject.getString("networkID"));
            }
            if (jsonObject.has("networkId")) {
                networkId = new UniId(jsonObject.getString("networkId"));
            }

        } catch (JSONException e) {
            // A parse failure is printed and otherwise ignored, and the refresh below is still
            // scheduled.
            e.printStackTrace();
        }
        if (networkId != null) {
            networkId.isNonZero();
        }
        // Runs on the serial task pool after a 1000 ms delay, whatever the response code, and
        // calls refresh(true) on the network manager.
        TaskPool.getSerialPool().postDelayed(
                () -> {
                    CoreData.getInstance().networkManager.refresh(true);
                    }, 1000L);
    }

    /**
     * Creates a share of requests.
     * @param netId network ID
     * @param shareId share ID
     */
    public ShareRequest(UniId netId, UniId shareId) {

        this.shareId = shareId;

        // The path embeds the string form of shareId; the numeric first argument to Request is
        // passed as given.
        setRequest( new ApiRequestHelper.Request(3, "network/shares/" + this.shareId));

    }
}

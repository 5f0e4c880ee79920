/*
 * Asks the backend with one asynchronous GET whether a network is reachable. The access token is
 * wrapped in a JSON string under "body" in the object that goes with the request, and the HTTP
 * status code plus a reachability flag are passed to the callback.
 */
package com.ws.up.frame.network;

import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.utils.Pair2;
import com.ws.utils.ValueCallback;
import com.ws.utils.http.HttpManager;
import com.ws.utils.http.HttpMethod;
import com.ws.utils.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ReachableFetcher {
    private final UniId networkId;

    public ReachableFetcher(UniId networkId) {
        this.networkId = networkId;
    }

    /**
     * Returns at once, and the callback runs from the HttpManager response handler. A null
     * callback means the result is discarded.
     */
    public void fetchReachable(ValueCallback<Pair2<Integer, Boolean>> callback) {
        String apiUrl = SysConfig.apiUrl + "/processor/networks/" + networkId + "/reachable";
        JSONObject headers = new JSONObject();
        try {
            headers.put("body", "{\"accessToken\":\"" + CoreData.getInstance().account.getAccessToken() + "\"}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpRequest request = new HttpRequest(HttpMethod.GET, apiUrl, HttpRequest.defaultHeaders(), headers);
        HttpManager.getInstance().send(request, response -> {
            if (response.isSuccess()) {
                int rspCode = response.body.optInt("rspCode", -1);
                boolean reachable = response.body.optBoolean("reachable", false);
                // Reachable is reported only when rspCode is 0 and "reachable" is true. A missing
                // key counts as false, and a failed call always reports false along with its
                // status code.
                if (callback != null) callback.onValue(new Pair2<>(response.statusCode, rspCode == 0 && reachable));
            } else {
                if (callback != null) callback.onValue(new Pair2<>(response.statusCode, false));
            }
        });
    }
}

/*
 * Requests the transactions of a network between from and to and turns each returned entry into a
 * NetworkConfig.MethodItem in the public transactions list. getParams sends the range, and
 * setResponse fills the list only on an ok response. If the backend sets reqFullUpdate, a full
 * sync of the network is queued on the serial task pool and no entries are parsed.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.utils.ErrorCodes;
import com.ws.utils.HttpApiPool;
import com.ws.utils.TaskPool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionsRequest extends NetSyncTrans {
    /**
     * Starts empty and is filled only by setResponse, so it stays empty on failure or when a full
     * update is requested.
     */
    public List<NetworkConfig.MethodItem> transactions = new ArrayList<>();

    public long from;
    public long to;

    public TransactionsRequest(GlobalNetwork network, long from, long to) {
        super(network);
        this.from = from;
        this.to = to;
        setRequestNoParams(new ApiRequestHelper.Request(
                0,
                "network/networks/" + network.getLocalId() + "/transactions"
        ));
    }

    /**
     * A missing "transactions" array makes getJSONArray throw, which is logged before returning.
     * An empty array returns at once. A bad element is skipped on its own, so one bad element does
     * not lose the rest.
     */
    static void parseTransactions(JSONObject respRoot, List<NetworkConfig.MethodItem> transactions, GlobalNetwork network) {
        //parse respRoot, and fill transactions
        UniId networkId = network.getLocalId();
        JSONArray transList;
        try {
            transList = respRoot.getJSONArray("transactions");
            if (transList == null || transList.length() == 0) return;
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        for (int i = 0, size = transList.length(); i < size; i++) {
            try {
                JSONObject trans = transList.getJSONObject(i);
                transactions.add(new NetworkConfig.MethodItem(
                        network.getManagerId(), network.getOwnerId(), networkId, trans));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getParams() {
        // The body is a "range" object holding from and to.
        ApiRequestHelper.JsonBuilder j = new ApiRequestHelper.JsonBuilder("range");
        j.put("from", Long.valueOf(from));
        j.put("to", Long.valueOf(to));
        return j.toString();
    }

    @Override
    public void setResponse(HttpApiPool.ApiResponse response) {
        super.setResponse(response);
        if (response == null || response.code != ErrorCodes.CommonCodes.ok) return;
        final UniId networkId = network.getLocalId();
        if (response.code != ErrorCodes.CommonCodes.ok) {
            return;
        }

        JSONObject json;
        try {
            json = new JSONObject(response.getBody());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // When this is true, the whole network is resynced on the serial pool instead, and the
        // method returns before parsing.
        boolean needReqFull = json.optBoolean("reqFullUpdate", false);
        if (needReqFull) {
            TaskPool.getSerialPool().execute(() -> {
                CoreData.getInstance().networkManager.syncNetwork(networkId,
                        network.getNetworkName(), true);
            });
            return;
        }
        parseTransactions(json, transactions, network);
    }
}

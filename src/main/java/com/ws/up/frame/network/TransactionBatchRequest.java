/*
 * Collects NetworkRequest objects and sends them as one batch to the network's transactions path.
 * addRequest queues requests in order. withParams serializes each one with toJson, joins them with
 * commas inside square brackets and wraps that text in a ValueHolder, putting it next to the app's
 * package name.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.utils.ErrorCodes;
import com.ws.utils.HttpApiPool;
import com.ws.utils.LocaleHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The request of the create transaction batch
 */
public class TransactionBatchRequest extends NetSyncTrans {

    private List<NetworkRequest> transactions = new ArrayList<>();

    @Override
    public ApiRequestHelper.JsonBuilder withParams(ApiRequestHelper.JsonBuilder json) {
        // firstItem keeps a comma from going before the first element: requests A and B give
        // [A,B], and an empty list gives [].
        boolean firstItem = true;
        StringBuilder sub =new StringBuilder();
        for (NetworkRequest t: transactions){
            if (!firstItem){
                sub.append(",");
            }
            firstItem = false;
            sub.append(t.toJson());
        }
        json.put("packageId", LocaleHelper.getPackageName());
        json.put("transactions", new ApiRequestHelper.ValueHolder("[" + sub.toString() + "]"));
        return json;
    }

    /**
     * Creates a transaction batch request.
     * @param net network
     */
    public TransactionBatchRequest(GlobalNetwork net) {
        super(net);
        setRequest( new ApiRequestHelper.Request(2, "network/networks/" + network.getLocalId() + "/transactions"));
    }

    /**
     * Null requests are dropped, so every element withParams later serializes is non-null, and the
     * order of the calls is the order in the batch array.
     */
    public void addRequest(NetworkRequest t) {
        if (t != null) {
            transactions.add(t);
        }
    }


    @Override
    public void setResponse(HttpApiPool.ApiResponse r) {
        super.setResponse(r);
        if (r != null && r.code == ErrorCodes.CommonCodes.ok) {
        }
    }
}

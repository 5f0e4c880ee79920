/*
 * Sends a DELETE to onlineTriggers/ followed by the given id, with no added parameters. It also
 * extends describe with that id.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;

public class OnlineTriggerDeleteRequest extends NetworkRequest {

    /**
     * The constructor's timerId is stored here and used as the path key, the same createUtc key
     * that create and update paths use.
     */
    public long createUtc;

    public OnlineTriggerDeleteRequest(GlobalNetwork network, long timerId) {
        super(network);

        this.createUtc = timerId;
        setRequest("DELETE", "onlineTriggers/" + createUtc);
    }

    @Override
    public ApiRequestHelper.JsonBuilder appendParams(ApiRequestHelper.JsonBuilder params) {
        return params;
    }

    @Override
    public String describe() {
        return super.describe() + ", createUtc: " + createUtc;
    }
}

/*
 * Sends a DELETE on groups/{groupId} with no body fields; describe adds the group id to the base
 * description.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.UniId;

public class DeleteGroupRequest extends NetworkRequest {
    public UniId groupId;

    public DeleteGroupRequest(GlobalNetwork network, UniId groupId) {
        super(network);
        this.groupId = groupId;
        // A null groupId turns into the text null in the path.
        setRequest("DELETE", "groups/" + this.groupId);
    }

    @Override
    public ApiRequestHelper.JsonBuilder  appendParams( ApiRequestHelper.JsonBuilder  params) {
        return params;
    }

    @Override
    public String describe() {
        return super.describe() + ", groupId: " + groupId;
    }
}

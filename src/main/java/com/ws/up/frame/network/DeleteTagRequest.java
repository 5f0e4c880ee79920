/*
 * Sends a DELETE on tags/{tagId} with no body fields; appendParams returns params untouched.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.UniId;

public class DeleteTagRequest extends NetworkRequest {
    public UniId tagId;

    public DeleteTagRequest(GlobalNetwork network, UniId tagId) {
        super(network);
        this.tagId = tagId;
        // A null tagId is concatenated as the text null rather than throwing.
        setRequest("DELETE", "tags/" + this.tagId);
    }

    @Override
    public ApiRequestHelper.JsonBuilder  appendParams( ApiRequestHelper.JsonBuilder  params) {
        return params;
    }

    @Override
    public String describe() {
        return super.describe() + ", tagId: " + tagId;
    }
}

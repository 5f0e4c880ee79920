/*
 * Sends a DELETE that detaches one target from a tag via tags/{tagId}/targets/{targetId}, with no
 * body fields.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.UniId;

public class DeleteTagTargetRequest extends NetworkRequest {

    public UniId tagId;

    public UniId targetId;

    public DeleteTagTargetRequest(GlobalNetwork network, UniId tagId, UniId targetId) {
        super(network);
        this.tagId = tagId;
        this.targetId = targetId;
        // Both ids are only concatenated, so a null id becomes the text null in the path.
        setRequest("DELETE", "tags/" + this.tagId + "/targets/" + this.targetId);
    }

    @Override
    public ApiRequestHelper.JsonBuilder  appendParams( ApiRequestHelper.JsonBuilder  params) {
        return params;
    }

    @Override
    public String describe() {
        return super.describe() + ", tagId: " + tagId + ", targetId: " + targetId;
    }
}

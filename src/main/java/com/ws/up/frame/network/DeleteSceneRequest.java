/*
 * Deletes one scene with DELETE scenes/<sceneId> and an empty body. describe adds the scene id so
 * the record can be told apart in logs.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.UniId;

public class DeleteSceneRequest extends NetworkRequest {
    public UniId sceneId;
    public DeleteSceneRequest(GlobalNetwork network, UniId sceneId) {
        super(network);
        this.sceneId = sceneId;
        setRequest("DELETE", "scenes/" + this.sceneId);
    }
    @Override
    public ApiRequestHelper.JsonBuilder appendParams(ApiRequestHelper.JsonBuilder j) {
        return j;
    }
    @Override
    public String describe() {
        return super.describe() + ", sceneId: " + sceneId;
    }
}

/*
 * Sends a PUT (or POST) on tags/{tagId}/targets/{targetId} whose body is the tag-target link
 * written through its mapper; the link is either read from a JSON record or given ready-made.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper.JsonBuilder;
import com.ws.up.frame.ApiRequestHelper.JsonRecord;
import com.ws.up.frame.ApiRequestHelper.ParamsBuilder;
import com.ws.up.frame.UniId;

public class TagTargetRequest extends NetworkRequest {
    public NetworkConfig.NetworkTripleConfig tagTarget;

    public TagTargetRequest(GlobalNetwork net, UniId tagId, UniId targetId, boolean isPut, JsonRecord json) {
        super(net);
        tagTarget = new NetworkConfig.NetworkTripleConfig(net.getLocalId()).getKeyName().read(json);
        tagTarget.tagID = tagId;
        tagTarget.targetID = targetId;
        tagTarget.networkID = net.getLocalId();
        setRequest(isPut ? "PUT" : "POST", "tags/" + tagId + "/targets/" + targetId);
    }

    public TagTargetRequest(GlobalNetwork net, NetworkConfig.NetworkTripleConfig target, boolean isPut) {
        super(net);
        tagTarget = target;
        setRequest(isPut ? "PUT" : "POST", "tags/" + target.tagID + "/targets/" + target.targetID);
    }

    @Override
    public JsonBuilder appendParams(JsonBuilder json) {
        ParamsBuilder params = new ParamsBuilder();
        tagTarget.getKeyName().write(params);
        json.putAllFrom(params.toDefaultParams());
        return json;
    }

    @Override
    public String describe() {
        return super.describe() + ", tagTarget: " + tagTarget;
    }
}

/*
 * Creates or replaces one item of a scene. isPut selects PUT rather than POST, and the path is
 * scenes/<sceneID>/items/<itemID>. The item is either read from a record or given ready-made,
 * and appendParams serializes all of its fields as the body.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.UniId;

public class SceneItemRequest extends NetworkRequest {
    public NetworkConfig.NetworkLinkConfig item;

    public SceneItemRequest(GlobalNetwork network, UniId sceneId, long itemId, boolean isPut, ApiRequestHelper.JsonRecord record) {
        super(network);
        this.item = (NetworkConfig.NetworkLinkConfig) (new NetworkConfig.NetworkLinkConfig(
                network.getLocalId(), sceneId)).getKeyName().read(record);
        item.networkID = network.getLocalId().clone();
        item.itemID = itemId;
        item.sceneID = sceneId;
        setRequest(isPut ? "PUT" : "POST", "scenes/" + this.item.sceneID + "/items/" + this.item.itemID);
    }
    /**
     * Package-private. The given item is used as is, so its sceneID and itemID must be set for
     * the URI.
     */
    SceneItemRequest(GlobalNetwork network, NetworkConfig.NetworkLinkConfig item, boolean isPut) {
        super(network);
        this.item = item;
        setRequest(isPut ? "PUT" : "POST", "scenes/" + this.item.sceneID + "/items/" + this.item.itemID);
    }
    @Override
    protected ApiRequestHelper.JsonBuilder appendParams(ApiRequestHelper.JsonBuilder j) {
        ApiRequestHelper.ParamsBuilder p = new ApiRequestHelper.ParamsBuilder();
        item.getKeyName().write(p);
        j.putAllFrom(p.toDefaultParams());
        // A negative position is removed after serialization, so that field is left out of the
        // body.
        if (item.position < 0) j.remove("position");
        return j;
    }
    @Override
    public String describe() {
        return super.describe() + ", item: " + item;
    }
}

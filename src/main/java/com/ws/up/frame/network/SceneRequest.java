/*
 * Sends a whole scene with a PUT to scenes/<sceneID>. The scene is either rebuilt from a record or
 * given ready-made, and appendParams serializes all of its fields through a ParamsBuilder to form
 * the body.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.UniId;

public class SceneRequest extends NetworkRequest {
    public NetworkConfig.NetworkStatusConfig scene;

    /**
     * The record fills a fresh config. sceneID then comes from the argument, and networkID from a
     * clone of the network's local id.
     */
    public SceneRequest(GlobalNetwork network, UniId sceneId, ApiRequestHelper.JsonRecord record) {
        super(network);

        this.scene = (NetworkConfig.NetworkStatusConfig) (new NetworkConfig.NetworkStatusConfig(
                network.getLocalId())).getKeyName().read(record);
        scene.sceneID = sceneId;
        scene.networkID = network.getLocalId().clone();
        setRequest("PUT", "scenes/" + this.scene.sceneID);
    }

    /**
     * Uses the given scene as is, so its sceneID must already be set for the URI.
     */
    public SceneRequest(GlobalNetwork network, NetworkConfig.NetworkStatusConfig scene) {
        super(network);
        this.scene = scene;
        long now = System.currentTimeMillis();
        setRequest("PUT", "scenes/" + this.scene.sceneID);
    }

    @Override
    public ApiRequestHelper.JsonBuilder appendParams(ApiRequestHelper.JsonBuilder j) {
        ApiRequestHelper.ParamsBuilder p = new ApiRequestHelper.ParamsBuilder();
        scene.getKeyName().write(p);
        j.putAllFrom(p.toDefaultParams());
        if (scene.shortId < 0) j.remove("shortId");
        return j;
    }
    @Override
    public String describe() {
        return super.describe() + ", scene: " + scene;
    }
}

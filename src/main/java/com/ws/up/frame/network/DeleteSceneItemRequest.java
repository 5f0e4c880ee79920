/*
 * Builds a DELETE request for one task item inside a scene, addressed entirely by the request
 * path, with no body parameters.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper.JsonBuilder;
import com.ws.up.frame.UniId;

/**
 * 删除场景任务项网络请求
 */
public class DeleteSceneItemRequest extends NetworkRequest
{
    /**
     * 所属场景ID
     */
    public UniId sceneId;

    /**
     * 任务项ID
     */
    public long itemId = -1;

    /**
     * Nothing is added here, because the scene and the item are identified only by the path.
     */
    @Override
    public JsonBuilder appendParams(JsonBuilder json)
    {
        return json;
    }

    @Override
    public String describe()
    {
        return super.describe() + ", sceneId: " + sceneId + ", itemId: " + itemId;
    }

    /**
     * 实例化
     * @param net 所属网络
     * @param sceneId 所属场景ID
     * @param itemId 任务项ID
     */
    public DeleteSceneItemRequest(GlobalNetwork net, UniId sceneId, long itemId)
    {
        super(net);

        this.sceneId = sceneId;
        this.itemId = itemId;

        // The path is scenes/, then the string form of sceneId, then /items/, then itemId; with
        // itemId 7 it ends in /items/7.
        StringBuilder sb = new StringBuilder();
        sb.append("scenes/");
        sb.append(sceneId);
        sb.append("/items/");
        sb.append(itemId);

        setRequest("DELETE", sb.toString());
    }
}

/*
 * Update request whose body is a caller-supplied fields builder. It is created only through its
 * protected constructor with no network, so sceneId and fields are filled in afterwards by its
 * creator.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper.JsonBuilder;
import com.ws.up.frame.UniId;

/**
 * 更新场景网络请求
 */
public class SceneFieldsUpdateRequest extends NetworkRequest
{
    /**
     * 场景ID
     */
    public UniId sceneId;

    /**
     * 更新参数
     */
    public JsonBuilder fields;

    @Override
    public JsonBuilder appendParams(JsonBuilder json)
    {
        // Every entry of fields is copied into json, so its keys appear at the top level of the
        // body.
        json.putAllFrom(fields);

        return json;
    }

    @Override
    public String describe()
    {
        return super.describe() + ", sceneId: " + sceneId + ", fields: " + fields;
    }

    protected SceneFieldsUpdateRequest()
    {
        super(null);
    }
}

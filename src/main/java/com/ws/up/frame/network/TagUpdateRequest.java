/*
 * Builds a PUT request to tags/{tagId} whose body is a NetworkAddressConfig written through its
 * mapper. The tag is either parsed from a JSON record, with its tag and network IDs taken from the
 * arguments, or supplied ready-made.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper.JsonBuilder;
import com.ws.up.frame.ApiRequestHelper.JsonRecord;
import com.ws.up.frame.ApiRequestHelper.ParamsBuilder;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetworkConfig.NetworkAddressConfig;

/**
 * 标签更新网络请求
 */
public class TagUpdateRequest extends NetworkRequest
{
    /**
     * 标签配置
     */
    public NetworkAddressConfig tagConfig;

    @Override
    public JsonBuilder appendParams(JsonBuilder json)
    {
        ParamsBuilder params = new ParamsBuilder();
        // The mapper writes the config's fields into params, whose default params then become the
        // top-level JSON entries.
        tagConfig.getKeyName().write(params);

        json.putAllFrom(params.toDefaultParams());

        return json;
    }

    @Override
    public String describe()
    {
        return super.describe() + ", tag: " + tagConfig;
    }

    /**
     * 实例化
     * @param net 所属网络
     * @param tagId 标签ID
     * @param json 更新的参数
     */
    public TagUpdateRequest(GlobalNetwork net, UniId tagId, JsonRecord json)
    {
        super(net);

        // json is read into a new config bound to the network; the tagID and networkID set next
        // replace whatever the record held.
        tagConfig = (NetworkAddressConfig) new NetworkAddressConfig(net.getLocalId()).getKeyName().read(json);

        tagConfig.tagID = tagId;
        tagConfig.networkID = net.getLocalId();

        setRequest("PUT", "tags/" + tagConfig.tagID);
    }

    /**
     * 实例化
     * @param net 所属网络
     * @param tag 标签配置
     */
    public TagUpdateRequest(GlobalNetwork net, NetworkAddressConfig tag)
    {
        super(net);

        // tag is kept by reference, and appendParams reads it only when it runs.
        tagConfig = tag;

        System.currentTimeMillis();

        setRequest("PUT", "tags/" + tagConfig.tagID);
    }
}

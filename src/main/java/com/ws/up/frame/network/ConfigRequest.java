/*
 * Base for requests that carry a CreateRunItem; subclasses set the method and path. appendParams
 * turns the item into a record, writes it through a ParamsBuilder and merges the resulting default
 * params into the request JSON.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;

abstract class ConfigRequest extends NetworkRequest
{
    public final NetworkConfig.CreateRunItem config;

    ConfigRequest(GlobalNetwork network, NetworkConfig.CreateRunItem config)
    {
        super(network);
        this.config = config;
    }

    @Override
    protected ApiRequestHelper.JsonBuilder appendParams(ApiRequestHelper.JsonBuilder json)
    {
        ApiRequestHelper.ParamsBuilder paramsBuilder = new ApiRequestHelper.ParamsBuilder();
        config.getKeyName().write(paramsBuilder);
        json.putAllFrom(paramsBuilder.toDefaultParams());
        return json;
    }
}

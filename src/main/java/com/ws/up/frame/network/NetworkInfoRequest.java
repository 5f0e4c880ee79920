/*
 * Sends a network's base information to the network/networks/{localId}/baseInfo path. The
 * constructor stores a ColumnBuilder of keys and arguments. withParams copies them into a JSON
 * object named networkInfo, pairing each key with the argument at the same index.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.utils.HttpApiPool;
import com.ws.utils.OrmManager;

import java.util.List;

/**
 * A network information request.
 */
public class NetworkInfoRequest extends NetSyncTrans {

    /**
     * New network information
     */
    public OrmManager.EntityMapper.ColumnBuilder statusInfo = null;

    @Override
    public ApiRequestHelper.JsonBuilder withParams(ApiRequestHelper.JsonBuilder json) {
        json.setName("networkInfo");
        String []keys = statusInfo.getKeys();
        List<Object> args = statusInfo.getArgs();
        // Keys and arguments are matched by index: keys name and type with arguments a and 1 give
        // name=a and type=1. statusInfo must be non-null by this point, since getKeys is called on
        // it.
        for (int index = 0; index < keys.length; index++) {
            json.put(keys[index], args.get(index));
        }
        return json;
    }

    @Override
    public void setResponse(HttpApiPool.ApiResponse r) {
        super.setResponse(r);
        if (r != null) {
            int code = r.code;
        }
    }

    /**
     * Creates a request with network information.
     * @param net network
     * @param info network information
     */
    public NetworkInfoRequest(GlobalNetwork net, OrmManager.EntityMapper.ColumnBuilder info) {
        super(net);
        setRequest( new ApiRequestHelper.Request(4,"network/networks/" + net.getLocalId() + "/baseInfo"));
        statusInfo = info;
    }
}

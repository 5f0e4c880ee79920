/*
 * Sends a MODIFY request on devices/{devId}, carrying changed device fields and, optionally, a
 * prop map in the body.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.UniId;

import java.util.Map;

/**
 * @see NetworkConfig
 * 配置可同步更改的request对象
 * 修改设备属性
 */
public class ModifyDeviceRequest extends NetworkRequest {
    public UniId devId;
    public Map<String,Object> props;
    public ApiRequestHelper.JsonBuilder  fields;

    public ModifyDeviceRequest(GlobalNetwork network, UniId devId, ApiRequestHelper.JsonRecord json) {
        super(network);
        this.devId = devId;
        // When built from a JsonRecord, fields come from its map form and props stays null, so no
        // prop entry is sent.
        this.fields = json.toMap();
        setRequest("MODIFY", "devices/" + this.devId.toString());
    }

    public ModifyDeviceRequest(GlobalNetwork network, UniId devId, ApiRequestHelper.JsonBuilder  fields, Map<String,Object> props) {
        super(network);
        this.devId = devId;
        this.fields = fields;
        this.props = props;
        setRequest("MODIFY", "devices/" + this.devId.toString());
    }

    @Override
    public ApiRequestHelper.JsonBuilder  appendParams( ApiRequestHelper.JsonBuilder  params) {
        // Fields are copied only when non-null and non-empty; props goes under the single key
        // prop.
        if (fields != null && fields.size() > 0)
            params.putAllFrom(fields);
        if (props != null)
            params.put("prop", props);
        return params;
    }

    @Override
    public String describe() {
        // props is left out of the description.
        return super.describe() + ", devId: " + devId + ", fields: " + fields;
    }
}

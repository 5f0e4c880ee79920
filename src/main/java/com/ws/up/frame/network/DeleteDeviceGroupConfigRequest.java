/*
 * Builds the request path once in the constructor and adds no body fields; describe appends the
 * device id.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.UniId;

/**
 * 清除组配置
 * DELETE devices/{devId}/groupConfig
 */
public class DeleteDeviceGroupConfigRequest extends NetworkRequest {
    public UniId devId;

    public DeleteDeviceGroupConfigRequest(GlobalNetwork network, UniId devId) {
        super(network);
        this.devId = devId;
        // A null devId becomes the text null in the path instead of throwing.
        setRequest("DELETE", "devices/" + this.devId + "/groupConfig");
    }

    @Override
    public ApiRequestHelper.JsonBuilder  appendParams( ApiRequestHelper.JsonBuilder  params) {

        return params;
    }

    @Override
    public String describe() {
        return super.describe() + ", devId: " + devId;
    }
}

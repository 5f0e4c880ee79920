/*
 * Clears a device's timer configuration with a request whose body has no fields; describe adds the
 * device id.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.UniId;

/**
 * @see NetworkConfig
 * 配置可同步更改的request对象
 * 清除定时器配置
 * DELETE devices/{devId}/timerConfig
 */
public class DeleteDeviceTimerConfigRequest extends NetworkRequest {
    public UniId devId;

    public DeleteDeviceTimerConfigRequest(GlobalNetwork network, UniId devId) {
        super(network);
        this.devId = devId;
        // devId must be non-null here, because toString is called on it before concatenation.
        setRequest("DELETE", "devices/" + this.devId.toString() + "/timerConfig");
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

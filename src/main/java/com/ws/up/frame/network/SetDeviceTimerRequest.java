/*
 * Adds or edits one device timer, identified by device id and timer id in the path. It sends every
 * field the timer model writes, plus those of an optional attached DeviceSyncBase. The JSON
 * constructor loads the timer and its attached part; appendParams flattens both into one body.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.UniId;
import com.ws.utils.OrmManager;

/**
 * @see NetworkConfig
 * 配置可同步更改的request对象
 * 添加或编辑定时器
 * PUT/POST devices/{devId}/timers/{timerId}
 */
public class SetDeviceTimerRequest extends NetworkRequest {
    public NetworkConfig.TagKey timerConfig;

    public SetDeviceTimerRequest(GlobalNetwork network, UniId deviceId, int timerId, boolean shadow, ApiRequestHelper.JsonRecord json) {
        super(network);
        this.timerConfig = new NetworkConfig.TagKey(network.getLocalId());
        this.timerConfig = ((NetworkConfig.TagKey)this.timerConfig.getKeyName().read(json));
        // These are set after loading, so the arguments and the network's cloned local id override
        // the JSON.
        this.timerConfig.devId = deviceId;
        this.timerConfig.timerId = timerId;
        this.timerConfig.networkId = network.getLocalId().clone();

        NetworkConfig.DeviceSyncBase base;
        // The attached DeviceSyncBase is built, with the timer as parent, only when type is 0;
        // any other value leaves the handler null.
        if (this.timerConfig.type == 0)
            base = (NetworkConfig.DeviceSyncBase)new NetworkConfig.DeviceSyncBase(timerConfig).getKeyName().read(this.timerConfig, json);
        else
            base = null;

        this.timerConfig.setHandler(base);
        setRequest(shadow ? "PUT" : "POST", "devices/" + this.timerConfig.devId + "/timers/" + this.timerConfig.timerId);
    }

    public SetDeviceTimerRequest(GlobalNetwork network, NetworkConfig.TagKey timerConfig, boolean shadow) {
        super(network);
        this.timerConfig = timerConfig;
        setRequest(shadow ? "PUT" : "POST", "devices/" + this.timerConfig.devId + "/timers/" + this.timerConfig.timerId);
    }

    @Override
    public ApiRequestHelper.JsonBuilder  appendParams( ApiRequestHelper.JsonBuilder  params) {

        ApiRequestHelper.ParamsBuilder value = new ApiRequestHelper.ParamsBuilder();
        // The timer's fields are written first, then the handler's fields go into the same builder.
        this.timerConfig.getKeyName().write(value);

        OrmManager.Model keyValue3 = timerConfig.getHandler();
        if (keyValue3 != null)
            keyValue3.getKeyName().write(value);

        params.putAllFrom(value.toDefaultParams());
        // networkId and devIdId are removed after the merge, so these keys never reach the body.
        params.remove("networkId");
        params.remove("devIdId");
        return params;
    }

    @Override
    public String describe() {
        return super.describe() + ", timerItem: " + timerConfig;
    }
}

/*
 * Keeps a device's timer configuration in a DeviceItem and sends only its supportedCount; shadow
 * picks PUT, otherwise POST. The JSON constructor loads the item and then pins device, network and
 * count; the other constructor uses the caller's item.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.UniId;

/**
 * @see NetworkConfig
 * 配置可同步更改的request对象
 * PUT/POST devices/{devId}/timerConfig
 * 设置定时器配置
 * 参数	        类型	描述
 * supportedCount       int 	支持的定时器数量
 */
public class SetDeviceTimerConfigRequest extends NetworkRequest {
    public NetworkConfig.DeviceItem timerConfig;

    public SetDeviceTimerConfigRequest(GlobalNetwork network, UniId deviceId, boolean shadow, ApiRequestHelper.JsonRecord json) {
        super(network);

        this.timerConfig = ((NetworkConfig.DeviceItem)new NetworkConfig.DeviceItem(network.getLocalId()).getKeyName().read(json));
        // These overrides follow the load, so the argument and the network's cloned local id win
        // over the JSON; supportedCount becomes -1 when the key is missing.
        this.timerConfig.devId = deviceId;
        this.timerConfig.netId = network.getLocalId().clone();
        this.timerConfig.supportedCount = json.getValue("supportedCount", Integer.valueOf(-1)).intValue();
        int count = this.timerConfig.supportedCount;
        setRequest(shadow ? "PUT" : "POST", "devices/" + this.timerConfig.devId + "/timerConfig");
    }

    /**
     * The item is used as given, so its deviceId must already be set for the path.
     */
    public SetDeviceTimerConfigRequest(GlobalNetwork network, NetworkConfig.DeviceItem timerConfig, boolean shadow) {
        super(network);
        this.timerConfig = timerConfig;
        setRequest(shadow ? "PUT" : "POST", "devices/" + this.timerConfig.devId + "/timerConfig");
    }

    @Override
    public ApiRequestHelper.JsonBuilder  appendParams( ApiRequestHelper.JsonBuilder  params) {

        params.put("supportedCount", timerConfig.supportedCount);
        return params;
    }

    @Override
    public String describe() {
        return super.describe() + ", timerConfig: " + timerConfig;
    }
}

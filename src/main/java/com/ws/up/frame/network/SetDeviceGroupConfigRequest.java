/*
 * Sends a device's group configuration to devices/{devId}/groupConfig; the body holds only the
 * supportedGroups count. shadow chooses PUT, otherwise POST. One constructor derives the
 * configuration from JSON; the other takes a ready one.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.UniId;

/**
 * @see NetworkConfig
 * 配置可同步更改的request对象
 * 设置组配置
 * PUT/POST devices/{devId}/groupConfig
 */
public class SetDeviceGroupConfigRequest extends NetworkRequest {
    NetworkConfig.DeviceGroupConf groupConfig;

    public SetDeviceGroupConfigRequest(GlobalNetwork network, UniId deviceId, boolean shadow, ApiRequestHelper.JsonRecord json) {
        super(network);

        // The values loaded from JSON are then overridden: devId comes from the argument,
        // networkId from a clone of the network's local id, and supportedGroups is read again,
        // with -1 when the key is missing.
        this.groupConfig = ((NetworkConfig.DeviceGroupConf)new NetworkConfig.DeviceGroupConf(network.getLocalId()).getKeyName().read(json));
        this.groupConfig.devId = deviceId;
        this.groupConfig.networkId = network.getLocalId().clone();
        this.groupConfig.supportedGroups = json.getValue("supportedGroups", Integer.valueOf(-1)).intValue();
        setRequest(shadow ? "PUT" : "POST", "devices/" + this.groupConfig.devId + "/groupConfig");
    }

    public SetDeviceGroupConfigRequest(GlobalNetwork network, NetworkConfig.DeviceGroupConf groupConfig, boolean shadow) {
        super(network);
        this.groupConfig = groupConfig;
        setRequest(shadow ? "PUT" : "POST", "devices/" + this.groupConfig.devId + "/groupConfig");
    }

    @Override
    public ApiRequestHelper.JsonBuilder  appendParams( ApiRequestHelper.JsonBuilder  params) {
        params.put("supportedGroups", groupConfig.supportedGroups);
        return params;
    }

    @Override
    public String describe() {
        return super.describe() + ", groupConf: " + groupConfig;
    }
}

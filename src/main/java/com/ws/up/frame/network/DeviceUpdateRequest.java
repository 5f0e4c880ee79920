/*
 * Builds a PUT request to devices/{devId} carrying a device's configuration. One constructor
 * parses the configuration from a JSON record, sets shortId, the network and the device ID, and
 * attaches an extension config chosen by the device role. The other constructor takes an existing
 * DeviceBaseConfig as it is. appendParams writes the config, and its model if there is one,
 * through their mappers into one ParamsBuilder and copies the default params into the body.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper.JsonBuilder;
import com.ws.up.frame.ApiRequestHelper.JsonRecord;
import com.ws.up.frame.ApiRequestHelper.ParamsBuilder;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetworkConfig.DeviceBaseConfig;
import com.ws.up.frame.network.NetworkConfig.DeviceExtBase;
import com.ws.up.frame.network.NetworkConfig.DeviceGroupConfig;
import com.ws.up.frame.network.NetworkConfig.DeviceGroupIndex;
import com.ws.up.frame.network.NetworkConfig.DeviceGroupList;
import com.ws.utils.OrmManager.Model;
import com.ws.utils.OrmManager.ChildMapper;
import com.ws.utils.OrmManager.EntityMapper;

/**
 * 设备更新网络请求
 */
public class DeviceUpdateRequest extends NetworkRequest
{
    /**
     * 设备配置
     */
    public DeviceBaseConfig deviceConfig;

    @Override
    public JsonBuilder appendParams(JsonBuilder json)
    {
        ParamsBuilder params = new ParamsBuilder();
        // The device's fields are written first; the model's fields are written into the same
        // builder afterwards, only if getModel returns one.
        deviceConfig.getKeyName().write(params);

        Model deviceType = deviceConfig.getExt();

        if (null != deviceType)
        {
            deviceType.getKeyName().write(params);
        }

        json.putAllFrom(params.toDefaultParams());
        return json;
    }

    @Override
    public String describe()
    {
        return super.describe() + ", deviceConfig: " + deviceConfig;
    }

    /**
     * 实例化
     * @param net 所属网络
     * @param devId 设备ID
     * @param json 更新的参数
     */
    public DeviceUpdateRequest(GlobalNetwork net, UniId devId, JsonRecord json)
    {
        super(net);

        // A fresh DeviceBaseConfig bound to the network's local ID supplies the mapper that reads
        // json into a new config object.
        EntityMapper<DeviceBaseConfig> deviceMapper = new DeviceBaseConfig(net.getLocalId()).getKeyName();

        deviceConfig = (DeviceBaseConfig) deviceMapper.read(json);

        // shortID from json replaces the value the mapper read; when the key is absent, the
        // mapper's value is kept as the default.
        deviceConfig.shortId = json.getValue("shortID", Integer.valueOf(deviceConfig.shortId));
        // The network and device IDs come from the arguments, not from json, so they replace
        // whatever the record contained.
        deviceConfig.networkId = net.getLocalId();
        deviceConfig.devId = devId;

        setRequest("PUT", "devices/" + deviceConfig.devId);

        DeviceExtBase ext = null;

        // 按设备角色读取扩展配置
        switch (deviceConfig.role)
        {
            // Roles 0, 2 and 3 each read their extension from the same json using a different
            // config type's mapper. Any other role leaves ext null, and setExt is then called with
            // null.
            case 0:
            {
                ChildMapper modelMapper = new DeviceGroupConfig(deviceConfig).getKeyName();

                ext = (DeviceExtBase) modelMapper.read(deviceConfig, json);

                break;
            }

            case 2:
            {
                ChildMapper modelMapper = new DeviceGroupList(deviceConfig).getKeyName();

                ext = (DeviceExtBase) modelMapper.read(deviceConfig, json);

                break;
            }

            case 3:
            {
                ChildMapper modelMapper = new DeviceGroupIndex(deviceConfig).getKeyName();

                ext = (DeviceExtBase) modelMapper.read(deviceConfig, json);

                break;
            }
        }

        deviceConfig.setExt(ext);
    }

    /**
     * 实例化
     * @param net 所属网络
     * @param dev 设备配置
     */
    public DeviceUpdateRequest(GlobalNetwork net, DeviceBaseConfig dev)
    {
        super(net);

        deviceConfig = dev;

        // No parsing or extension handling happens here. appendParams reads dev when it runs, so
        // changes made to dev afterwards appear in the body.
        setRequest("PUT", "devices/" + deviceConfig.devId);
    }
}

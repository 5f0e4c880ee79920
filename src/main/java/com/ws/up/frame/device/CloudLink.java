/*
 * Cloud-side device type with a list of default host names and a factory that accepts only role 1.
 */
package com.ws.up.frame.device;

import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;

/**
 * 云设备
 */
public class CloudLink extends BaseDevice {

    public static final String[] DEFAULT_HOSTS = {"logical_server.example"};

    public CloudLink(NetworkConfig.DeviceBaseConfig option, GlobalNetwork network) {
        super(option, network);
    }

    /**
     * Returns null for a null option or any role other than 1.
     */
    public static BaseDevice createDevice(NetworkConfig.DeviceBaseConfig option, GlobalNetwork server) {
        BaseDevice ret = null;

        if (option != null) {
            switch (option.role) {
                case 1:
                    ret = new CloudLink(option, server);
                    break;
            }
        }
        return ret;
    }
}

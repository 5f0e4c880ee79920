/*
 * Direct-connection device type whose factory accepts only role 0.
 */
package com.ws.up.frame.device;

import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;

/**
 * 直连设备
 * */
public class DirectLink extends BaseDevice {

    public DirectLink(NetworkConfig.DeviceBaseConfig option, GlobalNetwork network) {
        super(option, network);
    }

    public static BaseDevice createDevice(NetworkConfig.DeviceBaseConfig option, GlobalNetwork server) {
        BaseDevice ret = null;
        if (option != null) {
            switch (option.role) {
                case 0:
                    // The server argument is dropped and null is passed as the network, so a
                    // device from this factory has no network of its own.
                    ret = new DirectLink(option, null);
                    break;
            }
        }
        return ret;
    }
}

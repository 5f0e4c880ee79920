/*
 * Relay device type whose factory builds the socket-based dispatch link for role 3.
 */
package com.ws.up.frame.device;

import com.ws.up.frame.dispatch.SocketLink;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;

/**
 * 中继器
 */
public class RelayLink extends BaseDevice {

    public RelayLink(NetworkConfig.DeviceBaseConfig option, GlobalNetwork network) {
        super(option, network);
    }

    /**
     * Role 3 yields a SocketLink, which compiles as a RelayLink return only because its
     * ActionSender base is a RelayLink subtype. Any other role, or a null option, gives null.
     */
    public static RelayLink createDevice(NetworkConfig.DeviceBaseConfig option, GlobalNetwork server) {
        RelayLink ret = null;
        if (option != null) {

            switch (option.role) {
                case 3:
                    ret = new SocketLink(option, server);
                    break;
            }
        }
        return ret;
    }
}

/*
 * Socket-based action sender that the relay factory hands out for role 3.
 */
package com.ws.up.frame.dispatch;

import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;

public class SocketLink extends ActionSender {

    public SocketLink(NetworkConfig.DeviceBaseConfig option, GlobalNetwork network) {
        super(option, network);
    }
}

/*
 * Sends a POST to onlineTimers/ followed by the timer's createUtc, with the body built by
 * ConfigRequest.
 */
package com.ws.up.frame.network;

public class OnlineTimerCreateRequest extends ConfigRequest {
    public OnlineTimerCreateRequest(GlobalNetwork network, NetworkConfig.CreateRunItem config) {
        super(network, config);

        setRequest("POST", "onlineTimers/" + config.createUtc);
    }
}

/*
 * Sends a PUT to onlineTimers/<createUtc> for one run item, with the item's record as parameters
 * built by ConfigRequest.
 */
package com.ws.up.frame.network;

public class UpdateOnlineTimerRequest extends ConfigRequest
{
    public UpdateOnlineTimerRequest(GlobalNetwork network,
                                    NetworkConfig.CreateRunItem config)
    {
        super(network, config);
        setRequest("PUT",
                "onlineTimers/" + config.createUtc);
    }
}

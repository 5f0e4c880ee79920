/*
 * Sends a POST to onlineTriggers/ plus the item's createUtc (its id), leaving everything else to
 * OnlineTriggerBaseRequest.
 */
package com.ws.up.frame.network;

public class OnlineTriggersRequest extends OnlineTriggerBaseRequest {
    public OnlineTriggersRequest(GlobalNetwork network, NetworkConfig.CreateItem item) {
        super(network, item);
        setRequest("POST", "onlineTriggers/" + item.createUtc);
    }
}

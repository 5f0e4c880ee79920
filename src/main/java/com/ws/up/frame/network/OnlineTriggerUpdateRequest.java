/*
 * Sends a PUT to onlineTriggers/ followed by the trigger's createUtc. The pruned body comes from
 * OnlineTriggerBaseRequest.
 */
package com.ws.up.frame.network;

public class OnlineTriggerUpdateRequest extends OnlineTriggerBaseRequest {
    public OnlineTriggerUpdateRequest(GlobalNetwork network, NetworkConfig.CreateItem tower) {
        super(network, tower);

        setRequest("PUT", "onlineTriggers/" + tower.createUtc);
    }


}

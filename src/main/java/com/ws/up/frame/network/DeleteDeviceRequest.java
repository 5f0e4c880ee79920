/*
 * Sends a DELETE on devices/{deviceId} with no body fields, the request that removes one device
 * from the network; applied remotely, it drops the device record if it is not newer.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.UniId;

public class DeleteDeviceRequest extends NetworkRequest {
    public UniId deviceId;

    public DeleteDeviceRequest(GlobalNetwork network, UniId deviceId) {
        super(network);
        this.deviceId = deviceId;
        setRequest("DELETE", "devices/" + this.deviceId);
    }

    @Override
    public ApiRequestHelper.JsonBuilder appendParams(ApiRequestHelper.JsonBuilder params) {
        return params;
    }

    @Override
    public String describe() {
        return super.describe() + ", deviceId: " + deviceId;
    }
}

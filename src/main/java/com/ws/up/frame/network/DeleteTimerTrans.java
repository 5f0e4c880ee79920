/*
 * Deletes one device timer with DELETE devices/<deviceId>/timers/<timerId>. appendParams returns
 * the builder unchanged, and describe appends both ids to the base description.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.UniId;
import com.ws.up.frame.ApiRequestHelper;

@SuppressWarnings("all")
public class DeleteTimerTrans extends NetworkRequest {
  public UniId deviceId;
  public int timerId;
  public DeleteTimerTrans(GlobalNetwork net, UniId deviceId, int timerId) {
    super(net);
    this.deviceId = deviceId;
    this.timerId = timerId;

    setRequest("DELETE", "devices/" + this.deviceId + "/timers/" + this.timerId);
  }

  @Override
  public ApiRequestHelper.JsonBuilder appendParams(ApiRequestHelper.JsonBuilder builder) {
    return builder;
  }

  @Override
  public String describe() {
    return super.describe() + ", devId: " + deviceId + ", timerId: " + timerId;
  }
}

/*
 * Deletes one group slot of a device with DELETE devices/<deviceId>/groupSlots/<groupIdx>.
 * appendParams adds no body fields, and describe appends the device id and the slot index.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.UniId;
import com.ws.up.frame.ApiRequestHelper;

@SuppressWarnings("all")
public class DeleteGroupSlotTrans extends NetworkRequest {
  public UniId groupId;
  public UniId deviceId;
  public int groupIndex;

  public DeleteGroupSlotTrans(GlobalNetwork net, UniId deviceId, int groupIdx) {
    super(net);
    this.deviceId = deviceId;
    this.groupIndex = groupIdx;

    setRequest("DELETE", "devices/" + this.deviceId + "/groupSlots/" + this.groupIndex);
  }

  @Override
  public ApiRequestHelper.JsonBuilder appendParams(ApiRequestHelper.JsonBuilder builder) {
    return builder;
  }

  @Override
  public String describe() {
    return super.describe() + ", devId: " + deviceId + ", groupIdx: " + groupIndex;
  }
}

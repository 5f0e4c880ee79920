/*
 * Deletes a LAN with DELETE lans/<lanId>; the body adds no fields, and describe appends the LAN
 * id. A null lanId yields the path lans/null.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.UniId;
import com.ws.up.frame.ApiRequestHelper;

@SuppressWarnings("all")
public class DeleteLanTrans extends NetworkRequest {
  public UniId lanId;
  public DeleteLanTrans(GlobalNetwork net, UniId lanId) {
    super(net);
    this.lanId = lanId;

    setRequest("DELETE", "lans/" + this.lanId);
  }

  @Override
  public ApiRequestHelper.JsonBuilder appendParams(ApiRequestHelper.JsonBuilder builder) {
    return builder;
  }

  @Override
  public String describe() {
    return super.describe() + ", lanId: " + lanId;
  }
}

/*
 * Deletes a user with DELETE users/<userId>; appendParams returns the builder unchanged, and
 * describe appends the user id. A null userId yields the path users/null.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.UniId;
import com.ws.up.frame.ApiRequestHelper;

@SuppressWarnings("all")
public class DeleteUserTrans extends NetworkRequest {
  public UniId userId;

  public DeleteUserTrans(GlobalNetwork net, UniId userId) {
    super(net);
    this.userId = userId;

    setRequest("DELETE", "users/" + this.userId);
  }

  @Override
  public ApiRequestHelper.JsonBuilder appendParams(ApiRequestHelper.JsonBuilder builder) {
    return builder;
  }

  @Override
  public String describe() {
    return super.describe() + ", userId: " + userId;
  }
}

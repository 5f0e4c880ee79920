/*
 * Request type for a single UserPermission whose body can never be built, because appendParams
 * always throws UnsupportedOperationException. Only subclasses or same-package code can construct
 * it, and they pass no network.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;

/**
 * Transaction class for permission value updating.
 *
 */
@SuppressWarnings("all")
public class PermissionValueTrans extends NetworkRequest {
  NetworkConfig.DeviceRootConfig.UserPermission permission;

  @Override
  public ApiRequestHelper.JsonBuilder appendParams(ApiRequestHelper.JsonBuilder builder) {
    throw new UnsupportedOperationException("Do not support permission values.");
  }

  @Override
  public String describe() {
    return super.describe() + ", permission: " + permission;
  }

  protected PermissionValueTrans() {
    super(null);
  }
}

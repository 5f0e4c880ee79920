/*
 * Sends a share operation for one SharedNetwork. The constructor picks the path: token shares use
 * network/shares/<shareId>, and all others use share/networks/<netId>/shares/<shareId>. getParams
 * writes the network id, the role, a nested shareConfig with type, start and end times, and, when
 * set, the target user and the permission set.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.utils.HttpApiPool;
import com.ws.utils.ErrorCodes;

/**
 * Transaction class for network share operations.
 *
 */
public class NetworkShareTrans extends NetSyncTrans {
  public NetworkSharing.SharedNetwork sharedNetwork = null;

  /**
   * Class constructor.
   *
   * @param sharedNetwork           Shared network info.
   */
  public NetworkShareTrans(final NetworkSharing.SharedNetwork sharedNetwork) {
    // A null share is rejected here because both the path choice and getParams dereference it.
    if (sharedNetwork == null)
      throw new IllegalArgumentException("SharedNetwork should not be null!");
    this.sharedNetwork = sharedNetwork;
    if (this.sharedNetwork.isTokenShare()) {
      this.setRequest(new Request(2, "network/shares/" + this.sharedNetwork.shareId));
    } else {
      this.setRequest(new Request(2,
          "share/networks/" + sharedNetwork.netId + "/shares/" + this.sharedNetwork.shareId));
    }
  }

  @Override
  public void setResponse(final HttpApiPool.ApiResponse respond) {
    super.setResponse(respond);
    if (respond != null) {
      if (respond.code == ErrorCodes.CommonCodes.ok) {
      }
    }
  }

  @Override
  public String getParams() {
    ApiRequestHelper.JsonBuilder builder = new ApiRequestHelper.JsonBuilder("userRoleInfo");
    builder.put("networkID", sharedNetwork.netId);
    if (sharedNetwork.toUserId != null)
      builder.put("toUserID", sharedNetwork.toUserId);
    builder.put("role", sharedNetwork.role);

    // Composite sharing config;
    ApiRequestHelper.JsonBuilder sharing = new ApiRequestHelper.JsonBuilder("shareConfig");
    // shareConfig is read without a null check, so it must be non-null before getParams is called.
    sharing.put("type", sharedNetwork.shareConfig.type);
    sharing.put("startUtc", sharedNetwork.shareConfig.startUtc);
    sharing.put("endUtc", sharedNetwork.shareConfig.endUtc);
    builder.putObject(sharing);
    // Network-wide permission set.
    if (sharedNetwork.permissions != null)
      builder.put("permissions", sharedNetwork.permissions.toJson());

    return builder.toString();
  }

}

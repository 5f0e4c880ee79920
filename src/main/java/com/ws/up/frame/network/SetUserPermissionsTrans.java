/*
 * Saves a user's role and permissions with PUT (when isSet) or POST to users/<userId>. The user
 * comes either from a JSON record, of which only the role is read, or from an existing UserRole.
 * appendParams does not take permissions from that object: it collects them from
 * NetworkConfigs.getUserPermissions for the user id and groups them by permission name.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.UniId;
import com.ws.up.frame.ApiRequestHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transaction class for set user permissions & role requests.
 *
 */
public class SetUserPermissionsTrans extends NetworkRequest {
  NetworkConfig.DeviceRootConfig.UserRole userConfig;

  /**
   * Class constructor, building the user from a JSON record.
   *
   * @param net           Device's network.
   * @param userId        Device user identifier.
   * @param isSet         Put/post request.
   * @param perms         User record.
   */
  public SetUserPermissionsTrans(GlobalNetwork net, UniId userId,
                                 boolean isSet, ApiRequestHelper.JsonRecord perms) {
    super(net);
    this.userConfig = new NetworkConfig.DeviceRootConfig.UserRole(net.getLocalId());
    this.userConfig.userId = userId;
    this.userConfig.networkId = net.getLocalId().clone();
    // Only role is taken from the record; when the record has no role, the new UserRole's own
    // default is kept. A non-string role value makes the cast throw.
    this.userConfig.role = (String) perms.getValue("role", (Object) this.userConfig.role);
    setRequest(isSet ? "PUT" : "POST", "users/" + this.userConfig.userId);
  }

  /**
   * Class constructor, for post/put request.
   *
   * @param net           Device's network.
   * @param user          Device user object.
   * @param isSet         Put/post request.
   */
  public SetUserPermissionsTrans(GlobalNetwork net, NetworkConfig.DeviceRootConfig.UserRole user, boolean isSet) {
    super(net);
    this.userConfig = user;
    setRequest(isSet ? "PUT" : "POST", "users/" + this.userConfig.userId);
  }

  @Override
  public ApiRequestHelper.JsonBuilder appendParams(ApiRequestHelper.JsonBuilder builder) {//set put and post request body
    builder.put("userId", this.userConfig.userId);
    builder.put("role", this.userConfig.role);
    JSONObject permissions = new JSONObject();
    // Entries are grouped by permission name into arrays of authId strings. For example, (p1, A),
    // (p1, B) and (p2, C) give {p1: [A, B], p2: [C]}.
    for(NetworkConfig.DeviceRootConfig.UserPermission up:network.getUserPermissions(userConfig.userId)){
      try {
        JSONArray authIds=permissions.optJSONArray(up.permission);
        if(authIds==null){
          authIds=new JSONArray();
          permissions.put(up.permission,authIds);
        }
        authIds.put(up.authId.toString());
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    builder.put("permissions", permissions);
    return builder;
  }

  @Override
  public String describe() {
    return super.describe() + ", user: " + userConfig;
  }
}

/*
 * Builds the request to join a shared network: the constructor fixes the share/networks/<netId>
 * path and seeds the permission table, setJoinerInfo fills the joiner fields, and getParams turns
 * everything into a JSON body. setJoinerInfo (or a direct joinerAccount assignment) must come
 * before getParams, which otherwise throws. The public optional fields packageId, inviterPackageId
 * and test are read only by getParams, so they can be set at any point before it.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.UniId;
import com.ws.utils.HttpApiPool;
import com.ws.utils.ErrorCodes;
import android.text.TextUtils;

/**
 * Transaction class for join network requests.
 *
 */
public class JoinNetworkTrans extends NetSyncTrans {
  /** Self permissions for inviter or target user. */
  public PermissionTable permissions = new PermissionTable();
  /** If this is a test update. */
  public boolean test = false;
  /** Inviter user router id. */
  public UniId inviterId;
  /** Joiner greetings. */
  public String greetings = "";
  /** Target user router id. */
  public UniId targetId;
  /** Network access type. */
  public String authType;
  /** Optional package identifier. */
  public String packageId;
  /** Optional inviter package identifier. */
  public String inviterPackageId;

  /**
   * Required by getParams; a null value there raises IllegalArgumentException.
   */
  public String joinerAccount; // The account of joined member.
  public String joinerName;    // The name of joined member.

  /**
   * Class constructor.
   *
   * @param netId         Network router id.
   * @param inviterId     Inviter router id, optional.
   * @param permission    Permission granted to the target user.
   * @param targetId      Target attendee router id, optional.
   * @param authType      Network access type.
   */
  public JoinNetworkTrans(final UniId netId, final UniId inviterId, final String permission,
                          final UniId targetId, final String authType) {
    this.inviterId = inviterId;
    this.authType = authType;
    // A permission entry for the target is recorded only when a target is given and
    // TextUtils.isEmpty reports the permission as non-empty; otherwise the table stays empty,
    // and getParams still sends it.
    if (targetId != null && !TextUtils.isEmpty(permission)) {
      permissions.addPermission("network.user.permission.op", targetId, permission);
    }
    this.targetId = targetId;
    // netId is joined into the path through its string form, so a null netId yields the literal
    // path share/networks/null.
    this.setRequest(new Request(0, "share/networks/" + netId));
  }

  @Override
  public void setResponse(final HttpApiPool.ApiResponse respond) {
    super.setResponse(respond);
    if (respond != null) {
      if (respond.code == ErrorCodes.CommonCodes.ok) {
      }
    }
  }

  /**
   * Setup joiner's information.
   *
   * @param name      Full name.
   * @param email     User login account.
   * @param greeting Greetings info.
   */
  public void setJoinerInfo(String name, String email, String greeting) {
    this.joinerAccount = email;
    this.joinerName = name;
    this.greetings = greeting;
  }

  @Override
  public String getParams() {
    // Each optional field is added only when set, and test only when true, so a false test flag is
    // never written to the body.
    ApiRequestHelper.JsonBuilder builder = new ApiRequestHelper.JsonBuilder();
    if (permissions != null)
      builder.put("permissions", permissions.toJson());
    if (inviterId != null)
      builder.put("inviterId", inviterId);
    if (authType != null)
      builder.put("authType", authType);
    if (targetId != null)
      builder.put("targetId", targetId);
    if (packageId != null)
      builder.put("packageId", packageId);
    if (test)
      builder.put("test", true);
    if (inviterPackageId != null)
      builder.put("inviterPackageId", inviterPackageId);

    // The check runs after the top-level fields are added, so a missing account aborts the whole
    // body instead of sending a joiner without one.
    if (joinerAccount == null)
      throw new IllegalArgumentException("Should set joinerAccount by SetJoinerInfo().");
    // The joiner fields go into a nested joiner object attached through putObject; greetings
    // starts as an empty string, so it is sent unless it was set to null.
    ApiRequestHelper.JsonBuilder joinerObj = new ApiRequestHelper.JsonBuilder("joiner");
    if (joinerName != null)
      joinerObj.put("name", joinerName);
    if (joinerAccount != null)
      joinerObj.put("account", joinerAccount);
    if (greetings != null)
      joinerObj.put("greetings", greetings);
    builder.putObject(joinerObj);
    return builder.toString();
  }

}

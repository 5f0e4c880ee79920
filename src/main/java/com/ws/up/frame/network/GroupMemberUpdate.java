/*
 * Builds a request that changes one member of a user group: its role, its nickname or both. The
 * group and member ids go into the request path. The constructor checks its inputs, picks the
 * request mode and sets the path; withParams later nests the chosen fields under a userInfo
 * object.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.UniId;
import com.ws.utils.ErrorCodes;
import com.ws.utils.HttpApiPool;

public class GroupMemberUpdate extends NetSyncTrans {
    public UniId netId;
    public UniId userGroupId;
    public UniId userId;
    public String role = null;
    public String nickName;

    public GroupMemberUpdate(UniId networkId, UniId groupId, UniId userId, String role, String nickName) {
        this.role = role;
        this.nickName = nickName;
        this.netId = networkId;
        this.userId = userId;
        this.userGroupId = groupId;

        // All three ids must be non-null; any single null throws before a request is set.
        if (this.netId == null
            || this.userId == null
            || this.userGroupId == null) {
            throw new IllegalArgumentException("Cannot change group member info because netId & userId & userGroupId should not all be null.");
        }

        // At least one of role or nickName must be given, otherwise there is nothing to send.
        if (this.role == null
            && this.nickName == null) {
            throw new IllegalArgumentException("Cannot change group member info because role & nickName should not all be null.");
        }

        // Quitting the network uses request mode 3, any other change uses mode 4
        setRequest(new ApiRequestHelper.Request("network.user.role.quit".equals(this.role) ? 3 : 4, "social/groups/" + this.userGroupId + "/members/" + this.userId));
    }

    @Override
    public ApiRequestHelper.JsonBuilder withParams(ApiRequestHelper.JsonBuilder params) {
        // Example: with role set and nickName null, the userInfo object holds only role; a null
        // field is never written.
        ApiRequestHelper.JsonBuilder userInfo = new ApiRequestHelper.JsonBuilder("userInfo");
        if (role != null)
            userInfo.put("role", role);
        if (nickName != null)
            userInfo.put("nickName", nickName);

        params.putObject(userInfo);
        return params;
    }

    @Override
    public void setResponse(HttpApiPool.ApiResponse rsp) {
        super.setResponse(rsp);

        if (rsp != null) {
            int code = rsp.code;
            int CODE_OK = ErrorCodes.CommonCodes.ok;
        }
    }
}

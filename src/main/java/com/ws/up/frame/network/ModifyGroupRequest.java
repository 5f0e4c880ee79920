/*
 * Sends a MODIFY on groups/{groupId} whose body is exactly the fields builder, taken from JSON or
 * assembled from name, icon and props.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.UniId;

import java.util.Map;

public class ModifyGroupRequest extends NetworkRequest {
    public UniId groupId;
    public ApiRequestHelper.JsonBuilder  fields;

    public ModifyGroupRequest(GlobalNetwork network, UniId groupId, ApiRequestHelper.JsonRecord json) {
        super(network);
        this.groupId = groupId;
        this.fields = json.toMap();
        setRequest("MODIFY", "groups/" + this.groupId.toString());
    }

    public ModifyGroupRequest(GlobalNetwork network, UniId gid, String name, Long dType, long version, Map<String,Object> props) {
        super(network);
        this.groupId = gid;

        ApiRequestHelper.JsonBuilder  json = new ApiRequestHelper.JsonBuilder ();
        // The name is always written with its version; props goes under prop and dType under
        // custIcon, each only when non-null.
        json.putWithExpiry("name", name, version);
        this.fields = json;
        if (props != null)
            fields.put("prop", props);
        if (dType != null)
            fields.put("custIcon", dType);
        setRequest("MODIFY", "groups/" + this.groupId.toString());
    }

    @Override
    public ApiRequestHelper.JsonBuilder  appendParams( ApiRequestHelper.JsonBuilder  params) {
        // fields itself is returned and the incoming params are dropped, so nothing added earlier
        // to params is sent.
        return fields;
    }

    @Override
    public String describe() {
        return super.describe() + ", groupId: " + groupId + ", fields: " + fields;
    }
}

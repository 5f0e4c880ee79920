/*
 * Sends a PUT on groups/{groupId} with a group's full information: id, short id, type, dType,
 * custIcon, a versioned name and optional props. One constructor derives the group from JSON; the
 * other takes a ready ContentTrans with its version and props.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.UniId;

import java.util.Map;

public class SetGroupInfoRequest extends NetworkRequest {
    public NetworkConfig.ContentTrans groupConfig;
    public long version;
    public Map<String,Object> props;

    public SetGroupInfoRequest(GlobalNetwork network, UniId groupId, ApiRequestHelper.JsonRecord json) {
        super(network);

        this.groupConfig = (NetworkConfig.ContentTrans)new NetworkConfig.ContentTrans(network.getLocalId()).getKeyName().read(json);
        // groupId and networkId are set after loading, so they override anything the JSON held;
        // the network's local id is cloned.
        this.groupConfig.groupId = groupId;
        this.groupConfig.networkID = network.getLocalId().clone();
        // version, name and shortId keep their current values when the JSON lacks the keys read
        // here; props stays null.
        this.version = json.getExpiry("name", this.version);
        this.groupConfig.name = (String)json.getValue("name", (Object) this.groupConfig.name);
        this.groupConfig.shortId = json.getValue("shortID", Integer.valueOf(this.groupConfig.shortId)).intValue();

        setRequest("PUT", "groups/" + this.groupConfig.groupId);
    }

    public SetGroupInfoRequest(GlobalNetwork network, NetworkConfig.ContentTrans groupConfig, long version, Map<String,Object> props) {
        super(network);
        this.groupConfig = groupConfig;
        this.version = version;
        this.props = props;
        setRequest("PUT", "groups/" + this.groupConfig.groupId);
    }

    @Override
    public ApiRequestHelper.JsonBuilder  appendParams( ApiRequestHelper.JsonBuilder  params) {
        params.put("groupID", groupConfig.groupId);

        params.put("shortID", groupConfig.shortId);
        params.put("type", groupConfig.type);
        params.put("dType", groupConfig.dType);
        params.put("custIcon", groupConfig.custIcon);
        // Unlike the other fields, the name is sent through putWithExpiry together with version.
        params.putWithExpiry("name", groupConfig.name, version);
        if (props != null)
            params.put("prop", props);

        return params;
    }

    @Override
    public String describe() {
        return super.describe() + ", groupConfig: " + groupConfig;
    }
}

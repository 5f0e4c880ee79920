/*
 * Creates a network on the server with a request of method code 2 on network/networks/<id>. The
 * constructor fixes the id and the path, and withParams writes a networkInfo object, with a
 * keyInfo array of Base64 keys when keys are given. After the base handling, onResponse builds
 * createdNetwork from the returned networkInfo when the code is ok; createdNetwork stays null when
 * the response is missing or not ok.
 */
package com.ws.up.frame.network;

import android.util.Base64;

import com.ws.up.frame.UniId;
import com.ws.up.frame.ApiRequestHelper;
import com.ws.utils.HttpApiPool;
import com.ws.utils.ErrorCodes;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateNetworkRequest extends NetSyncTrans
{
    public UniId networkId;
    public String name;
    public String labels;
    public List<NetworkConfig.DeviceSnapshot> keys;
    /**
     * Assigned only on an ok response; if the returned networkInfo object is missing, it stays
     * with only the device id set.
     */
    public NetworkConfig.DeviceRecord createdNetwork; // network record read from the server response

    /**
     * Create network with a generated network id.
     *
     * @param name: custom name
     * @param labels: custom labels
     */
    public CreateNetworkRequest(String name, String labels)
    {
        // Generated once per object, so the path and the body carry the same id.
        networkId = new UniId(UUID.randomUUID().toString()).toShrunk().toUniId();
        this.name = name;
        this.labels = labels;
        setRequest(new ApiRequestHelper.Request(2,
                "network/networks/" + networkId.toString()));
    }

    /**
     * Create network with the specified 'networkId' and key list.
     *
     * @param name: custom name
     * @param labels: custom labels
     * @param networkId: specific network
     * @param keyList: keys sent as keyInfo, may be null
     */
    public CreateNetworkRequest(String name, String labels, UniId networkId,
                                List<NetworkConfig.DeviceSnapshot> keyList)
    {
        this.name = name;
        this.labels = labels;
        // Must not be null, because the path below calls toString on it immediately.
        this.networkId = networkId;
        this.keys = keyList;
        setRequest(new ApiRequestHelper.Request(2,
                "network/networks/" + this.networkId.toString()));
    }

    @Override
    public ApiRequestHelper.JsonBuilder withParams(ApiRequestHelper.JsonBuilder json)
    {
        json.setName("networkInfo");
        json.put("networkID", networkId);
        json.put("name", name);
        // The group is created with the network's own id as userGroupID.
        json.put("createGroup", true);
        json.put("userGroupID", networkId);
        json.put("anonymousAccess", false);
        // Anonymous access is off, with an empty password.
        json.put("anonymousPsw", "");
        if(labels != null) json.put("labels", labels);

        // keyInfo is left out entirely for a null or empty key list.
        if(keys != null && keys.size() > 0)
        {
            JSONArray keyArray = new JSONArray();
            for(NetworkConfig.DeviceSnapshot item : keys)
            {
                // A key whose conversion throws is left out, and the loop moves on to the next
                // key.
                try
                {
                    JSONObject key = new JSONObject();
                    key.put("keyID", item.keyId);
                    key.put("keyType",  NetworkConfig.DeviceSnapshot.keyTypeName(item.keyType));
                    // NO_WRAP keeps the Base64 text on one line without line breaks.
                    key.put("key", Base64.encodeToString(item.key, Base64.NO_WRAP));
                    keyArray.put(key);
                }
                catch (Throwable e)
                {
                }
            }
            json.put("keyInfo", keyArray);
        }
        return json;
    }

    @Override
    public void setResponse(HttpApiPool.ApiResponse response)
    {
        // Base handling runs first, then the record is filled only for an ok code.
        super.setResponse(response);
        boolean hasRecord = response != null && response.code == ErrorCodes.CommonCodes.ok;
        if (hasRecord)
        {
            try
            {
                JSONObject networkInfo = new JSONObject(response.getBody());
                createdNetwork = new NetworkConfig.DeviceRecord(getDeviceId());

                JSONObject internal = networkInfo.getJSONObject("networkInfo");
                // Optional fields fall back to the values sent: name and labels to this request's
                // values, ownerID to getDeviceId() and usingGroup to UniId(0,0).
                createdNetwork.name = internal.optString("name", name);
                createdNetwork.labels = internal.optString("labels", labels);
                createdNetwork.anonymousAccess = internal.optBoolean("anonymousAccess", false);
                createdNetwork.anonymousPsw = internal.optString("anonymousPsw", "");
                createdNetwork.anonymousAction = internal.optString("anonymousAction", "");
                createdNetwork.ownerId = new UniId(internal.optString("ownerID", getDeviceId().toString()));
                createdNetwork.usingGroup = new UniId(internal.optString("usingGroup", new UniId(0,0).toString()));
                createdNetwork.setNetworkId(networkId);
                createdNetwork.setNetworkId(networkId);

                long now = System.currentTimeMillis();
                // All sync timestamps start at 0 for a newly created network.
                createdNetwork.lastFullSyncUtc = 0;
                createdNetwork.lastIncSyncUtc = 0;
                createdNetwork.nextIncSyncUtc = 0;
                createdNetwork.nextFullSyncUtc = 0;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }
}

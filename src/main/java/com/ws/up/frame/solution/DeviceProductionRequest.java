/*
 * Requests one device production config for a user. When the reply succeeds, it parses the reply's
 * deviceProduction object into a UserConfigs.Device and keeps it in a public field. Callers read
 * that field after setResponse has run.
 */
package com.ws.up.frame.solution;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.UniId;
import com.ws.utils.HttpApiPool;

import org.json.JSONException;
import org.json.JSONObject;

/** send api request: get device config info: solution/users/{userID}/deviceProductions/{deviceProductionID} */
public class DeviceProductionRequest
extends ApiRequestHelper
{
    public DeviceProductionRequest (UniId userID, UniId deviceProductionID)
    {
        setRequestNoParams (
            new Request (
                0,
                "solution/users/" +
                    userID +
                    "/deviceProductions/" +
                    deviceProductionID ));
    }

    /**
     * Stays null unless a reply with code 0 carries a parsable deviceProduction object.
     */
    public UserConfigs.Device deviceProduction = null;

    @Override
    public void setResponse (HttpApiPool.ApiResponse a_httpResponse)
    {
        // Runs before the early return, so the base helper records every reply, including null or
        // failed ones.
        super.setResponse (a_httpResponse);

        if ((a_httpResponse == null) ||
                (a_httpResponse.code != 0))
            return;

        try
        {
            JSONObject json = a_httpResponse.toJson ();
            // NOTE: should be valid json reply
            
            json = json.getJSONObject ("deviceProduction");
            // NOTE: should be valid deviceProduction object

            deviceProduction = new UserConfigs.Device (json);
        }
        catch (JSONException e)
        {
            e.printStackTrace ();
        }
    }
}

/*
 * Builds a parameterless API request to the app's public config path from the user and app IDs;
 * ApiRequestHelper handles the response.
 */
package com.ws.up.frame.solution;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.UniId;

/** send api request: solution/users/{userID}/apps/{appID}/public to get App config info */
public class AppPublicRequest
extends ApiRequestHelper
{
    public AppPublicRequest (UniId userId, UniId appId)
    {
        setRequestNoParams (
            new Request (
                0, // method
                "solution/users/" +
                  userId +
                "/apps/" +
                  appId +
                "/public" ));
    }
}

/*
 * Requests a product's public config for a user. On a successful reply the product object is
 * passed to the UserConfigs.Product constructor, and any JSON error is printed and otherwise
 * ignored.
 */
package com.ws.up.frame.solution;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.UniId;
import com.ws.utils.HttpApiPool;

import org.json.JSONException;
import org.json.JSONObject;

/** get solution/users/{userID}/products/{productID}/public */
public class ProductPublicRequest
extends ApiRequestHelper
{
    public ProductPublicRequest (UniId userID, UniId productID)
    {
        setRequestNoParams (
            new Request (
                0,
                "solution/users/" +
                userID +
                "/products/" +
                productID +
                "/public"));
        // NOTE: do not contain request body
    }

    @Override
    public void setResponse (HttpApiPool.ApiResponse a_httpResponse)
    {
        // Runs before the checks so the base helper receives every reply, even null or failed
        // ones.
        super.setResponse (a_httpResponse);
        if ((a_httpResponse == null) ||
                (a_httpResponse.code != 0))
            return;
        try
        {
            // getJSONObject throws when the reply lacks a product object; Product also needs
            // userID, productID, brandID and pageTemplateConfig inside it.
            JSONObject json = a_httpResponse.toJson ();
            // NOTE: should be valid reply
            json = json.getJSONObject ("product");
            // NOTE: should be valid product
            new UserConfigs.Product (json);
        }
        catch (JSONException e)
        {
            e.printStackTrace ();
        }
    }
}

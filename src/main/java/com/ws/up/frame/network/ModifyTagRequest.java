/*
 * Carries tag field changes; appendParams copies every entry of fields into params unchanged.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.UniId;

public class ModifyTagRequest extends NetworkRequest {
    public UniId tagId;
    public ApiRequestHelper.JsonBuilder  fields;

    @Override
    public ApiRequestHelper.JsonBuilder  appendParams( ApiRequestHelper.JsonBuilder  params) {
        params.putAllFrom(fields);
        return params;
    }

    @Override
    public String describe() {
        return super.describe() + ", tagId: " + tagId + ", fields: " + fields;
    }

    /**
     * Passes a null network and sets nothing else, so tagId, fields and the request stay unset
     * after construction.
     */
    protected ModifyTagRequest() {
        super(null);
    }
}

/*
 * Deletes one online timer, identified by its createUtc, with a DELETE to onlineTimers/<createUtc>
 * and no body params. routeKey appends createUtc so that requests for different timers get
 * different keys.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;

public class DeleteOnlineTimerRequest extends NetworkRequest
{
    public long createUtc;

    public DeleteOnlineTimerRequest(GlobalNetwork network, long createUtc)
    {
        super(network);
        this.createUtc = createUtc;
        setRequest("DELETE", "onlineTimers/" + this.createUtc);
    }

    @Override
    public ApiRequestHelper.JsonBuilder appendParams(ApiRequestHelper.JsonBuilder json)
    {
        return json;
    }

    @Override
    public String routeKey()
    {
        return super.routeKey() + ", createUtc: " + createUtc;
    }
}

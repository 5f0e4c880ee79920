/*
 * Shared base for trigger create and update requests. It holds the trigger and builds the request
 * body from the trigger's params, so subclasses only set the method and path.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;
import android.text.TextUtils;

abstract class OnlineTriggerBaseRequest extends NetworkRequest {
    public final NetworkConfig.CreateItem trigger;

    OnlineTriggerBaseRequest(GlobalNetwork network, NetworkConfig.CreateItem trigger) {
        super(network);
        this.trigger = trigger;
    }

    @Override
    protected ApiRequestHelper.JsonBuilder appendParams(ApiRequestHelper.JsonBuilder params) {
        ApiRequestHelper.ParamsBuilder builder = new ApiRequestHelper.ParamsBuilder();
        this.trigger.getKeyName().write(builder);

        params.putAllFrom(builder.toDefaultParams());
        // 去掉空的动作和空的定时参数
        String emptyAction = new NetworkConfig.ActionConfig.EmptyConfig().getValue().replaceAll(" ", "");
        Object lowAction = params.get("lowAction");
        Object upAction = params.get("upAction");
        Object timing = params.get("timing");
        if (lowAction != null && emptyAction.equals(lowAction.toString().replaceAll(" ", ""))) {
            params.remove("lowAction");
        }
        if (upAction != null && emptyAction.equals(upAction.toString().replaceAll(" ", ""))) {
            params.remove("upAction");
        }
        if (timing instanceof String && TextUtils.isEmpty((CharSequence)timing)) {
            params.remove("timing");
        }

        return params;
    }
}

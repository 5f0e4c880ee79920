/*
 * Stand-in for the push service's options: the app's credentials for the hosted push service,
 * which can't be had here (see app.service.channel.DataChannelManager).
 */
package com.ws.datachannel.push;

import android.content.Context;

public class PushOptions {
    public static class Credentials {
        public final String appId;
        public final String appKey;
        public final Context context;

        public Credentials(String appId, String appKey, Context context) {
            this.appId = appId;
            this.appKey = appKey;
            this.context = context;
        }
    }
}

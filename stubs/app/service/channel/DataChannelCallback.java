/*
 * Stand-in for the push data channel's listener type (the push service can't be had here; see
 * DataChannelManager). Both methods do nothing by default.
 */
package app.service.channel;

import org.json.JSONObject;

public abstract class DataChannelCallback {
    public void onMessage(JSONObject message) {}

    public void onReadyStateChanged(boolean isReady) {}
}

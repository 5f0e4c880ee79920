/*
 * Forwards every data-channel message to CoreData and logs readiness changes; the AppCore passed
 * to the constructor is not kept.
 */
package com.oe.platform.android;

import app.service.channel.DataChannelCallback;

import com.ws.up.frame.CoreData;
import com.ws.utils.logging.Logger;

import org.json.JSONObject;

class DataChannelListener extends DataChannelCallback {

    DataChannelListener(AppCore core) {
    }

    @Override
    public void onMessage(JSONObject message) {
        CoreData.getInstance().handleMessage(message);
    }

    @Override
    public void onReadyStateChanged(boolean isReady) {
        Logger.debug(AppCore.logTag, "DataChannel Port readyState changed to: " + isReady);
    }
}

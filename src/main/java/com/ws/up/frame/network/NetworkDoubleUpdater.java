/*
 * Stateless singleton updater that treats the updated object as a device UniId and the update as a
 * Double. It records the value with its timestamp through GlobalNetwork.DeviceListener.cacheValue
 * and returns the same Double.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.UniId;
import com.ws.utils.Util;

/**
 * Update {@link Double} based on {@code UniId} and {@code long}.
 */
public final class NetworkDoubleUpdater implements Util.Ops.Updater {

    /**
     * Instance
     */
    public static final NetworkDoubleUpdater INSTANCE = new NetworkDoubleUpdater();

    private NetworkDoubleUpdater() {}

    @Override
    public final Object update(Object updated, Object update, long timeMs) {
        // The casts throw ClassCastException unless the arguments are a UniId and a Double; a null
        // update passes the cast.
        UniId uid = (UniId) updated;
        Double value = (Double) update;
        GlobalNetwork.DeviceListener.cacheValue(uid, value, timeMs);
        return value;
    }
}

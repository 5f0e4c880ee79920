/*
 * Stateless singleton updater that treats the updated object as a device UniId and the update as a
 * Double, and keeps that Double as the entry (GlobalNetwork's weight cache); the network's own
 * rssi bookkeeping is GlobalNetwork.cacheValue, which needs the network instance.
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
        return (Double) update;
    }
}

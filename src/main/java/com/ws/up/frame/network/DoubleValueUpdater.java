/*
 * Stateless singleton TimedCache updater (DeviceListener's rssi cache): it keeps a UniId key's
 * Double value as the entry when the entry is refreshed.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.UniId;
import com.ws.utils.Util;

public final class DoubleValueUpdater implements Util.TimedCache.Updater
{
    public static final DoubleValueUpdater INSTANCE = new DoubleValueUpdater();

    private DoubleValueUpdater()
    {
    }

    @Override
    public final Object update(Object key, Object value, long time)
    {
        // A key that is not a UniId, or a value that is not a Double, throws ClassCastException
        // here.
        UniId id = (UniId) key;
        return (Double) value;
    }
}

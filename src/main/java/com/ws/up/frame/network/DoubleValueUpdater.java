/*
 * Stateless singleton TimedCache updater: it hands a UniId key, a Double value and the time to
 * GlobalNetwork.access$4300, then returns the same value as the entry.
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
        GlobalNetwork.access$4300((UniId) key, (Double) value, time);
        return (Double) value;
    }
}

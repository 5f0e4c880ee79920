/*
 * Orders TriggerHistory items newest first by passing the times to compareValues in reverse order.
 * Any other element type fails the cast with ClassCastException.
 */
package com.oe.platform.android.styles.sim.device;

import com.ws.up.frame.network.NetworkConfig;

import java.util.Comparator;

public final class HistoryComparator<T> implements Comparator<T>
{
    @Override
    public final int compare(T t1, T t2)
    {
        NetworkConfig.Message.TriggerHistory n1 = (NetworkConfig.Message
            .TriggerHistory) t1;
        NetworkConfig.Message.TriggerHistory n2 = (NetworkConfig.Message
            .TriggerHistory) t2;
        return kotlin.comparisons.ComparisonsKt.compareValues(n2.time, n1.time);
    }
}

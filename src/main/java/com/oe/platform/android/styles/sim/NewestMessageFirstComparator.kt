/*
 * Swapping the arguments of compareValues reverses the order, so with occurUtc 100 and 300 the 300
 * message sorts first.
 */
package com.oe.platform.android.styles.sim

import com.ws.up.frame.network.NetworkConfig

// Orders messages by occurrence time, newest first
class NewestMessageFirstComparator : Comparator<NetworkConfig.NetworkMessage> {
    override fun compare(a: NetworkConfig.NetworkMessage, b: NetworkConfig.NetworkMessage): Int {
        return compareValues(b.occurUtc, a.occurUtc)
    }
}

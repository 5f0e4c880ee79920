/*
 * Orders ContentTrans configs by their names after conversion through PingYinUtil.getPingYin,
 * compared as plain strings; LoadTargetsTask sorts groups with it.
 */
package com.oe.platform.android.styles.sim.adapter

import com.oe.platform.android.util.PingYinUtil
import com.ws.up.frame.network.NetworkConfig

internal object GroupNameComparator : Comparator<NetworkConfig.ContentTrans> {
    override fun compare(o1: NetworkConfig.ContentTrans, o2: NetworkConfig.ContentTrans): Int {
        return PingYinUtil.getPingYin(o1.name)
            .compareTo(PingYinUtil.getPingYin(o2.name))
    }
}

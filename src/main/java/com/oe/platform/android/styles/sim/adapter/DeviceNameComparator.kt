/*
 * Orders device configs by their names after conversion through PingYinUtil.getPingYin, compared
 * as plain strings; LoadTargetsTask sorts devices with it.
 */
package com.oe.platform.android.styles.sim.adapter

import com.oe.platform.android.util.PingYinUtil
import com.ws.up.frame.network.NetworkConfig

internal object DeviceNameComparator : Comparator<NetworkConfig.DeviceBaseConfig> {
    override fun compare(o1: NetworkConfig.DeviceBaseConfig, o2: NetworkConfig.DeviceBaseConfig): Int {
        return PingYinUtil.getPingYin(o1.name)
            .compareTo(PingYinUtil.getPingYin(o2.name))
    }
}

/*
 * Orders device configs by their names after conversion through PingYinUtil.getPingYin, compared
 * as plain strings; LoadTargetsTask sorts devices with it.
 */
package com.oe.platform.android.styles.sim.adapter

import com.github.promeg.pinyinhelper.Pinyin
import com.ws.up.frame.network.NetworkConfig

internal object DeviceNameComparator : Comparator<NetworkConfig.DeviceBaseConfig> {
    override fun compare(o1: NetworkConfig.DeviceBaseConfig, o2: NetworkConfig.DeviceBaseConfig): Int {
        return Pinyin.toPinyin(o1.deviceName, "")
            .compareTo(Pinyin.toPinyin(o2.deviceName, ""))
    }
}

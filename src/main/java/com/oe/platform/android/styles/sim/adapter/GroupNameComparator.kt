/*
 * Orders ContentTrans configs by their names after conversion through PingYinUtil.getPingYin,
 * compared as plain strings; LoadTargetsTask sorts groups with it.
 */
package com.oe.platform.android.styles.sim.adapter

import com.github.promeg.pinyinhelper.Pinyin
import com.ws.up.frame.network.NetworkConfig

internal object GroupNameComparator : Comparator<NetworkConfig.ContentTrans> {
    override fun compare(o1: NetworkConfig.ContentTrans, o2: NetworkConfig.ContentTrans): Int {
        return Pinyin.toPinyin(o1.name, "")
            .compareTo(Pinyin.toPinyin(o2.name, ""))
    }
}

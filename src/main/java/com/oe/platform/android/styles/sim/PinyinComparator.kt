/*
 * Orders targets by their pinyin strings, as used for sorting the group list.
 */
package com.oe.platform.android.styles.sim

import com.oe.platform.android.entity.Target

object PinyinComparator : Comparator<Target> {
    override fun compare(o1: Target, o2: Target): Int {
        return o1.pinyin.compareTo(o2.pinyin)
    }
}

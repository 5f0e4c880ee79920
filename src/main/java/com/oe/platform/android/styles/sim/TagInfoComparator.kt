/*
 * Orders TagInfo items by ascending tag type; compareValues puts a null type before any value.
 */
package com.oe.platform.android.styles.sim

import com.oe.platform.android.entity.TagInfo
import java.util.Comparator

class TagInfoComparator<T>: Comparator<T> {
    override fun compare(p0: T?, p1: T?): Int {
        p0 as TagInfo
        p1 as TagInfo
        return compareValues(p0.tag?.tag, p1.tag?.tag)
    }

}

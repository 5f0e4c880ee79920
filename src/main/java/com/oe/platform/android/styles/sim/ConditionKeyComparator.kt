/*
 * Sorts condition keys in plain case-sensitive lexicographic String order.
 */
package com.oe.platform.android.styles.sim

import java.util.Comparator

object ConditionKeyComparator: Comparator<String> {
    override fun compare(p0: String, p1: String): Int {
        return p0.compareTo(p1)
    }
}

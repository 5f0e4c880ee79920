/*
 * Sorts condition keys in plain case-sensitive lexicographic String order.
 */
package com.oe.platform.android.styles.sim

import java.util.Comparator

object ConditionKeyComparator: Comparator<String> {
    override fun compare(a: String, b: String): Int {
        return a.compareTo(b)
    }
}

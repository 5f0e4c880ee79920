/*
 * Defines a named channel whose number marks it as assigned or unassigned, and orders channels by
 * that state first and by name second; equality and hashing use only the name.
 */
package com.oe.platform.android.styles.sim

/**
 * Channel
 *
 * @property name Channel name
 * @property channel negative or Int.MAX_VALUE = unassigned
 *
 */
class Channel(val name: String, var channel: Int) : Comparable<Channel> {
    /**
     * A channel counts as unassigned when its number is negative or exactly Int.MAX_VALUE; for
     * example -1 and 2147483647 are unassigned, while 0 is assigned.
     */
    val isUnassigned: Boolean
        get() = channel < 0 || channel == Int.MAX_VALUE

    override fun compareTo(other: Channel): Int {
        // Unassigned channels always sort before assigned ones: comparing ("B", -1) with ("A", 3)
        // gives -1 even though "A" is alphabetically smaller.
        if (this.isUnassigned && !other.isUnassigned) {
            return -1
        } else if (!this.isUnassigned && other.isUnassigned) {
            return 1
        } else {
            // Inside the same assignment group, names containing "中央" come before all other names,
            // and plain String order applies only between two names of the same kind.
            if (this.name.contains("中央")) { // names containing "中央" sort first
                if (other.name.contains("中央")) {
                    return this.name.compareTo(other.name)
                } else {
                    return -1
                }
            } else {
                if (other.name.contains("中央")) {
                    return 1
                } else {
                    return this.name.compareTo(other.name)
                }
            }
        }
    }

    /**
     * Equality ignores the mutable channel number, so ("A", 1) equals ("A", 5); this matches
     * hashCode and compareTo.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        return name == (other as Channel).name
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    override fun toString(): String {
        return "Channel(name='$name', channel=$channel)"
    }
}

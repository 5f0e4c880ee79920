/*
 * Int callback that does nothing, passed where a callback is required but its value is ignored.
 */
package com.oe.platform.android.styles.sim

import com.oe.platform.android.w.IntCallback

internal object EmptyIntCallback : IntCallback {
    override fun onValue(value: Int) {
    }
}

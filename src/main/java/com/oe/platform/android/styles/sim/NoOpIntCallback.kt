/*
 * Integer callback that ignores every value it is given.
 */
package com.oe.platform.android.styles.sim

import com.oe.platform.android.w.IntCallback

internal object NoOpIntCallback : IntCallback {
    override fun onValue(v: Int) {}
}

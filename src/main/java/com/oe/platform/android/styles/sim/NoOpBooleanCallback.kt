/*
 * A BooleanCallback that ignores its value, for callers that need none.
 */
package com.oe.platform.android.styles.sim

import com.oe.platform.android.w.BooleanCallback

object NoOpBooleanCallback : BooleanCallback {
    override fun onChanged(t: Boolean) {
    }
}

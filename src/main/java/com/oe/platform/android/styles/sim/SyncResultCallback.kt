/*
 * A shared callback for network sync results. It shows a short toast with the success or failure
 * text, depending on the flag.
 */
package com.oe.platform.android.styles.sim

import com.oe.platform.android.w.BooleanCallback
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R

internal object SyncResultCallback : BooleanCallback {
    override fun onChanged(success: Boolean) {
        UiUtils.showShortToastRes(if (success) R.string.operate_success else R.string.operate_failed)
    }
}

/*
 * Shows the same toasts as ToastResultNotifier and is used when saving to a single device. Only
 * ProcCodes.SUCC counts as success, and tip is unused.
 */
package com.oe.platform.android.styles.sim

import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.ws.up.frame.ProcCodes

internal object ToastResultNotifierAlt : ProcCodes.StatusCallback {
    override fun onStatus(s: Int, tip: String?) {
        UiUtils.showShortToastRes(if (s == ProcCodes.SUCC) R.string.operate_success else R.string.operate_failed)
    }
}

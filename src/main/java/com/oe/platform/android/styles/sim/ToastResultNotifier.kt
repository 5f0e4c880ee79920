/*
 * A status callback that toasts the success text only when the status equals ProcCodes.SUCC, and
 * the failure text otherwise. It ignores tip.
 */
package com.oe.platform.android.styles.sim

import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.ws.up.frame.ProcCodes

internal object ToastResultNotifier : ProcCodes.StatusCallback {
    override fun onStatus(s: Int, tip: String?) {
        UiUtils.showShortToastRes(if (s == ProcCodes.SUCC) R.string.operate_success else R.string.operate_failed)
    }
}

/*
 * Shows the remote-offline toast; posted when a device status callback reports a failure.
 */
package com.oe.platform.android.styles.sim

import android.widget.Toast
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R

internal object OfflineToastRunnable : Runnable {
    override fun run() {
        UiUtils.showToastWithDuration(
            UiUtils.getStringRes(R.string.u_remote_off_line),
            Toast.LENGTH_LONG
        )
    }
}

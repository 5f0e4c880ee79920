/*
 * Dismisses the dialog and checks the network through SdkUtil.checkNetworkOnline, reporting the
 * outcome with toasts.
 */
package com.oe.platform.android.styles.sim

import android.app.Dialog
import android.view.View
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R

class SyncClickListener(private val mDialog: Dialog) :
        View.OnClickListener {
    override fun onClick(view: View) {
        mDialog.dismiss()
        // This toast appears at once, before either callback fires; onConfirm then reports success
        // and onCancel reports failure.
        UiUtils.showToastRes(R.string.synchronizing_network, false)
        SdkUtil.checkNetworkOnline(object : SdkUtil.ActionCallback {
            override fun onConfirm() {
                UiUtils.showToastRes(R.string.sync_net_succ, false)
            }

            override fun onCancel() {
                UiUtils.showToastRes(R.string.sync_net_failed, false)
            }

        })
    }

}

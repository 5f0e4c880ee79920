/*
 * Closes the progress dialog after a device rename transaction and shows a toast. The toast is the
 * operate_success string when the code equals TransactionQueue.ERROR_NONE, and otherwise the
 * framework message for the code followed by the number.
 */
package com.oe.platform.android.styles.sim

import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.ws.up.frame.ErrorCodeNames
import com.ws.up.frame.TransactionQueue

internal class ModifyResultTask(private val fragment: SimPlugsFragment, private val code: Int) : Runnable {
    override fun run() {
        fragment.progressDialog?.dismiss()
        //结果提示
        val msg = if (code == TransactionQueue.ERROR_NONE) UiUtils.getStringRes(R.string.operate_success) else ErrorCodeNames.getMessage(code) + ": " + code
        //设置信息
        UiUtils.showShortToast(msg)
    }
}

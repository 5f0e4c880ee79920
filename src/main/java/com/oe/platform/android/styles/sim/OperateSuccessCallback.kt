/*
 * Status callback for group sends that always shows the operation-succeeded toast, whatever code
 * or message arrives.
 */
package com.oe.platform.android.styles.sim

import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.ws.up.frame.ProcCodes

/**
 * 操作回调, 总是提示操作成功
 */
internal object OperateSuccessCallback : ProcCodes.StatusCallback {
	override fun onStatus(code: Int, msgInfo: String) {
		UiUtils.showShortToastRes(R.string.operate_success)
	}
}

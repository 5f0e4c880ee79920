/*
 * Status callback for single-device sends. It shows the success toast only when code equals
 * ProcCodes.SUCC, otherwise the failure toast, and ignores msgInfo.
 */
package com.oe.platform.android.styles.sim

import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.ws.up.frame.ProcCodes

/**
 * 对设备进行操作并根据结果提示成功或失败的回调
 */
internal object OperateResultCallback : ProcCodes.StatusCallback {
	override fun onStatus(code: Int, msgInfo: String) {
		UiUtils.showShortToastRes(if(code == ProcCodes.SUCC) R.string.operate_success else R.string.operate_failed)
	}
}

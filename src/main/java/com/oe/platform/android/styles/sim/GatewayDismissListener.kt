/*
 * Dismisses the no-gateway tip dialog when its button is clicked.
 */
package com.oe.platform.android.styles.sim

import android.content.DialogInterface

object GatewayDismissListener : DialogInterface.OnClickListener
{
	override fun onClick(di: DialogInterface?, which: Int) {
		di!!.dismiss()
	}
}

/*
 * Click listener that dismisses its given dialog, whichever view was tapped.
 */
package com.oe.platform.android.styles.sim

import android.app.Dialog
import android.view.View

class DialogDismissListener(private val dialog: Dialog) : View.OnClickListener {
	override fun onClick(v: View?) {
		dialog.dismiss()
	}

}

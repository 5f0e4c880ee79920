/*
 * Button listener that dismisses the dialog whose button was clicked; it expects a non-null
 * dialog.
 */
package com.oe.platform.android.styles.sim

import android.content.DialogInterface

object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, which: Int) {
        di!!.dismiss()
    }
}

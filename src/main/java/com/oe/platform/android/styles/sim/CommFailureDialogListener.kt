/*
 * Button listener that only dismisses the communication-failure dialog when pressed.
 */
package com.oe.platform.android.styles.sim

import android.content.DialogInterface

internal object CommFailureDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

}

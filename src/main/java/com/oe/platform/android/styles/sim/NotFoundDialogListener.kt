/*
 * Button listener that only dismisses the device-not-found dialog when pressed.
 */
package com.oe.platform.android.styles.sim

import android.content.DialogInterface

internal object NotFoundDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

}

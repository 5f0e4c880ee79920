/*
 * Button listener that dismisses its dialog for any button that is pressed.
 */
package com.oe.platform.android.styles.sim

import android.content.DialogInterface

internal object CloseDialogListener: DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

}

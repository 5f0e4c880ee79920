/*
 * Shared button listener that closes its dialog whichever button is pressed.
 */
package com.oe.platform.android.styles.sim

import android.content.DialogInterface

internal object DismissDialogListener: DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, which: Int) {
        di.dismiss()
    }

}

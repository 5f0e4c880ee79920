/*
 * Stateless button handler for the result dialog that only dismisses it.
 */
package com.oe.platform.android.styles.sim

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
    }
}

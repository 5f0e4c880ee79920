/*
 * A single stateless click listener that only dismisses the dialog it belongs to. It is shared by
 * every dialog that uses it.
 */
package com.oe.platform.android.styles.sim

import android.content.DialogInterface

internal object DialogDismissClick : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}

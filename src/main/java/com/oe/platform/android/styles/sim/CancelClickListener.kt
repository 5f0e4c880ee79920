/*
 * Closes the rename dialog without sending anything or changing the slot views.
 */
package com.oe.platform.android.styles.sim

import android.view.View

internal class CancelClickListener(private val listener: SlotRenameDialogListener) : View.OnClickListener {
    override fun onClick(view: View) {
        listener.dialog.dismiss()
    }
}

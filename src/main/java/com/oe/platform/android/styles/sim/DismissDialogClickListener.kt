/*
 * A click listener that dismisses the dialog it was built with, whichever view is clicked.
 */
package com.oe.platform.android.styles.sim

import android.app.Dialog
import android.view.View

internal class DismissDialogClickListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}

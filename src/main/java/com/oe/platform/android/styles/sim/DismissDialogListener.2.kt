/*
 * Dialog button handler that dismisses the dialog, whichever button was pressed.
 */
package com.oe.platform.android.styles.sim

import android.content.DialogInterface

internal object DismissDialogListener : DialogInterface.OnClickListener {

  override fun onClick(d: DialogInterface, idx: Int) {
    d.dismiss()
  }
}

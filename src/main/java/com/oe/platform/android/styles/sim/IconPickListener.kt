/*
 * Receives the index of the icon tapped in the dialog grid and stores it in the shared
 * AtomicInteger for ConfirmClickListener. It also previews the matching roomIcons drawable in the
 * dialog, using the index as given.
 */
package com.oe.platform.android.styles.sim

import android.widget.ImageView
import com.oe.platform.android.ViewIds
import com.oe.platform.android.w.IntCallback
import com.oe.platform.android.constant.IconResIds
import java.util.concurrent.atomic.AtomicInteger

internal class IconPickListener(private val listener: SlotRenameDialogListener, private val selectedIcon: AtomicInteger) : IntCallback {
    override fun onValue(idx: Int) {
        selectedIcon.set(idx)
        val dialog = listener.dialog
        val ivIcon = dialog.window!!.decorView.findViewById<ImageView>(ViewIds.iv_icon)
        ivIcon.setImageResource(IconResIds.roomIcons[idx])
    }
}

/*
 * Opens the rename dialog for one slot, reading the slot's sub-device and config from the
 * fragment's maps at tap time.
 */
package com.oe.platform.android.styles.sim

import android.view.View

internal class SlotClickListener(private val index: Int, private val fragment: SimPlugsFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.showRenameDialog(index, fragment.devicesBySlot[index], fragment.slotConfigs[index])
    }
}

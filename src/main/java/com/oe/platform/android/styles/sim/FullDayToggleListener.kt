/*
 * Toggles the full-day mark on an icon and disables both hour pickers while it is on; the period
 * dialog's OK reads the icon's selected state.
 */
package com.oe.platform.android.styles.sim

import android.view.View
import android.widget.ImageView
import android.widget.NumberPicker

class FullDayToggleListener(
    private val icon: ImageView,
    private val startPicker: NumberPicker,
    private val endPicker: NumberPicker
) : View.OnClickListener {
    override fun onClick(view: View?) {
        val selected = !icon.isSelected
        icon.isSelected = selected
        startPicker.isEnabled = !selected
        endPicker.isEnabled = !selected
    }
}

/*
 * Click listener for the full-day row: each click toggles the marker, and the hour pickers are
 * disabled while it is selected.
 */
package com.oe.platform.android.styles.sim

import android.view.View
import android.widget.ImageView
import android.widget.NumberPicker

internal class FullDayToggleListener(private val fullDay: ImageView,
                                     private val start: NumberPicker,
                                     private val end: NumberPicker
): View.OnClickListener {

    override fun onClick(view: View?) {
        fullDay.isSelected = !fullDay.isSelected
        start.isEnabled = !fullDay.isSelected
        end.isEnabled = !fullDay.isSelected
    }

}

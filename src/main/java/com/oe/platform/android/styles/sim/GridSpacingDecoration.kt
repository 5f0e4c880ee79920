/*
 * Adds 8dp gaps around the cells of a three-column grid, with a left gap only on the first column.
 */
package com.oe.platform.android.styles.sim

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ws.up.ui.config.UiFeedbackHelper

class GridSpacingDecoration internal constructor() : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val space = UiFeedbackHelper.dpToPx(8.0).toInt()

        // Only the first column of the 3-column grid gets a left inset.
        val isFirstColumn = parent.getChildAdapterPosition(view) % 3 == 0
        val left = if (isFirstColumn) space else 0

        // E.g. position 3 (3 % 3 == 0) gets space on all four sides, while position 4 gets 0 on
        // the left.
        outRect.set(left, space, space, space)
    }


}

/*
 * Holds the views of a list row with add and refresh actions, looking each up by id once when the
 * holder is built. Both icons get the current theme tint at that point.
 */
package com.oe.platform.android.styles.sim

import android.view.View
import android.widget.LinearLayout
import android.widget.Space
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.util.ThemeColors
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.TintImageView

class AddRefreshViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val llAdd: LinearLayout = itemView.findViewById(R.id.ll_add)
    private val ivAdd: TintImageView = itemView.findViewById(R.id.iv_add)
    val llRefresh: LinearLayout = itemView.findViewById(R.id.ll_refresh)
    private val ivRefresh: TintImageView = itemView.findViewById(R.id.iv_refresh)
    val space: Space = itemView.findViewById(R.id.space)

    /**
     * Tinting in init runs once per holder, so a recycled row keeps its tint without being tinted
     * again on each bind.
     */
    init {
        ivAdd.setTintColor(ThemeColors.getThemeMode())
        ivRefresh.setTintColor(ThemeColors.getThemeMode())
    }
}

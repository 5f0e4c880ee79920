/*
 * Shows a section header row whose item is a string resource id, set directly as the text of the
 * row's root TextView.
 */
package com.oe.platform.android.styles.sim.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.oe.platform.android.white.neutral.R
import me.drakeet.multitype.ItemViewBinder

class HeaderBinder : ItemViewBinder<Int, EmptyViewHolder>() {
    /**
     * The resource id doubles as the stable item id.
     */
    override fun getItemId(item: Int): Long {
        return item.toLong()
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): EmptyViewHolder {
        return EmptyViewHolder(inflater.inflate(R.layout.header_pending, parent, false))
    }

    override fun onBindViewHolder(holder: EmptyViewHolder, header: Int) {
        (holder.itemView as TextView).setText(header)
    }
}

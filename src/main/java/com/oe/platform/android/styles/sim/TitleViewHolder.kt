package com.oe.platform.android.styles.sim

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.white.neutral.R

/**
 * 标题项。
 */
class TitleViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    // 标题布局。
    val titleView: TextView = itemView.findViewById<View>(R.id.tvTitle) as TextView
}

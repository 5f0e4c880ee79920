/*
 * Holds the icon, arrow, name and count views of one target row, looked up once when the holder is
 * created so that binding reuses them.
 */
package com.oe.platform.android.styles.sim

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.white.neutral.R

class GroupTimerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val icon: ImageView = itemView.findViewById(R.id.ivIcon)
    val arrow: ImageView = itemView.findViewById(R.id.ivArrow)
    val name: TextView = itemView.findViewById(R.id.tvName)
    val count: TextView = itemView.findViewById(R.id.tvCount)
}

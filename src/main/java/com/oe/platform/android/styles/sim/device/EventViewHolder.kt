/*
 * Holds the icon, event text and time views of one list row, looked up once when the holder is
 * created so binding code can reuse them.
 */
package com.oe.platform.android.styles.sim.device

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.white.neutral.R

class EventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val icon: ImageView = itemView.findViewById<View>(R.id.ivIcon) as ImageView
    val eventText: TextView = itemView.findViewById<View>(R.id.tvEvent) as TextView
    val timeText: TextView = itemView.findViewById<View>(R.id.tvTime) as TextView
}

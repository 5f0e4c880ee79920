/*
 * Caches the views of a trigger row, its icon and its name, trigger and period labels, found by id
 * when the holder is built. A missing id throws on the cast.
 */
package com.oe.platform.android.styles.sim

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.white.neutral.R

class TriggerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
{
    val icon: ImageView = itemView.findViewById(R.id.ivIcon) as ImageView
    val name: TextView = itemView.findViewById(R.id.tvName) as TextView
    val trigger: TextView = itemView.findViewById(R.id.tvTrigger) as TextView
    val period: TextView = itemView.findViewById(R.id.tvPeriod) as TextView
}

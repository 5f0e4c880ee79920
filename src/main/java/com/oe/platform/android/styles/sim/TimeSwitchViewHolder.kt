/*
 * Caches the views of a timed row, its time and date labels and its on/off switch, found by id
 * once per holder. A missing id makes the cast throw.
 */
package com.oe.platform.android.styles.sim

import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.white.neutral.R

class TimeSwitchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
{
    val time: TextView = itemView.findViewById(R.id.tvTime) as TextView
    val date: TextView = itemView.findViewById(R.id.tvDate) as TextView
    val toggle: Switch = itemView.findViewById(R.id.sw) as Switch
}

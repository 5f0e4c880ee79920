/*
 * Caches a trigger row's icon, name, trigger, period, action and switch views once at
 * construction, so binding reads fields instead of searching itemView each time.
 */
package com.oe.platform.android.styles.sim.device

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.oe.platform.android.white.neutral.R

/**
 * Every lookup is cast with as, so a layout without one of these ids fails when the holder is
 * created.
 */
class TriggerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val iconView: ImageView = itemView.findViewById<View>(R.id.ivIcon) as ImageView
    val nameView: TextView = itemView.findViewById<View>(R.id.tvName) as TextView
    val triggerView: TextView = itemView.findViewById<View>(R.id.tvTrigger) as TextView
    val periodView: TextView = itemView.findViewById<View>(R.id.tvPeriod) as TextView
    val tvAction: TextView = itemView.findViewById<View>(R.id.tvAction) as TextView
    val switchView: TextView = itemView.findViewById<View>(R.id.tvSwitch) as TextView
}

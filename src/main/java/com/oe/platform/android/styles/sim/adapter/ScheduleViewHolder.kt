/*
 * Holds the views of one schedule row: its time, what it runs, how it repeats, and a tinted colour
 * swatch. All of them are looked up once, when the holder is created.
 */
package com.oe.platform.android.styles.sim.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.TintImageView

/**
 * View holder of a schedule item.
 */
class ScheduleViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    val timeView: TextView = itemView.findViewById(R.id.tvTime)

    val executeView: TextView = itemView.findViewById(R.id.tvExecute)

    val repeatView: TextView = itemView.findViewById(R.id.tvRepeat)

    val colorView: TintImageView = itemView.findViewById(R.id.ivColor)

}

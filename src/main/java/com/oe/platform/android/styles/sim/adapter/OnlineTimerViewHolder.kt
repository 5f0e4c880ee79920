/*
 * Holds the views of a timer row: time, invalid and execute labels, repeat text, a color image and
 * an enable switch, each looked up once by id when the holder is created.
 */
package com.oe.platform.android.styles.sim.adapter

import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.white.neutral.R

class OnlineTimerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val time: TextView = itemView.findViewById(R.id.tvTime)
    val invalid: TextView = itemView.findViewById(R.id.tvInvalid)
    val execute: TextView = itemView.findViewById(R.id.tvExecute)
    val repeat: TextView = itemView.findViewById(R.id.tvRepeat)
    val color: ImageView = itemView.findViewById(R.id.ivColor)
    val enabledSwitch: Switch = itemView.findViewById(R.id.sw)
}

/*
 * Caches the title, arrow and tip views of a RecyclerView row at construction; each lookup is
 * cast, so a missing id or other view type fails on creation.
 */
package com.oe.platform.android.styles.sim.device

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.oe.platform.android.white.neutral.R

class TipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val titleView: TextView = itemView.findViewById<View>(R.id.tvTitle) as TextView
    val arrowView: ImageView = itemView.findViewById<View>(R.id.ivArrow) as ImageView
    val tipView: TextView = itemView.findViewById<View>(R.id.tvTip) as TextView
}

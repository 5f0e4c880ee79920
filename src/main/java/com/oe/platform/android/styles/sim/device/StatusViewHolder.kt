/*
 * Caches a status row's icon, name, status and tvView views at construction; the hard casts fail
 * at creation if the inflated layout lacks one of these ids.
 */
package com.oe.platform.android.styles.sim.device

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.oe.platform.android.white.neutral.R

class StatusViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val iconView: ImageView = itemView.findViewById<View>(R.id.ivIcon) as ImageView
    val nameView: TextView = itemView.findViewById<View>(R.id.tvName) as TextView
    val statusView: TextView = itemView.findViewById<View>(R.id.tvStatus) as TextView
    val tvView: TextView = itemView.findViewById<View>(R.id.tvView) as TextView
}

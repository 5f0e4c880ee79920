/*
 * Caches a row's icon, name and tvExecute views at construction so binding reuses them; each cast
 * fails if the layout lacks that id or type.
 */
package com.oe.platform.android.styles.sim.device

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.oe.platform.android.white.neutral.R

class ExecuteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val iconView: ImageView = itemView.findViewById<View>(R.id.ivIcon) as ImageView
    val nameView: TextView = itemView.findViewById<View>(R.id.tvName) as TextView
    val executeView: TextView = itemView.findViewById<View>(R.id.tvExecute) as TextView
}

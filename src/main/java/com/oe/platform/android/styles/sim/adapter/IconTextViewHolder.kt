/*
 * Finds the icon and name views of a simple list row once, when the holder is created, so binding
 * can reach them directly.
 */
package com.oe.platform.android.styles.sim.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.white.neutral.R

/**
 * View holder with an icon and a name.
 */
class IconTextViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    val icon = itemView.findViewById<ImageView>(R.id.ivIcon)
    val name = itemView.findViewById<TextView>(R.id.tvName)

}

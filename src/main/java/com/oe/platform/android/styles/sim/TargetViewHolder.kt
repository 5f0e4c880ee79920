/*
 * Holds an item's icon, name and power views, looked up once when the holder is made, so binding
 * code can use them directly.
 */
package com.oe.platform.android.styles.sim

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.oe.platform.android.white.neutral.R

class TargetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val iconView: ImageView = itemView.findViewById(R.id.ivIcon)
    val nameView: TextView = itemView.findViewById(R.id.tvName)
    val powerView: TextView = itemView.findViewById(R.id.tvPower)
}

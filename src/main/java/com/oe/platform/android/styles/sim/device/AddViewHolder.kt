/*
 * Holds the tvAdd label of a RecyclerView row, looked up once when the holder is built.
 */
package com.oe.platform.android.styles.sim.device

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.oe.platform.android.white.neutral.R

class AddViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val addView: TextView = itemView.findViewById<View>(R.id.tvAdd) as TextView
}

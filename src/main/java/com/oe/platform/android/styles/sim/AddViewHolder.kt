package com.oe.platform.android.styles.sim

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.oe.platform.android.white.neutral.R

/**
 * “添加”项的ViewHolder
 */
class AddViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    // “添加”文本
    val textView:TextView = view.findViewById<View>(R.id.tvAdd) as TextView
}

/*
 * Caches the single name label of a row, looked up by id once, when the holder is created.
 */
package com.oe.platform.android.styles.sim

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.white.neutral.R

class NameViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
{
    val name: TextView = itemView.findViewById(R.id.tvName) as TextView
}

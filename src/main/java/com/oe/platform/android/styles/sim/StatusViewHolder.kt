/*
 * Caches the views of a status row, its icon, arrow, name and status text, found by id once per
 * holder. Each cast throws if its view is missing.
 */
package com.oe.platform.android.styles.sim

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.white.neutral.R

class StatusViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
{
    val icon: ImageView = itemView.findViewById(R.id.ivIcon) as ImageView
    val arrow: ImageView = itemView.findViewById(R.id.ivArrow) as ImageView
    val name: TextView = itemView.findViewById(R.id.tvName) as TextView
    val status: TextView = itemView.findViewById(R.id.tvStatus) as TextView
}

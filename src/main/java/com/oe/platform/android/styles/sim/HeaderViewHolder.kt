/*
 * Caches the views of a scene detail's header row: the scene icon and name, the edit and execute
 * buttons and the settings icon, looked up by id once per holder.
 */
package com.oe.platform.android.styles.sim

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.white.neutral.R

class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
{
    val icon: ImageView = itemView.findViewById(R.id.ivIcon)
    val name: TextView = itemView.findViewById(R.id.tvName)
    val edit: TextView = itemView.findViewById(R.id.tvEdit)
    val execute: TextView = itemView.findViewById(R.id.tvExecute)
    val settings: ImageView = itemView.findViewById(R.id.ivSettings)
}

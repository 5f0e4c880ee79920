/*
 * Caches the views of a target row that has edit and execute actions. Each view is looked up by id
 * once, when the holder is built, so binding does not search the layout again.
 */
package com.oe.platform.android.styles.sim

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.white.neutral.R

class TargetViewHolder2(itemView: View) : RecyclerView.ViewHolder(itemView)
{
    /**
     * Each cast throws if the layout has no view with that id.
     */
    val icon: ImageView = itemView.findViewById<View>(R.id.ivIcon) as ImageView
    val name: TextView = itemView.findViewById<View>(R.id.tvName) as TextView
    val extra: TextView = itemView.findViewById<View>(R.id.tvExtra) as TextView
    val edit: TextView = itemView.findViewById<View>(R.id.tvEdit) as TextView
    val execute: TextView = itemView.findViewById<View>(R.id.tvExecute) as TextView
}

/*
 * Caches the views of a summary row: the on and off labels, the summary container, the cover and
 * more images, and the name and count labels.
 */
package com.oe.platform.android.styles.sim.device

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.oe.platform.android.white.neutral.R

class SummaryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * These fields are var, so binding code may replace a reference; each starts from a lookup in
     * itemView at construction.
     */
    var offView: TextView = itemView.findViewById<View>(R.id.tv_off) as TextView
    var onView: TextView = itemView.findViewById<View>(R.id.tv_on) as TextView
    var summaryContainer: LinearLayout = itemView.findViewById<View>(R.id.ll_summary) as LinearLayout
    var coverView: ImageView = itemView.findViewById<View>(R.id.iv_cover) as ImageView
    var moreView: ImageView = itemView.findViewById<View>(R.id.iv_more) as ImageView
    var nameView: TextView = itemView.findViewById<View>(R.id.tv_name) as TextView
    var countView: TextView = itemView.findViewById<View>(R.id.tv_count) as TextView
}

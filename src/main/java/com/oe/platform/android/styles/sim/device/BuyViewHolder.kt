/*
 * Holds the llBuy container of a RecyclerView row, found once when the holder is created.
 */
package com.oe.platform.android.styles.sim.device

import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.oe.platform.android.white.neutral.R

class BuyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val buyContainer: LinearLayout = itemView.findViewById<View>(R.id.llBuy) as LinearLayout
}

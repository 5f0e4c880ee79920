/*
 * Holds the icon, name and number views of one list row. They are looked up once through ViewIds
 * when the holder is created, so an adapter can fill them through the three getters without
 * repeated lookups.
 */
package com.oe.platform.android.styles.sim

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.ViewIds

/**
 * ViewHolder for a RecyclerView item with an icon, a name and a number.
 *
 * @param itemView The root view of the item layout.
 */
class SimCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    // Views for the item's icon, name, and number.
    private val icon: ImageView = itemView.findViewById(ViewIds.ivIcon)
    private val name: TextView = itemView.findViewById(ViewIds.tvName)
    private val number: TextView = itemView.findViewById(ViewIds.tvNumber)

    /**
     * Returns the ImageView for the item's icon.
     */
    fun getIcon(): ImageView = icon

    /**
     * Returns the TextView for the item's name.
     */
    fun getName(): TextView = name

    /**
     * Returns the TextView for the item's number.
     */
    fun getNumber(): TextView = number
}

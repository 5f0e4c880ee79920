/*
 * Holds the icon, name and rssi views of a row, looked up once when the holder is created so
 * binding needs no further view searches.
 */
package com.oe.platform.android.styles.sim

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.white.neutral.R

class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val icon = itemView.findViewById<View>(R.id.ivIcon) as ImageView
    val name = itemView.findViewById<View>(R.id.tvName) as TextView
    val rssi = itemView.findViewById<View>(R.id.tvRssi) as TextView
}

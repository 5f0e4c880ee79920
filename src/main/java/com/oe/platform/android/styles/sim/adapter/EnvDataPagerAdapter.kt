/*
 * Pages through environment data rows, each page showing up to three readings with value, unit,
 * label and a level-colored circle, plus a data-source line. The page count is effectively
 * unbounded, and positions wrap around the row list by modulo. A layout is inflated only when the
 * recycle list is empty; destroyItem detaches a page and returns its layout for reuse.
 * activeLayouts mirrors the layouts currently attached.
 */
package com.oe.platform.android.styles.sim.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import com.oe.platform.android.common.AppSettings
import com.oe.platform.android.constant.Global
import com.oe.platform.android.entity.EnvDataRow
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.ws.up.frame.device.BaseDevice
import com.ws.up.frame.network.NetworkConfig

class EnvDataPagerAdapter(private val envDataRows: ArrayList<EnvDataRow>) : PagerAdapter() {

    private val recycledLayouts = ArrayList<LinearLayout>()
    private val activeLayouts = ArrayList<LinearLayout>()

    /**
     * A count of Integer.MAX_VALUE lets the user keep swiping, and instantiateItem maps each
     * position back onto the rows.
     */
    override fun getCount(): Int = Integer.MAX_VALUE

    /**
     * The key returned by instantiateItem is the layout itself, so identity comparison is enough.
     */
    override fun isViewFromObject(view: View, any: Any): Boolean = view == any

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layout = if (recycledLayouts.isNotEmpty())
            // The oldest detached layout is reused first; its contents are overwritten below,
            // except when envDataRows is empty, where the old content stays.
            recycledLayouts.removeAt(0)
        else
            LayoutInflater.from(container.context).inflate(
                    R.layout.item_env_data_commonly, container, false) as LinearLayout
        activeLayouts.add(layout)
        val holder = SchedulePartsHolder(layout)

        if (envDataRows.isNotEmpty()) {
            // Example: with 3 rows, position 7 shows row 7 % 3 = 1.
            val envDataRow = envDataRows[position % envDataRows.size]
            val partLayouts = arrayOf(holder.leftLayout, holder.middleLayout, holder.rightLayout)
            val partWrapperLayouts = arrayOf(holder.wrapper1Layout, holder.wrapper2Layout, holder.wrapper3Layout)
            val partValues = arrayOf(holder.value1View, holder.value2View, holder.value3View)
            val partUnits = arrayOf(holder.type1View, holder.type2View, holder.type3View)
            val partNames = arrayOf(holder.name1View, holder.name2View, holder.name3View)
            // Slots beyond the row's data size are hidden, so a row with two readings shows only
            // the left and middle slots.
            for (i in partLayouts.indices)
                if (i < envDataRow.data.size) {
                    partLayouts[i].visibility = View.VISIBLE
                    val info = envDataRow.data[i]
                    val tag = info.tag
                    // 特殊展示 ———————————————————————————————————————————————————————————
                    if (tag?.tag == 41) {
                        val value = info.value
                        partValues[i].setText(when {
                            value == 0L -> R.string.failure_detection
                            value == 1L -> R.string.great
                            value == 2L -> R.string.good
                            value == 3L -> R.string.mild_pollution
                            else -> R.string.severe_pollution
                        })
                    } else if (tag?.tag == 42) {
                        val value = info.value
                        partValues[i].setText(when {
                            value == 0L -> R.string.failure_detection
                            value == 1L -> R.string.great
                            value == 2L -> R.string.good
                            value == 3L -> R.string.mild_pollution
                            else -> R.string.severe_pollution
                        })
                    } else if (tag?.tag in arrayOf(44, 43, 45)) {
                        // For types 43, 44 and 45, zero reads as normal and any other value as
                        // warning.
                        val normal = info.value == 0L
                        partValues[i].setText(if (normal) R.string.normal else R.string.warning)
                    } else {
                        // Other readings show uiValue truncated to an integer, so 23.7 shows as
                        // 23.
                        val value = info.uiValue.toInt()
                        partValues[i].text = value.toString()
                    }
                    // Levels 1 to 3 choose progressively worse circles; any other level, including
                    // 0, uses the great circle.
                    partWrapperLayouts[i].setBackgroundResource(when (info.level) {
                        1 -> R.drawable.env_data_circle_good
                        2 -> R.drawable.env_data_circle_bad
                        3 -> R.drawable.env_data_circle_wrost
                        else -> R.drawable.env_data_circle_great
                    })
                    partUnits[i].setText(info.unitToken)
                    partNames[i].setText(info.label)
                } else
                    partLayouts[i].visibility = View.GONE
            // Dividers sit between slots: the first shows with at least two readings, the second
            // only with three.
            holder.line2View?.visibility = if (envDataRow.data.size < 3) View.GONE else View.VISIBLE
            holder.line1View?.visibility = if (envDataRow.data.size >= 2) View.VISIBLE else View.GONE

            val weatherInfo = Global.weatherInfo
            // The first AQI brand from the weather info, named in Chinese or English by locale,
            // serves as the fallback source name.
            val len = weatherInfo?.aqi?.brandInfo?.brands?.size ?: 0
            var brand = if (len > 0) {
                if (AppSettings.isChineseLocale())
                    weatherInfo?.aqi?.brandInfo?.brands?.get(0)?.names?.zh_CN
                else
                    weatherInfo?.aqi?.brandInfo?.brands?.get(0)?.names?.en_US
            } else null
            // 获取空气质量提供商信息
            val dsd: BaseDevice? = envDataRow.source.device
            val deviceConfig: NetworkConfig.DeviceBaseConfig? = dsd?.currentConfig()
            // A source device name, when present, overrides the weather brand; with neither, the
            // the_internet string is used.
            brand = deviceConfig?.deviceName ?: brand
            holder.sourceView.text = UiUtils.formatString(R.string.data_source,
                    brand ?: UiUtils.getStringRes(R.string.the_internet))

        }

        container.addView(holder.layout)
        return layout
    }

    override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
        val layout = any as LinearLayout
        // The detached layout goes to the end of the recycle list, so instantiateItem reuses
        // layouts in the order they were destroyed.
        container.removeView(any)
        recycledLayouts.add(layout)
        activeLayouts.remove(layout)
    }

}

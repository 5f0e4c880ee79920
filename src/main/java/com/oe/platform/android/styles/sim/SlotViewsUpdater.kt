/*
 * Repaints the four linked-slot rows after LoadDevicesTask. For each slot index it caches the slot
 * config from the parent device's properties in slotConfigs. It then shows the linked sub-device's
 * icon and name, or, without one, an icon chosen from the slot config. Finally it attaches a
 * SlotClickListener to each row so a tap opens the rename dialog for that index.
 */
package com.oe.platform.android.styles.sim

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.oe.platform.android.ViewIds
import com.oe.platform.android.constant.Global
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R

internal class SlotViewsUpdater(private val fragment: SimPlugsFragment) : Runnable {
    override fun run() {
        val view = fragment.requireView()
        val icon1 = view.findViewById<ImageView>(ViewIds.ivIcon1)
        val icon2 = view.findViewById<ImageView>(ViewIds.ivIcon2)
        val icon3 = view.findViewById<ImageView>(ViewIds.ivIcon3)
        val icon4 = view.findViewById<ImageView>(ViewIds.ivIcon4)
        val relationIcons = arrayOf(icon1, icon2, icon3, icon4)
        val name1 = view.findViewById<TextView>(ViewIds.tvName1)
        val name2 = view.findViewById<TextView>(ViewIds.tvName2)
        val name3 = view.findViewById<TextView>(ViewIds.tvName3)
        val name4 = view.findViewById<TextView>(ViewIds.tvName4)
        val relationNames = arrayOf(name1, name2, name3, name4)
        var index = 0
        for (icon in relationIcons) {

            //读取槽属性
            val device = fragment.device
            val prop = device?.prop
            // A null device or prop gives no config, and slotConfigs then keeps whatever entry it
            // already had for this index.
            val config = prop?.loadSlotConfig(index, null)
            //保存在panel中
            if (config != null) {
                fragment.slotConfigs[index] = config
            }
            //对应的从设备
            val subDevice = fragment.devicesBySlot[index]
            // A linked sub-device takes precedence over the slot config for both the icon and the
            // name.
            if (subDevice != null) {
                //从设备配置
                Global.imageLoader.loadDeviceIcon(subDevice, icon)
                val relate = relationNames[index]
                relate.text = subDevice.deviceName
            } else {
                //槽的基本信息
                // Without a config, the slot shows icon_unknown and the not_specified name; with
                // one, only the icon changes and the name text is left as it was.
                var resId = R.drawable.icon_unknown
                if (config != null) {
                    var iconIndex = config.icon
                    //补偿
                    if (iconIndex < 0 || iconIndex >= fragment.iconResIds.size) {
                        iconIndex = 0
                    }
                    //转换为资源ID
                    resId = fragment.iconResIds[iconIndex.toInt()]
                } else {
                    val relate = relationNames[index]
                    relate.text = UiUtils.getStringRes(R.string.not_specified)
                }
                icon.setImageResource(resId)
            }
            index++
        }
        //槽组界面
        val relate1 = view.findViewById<LinearLayout>(ViewIds.relate1)
        val relate2 = view.findViewById<LinearLayout>(ViewIds.relate2)
        val relate3 = view.findViewById<LinearLayout>(ViewIds.relate3)
        val relate4 = view.findViewById<LinearLayout>(ViewIds.relate4)
        val relationLayouts = arrayOf(relate1, relate2, relate3, relate4)
        index= 0
        for (ll in relationLayouts) {
            // Each listener keeps its own index, so row 2 always opens the dialog for slot 2.
            ll.setOnClickListener(SlotClickListener(index, fragment))
            index++
        }
    }
}

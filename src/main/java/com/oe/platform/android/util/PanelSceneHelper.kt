/*
 * Recognises one device kind: resolvedType 0x7800 reported with manuId 0x1001 and with
 * manufacturer and firmware info present. It supplies that kind's mode labels, title, control
 * pages and icon. Each panel-specific method repeats the same three-part test, so callers can pass
 * any DeviceBaseConfig and simply get null, no change or no pages for other devices. The status
 * helpers instead accept any scene type.
 */
package com.oe.platform.android.util

import com.oe.platform.android.entity.Target
import com.oe.platform.android.monitor.SensorControlFragment
import com.oe.platform.android.styles.sim.DeviceControlFragment
import com.oe.platform.android.styles.sim.SimDeviceTimerFragment
import com.oe.platform.android.white.neutral.R
import com.ws.up.frame.network.NetworkConfig

object PanelSceneHelper {

    // ---- Mode label ----

    fun getModeLabel(dbc: NetworkConfig.DeviceBaseConfig, mode: Int): String? {
        // Modes 0 through 5 each have their own label; any other mode, including negatives, falls
        // to the last label.
        if (dbc.resolvedType != 0x7800 || !dbc.hasManuAndFw() || dbc.manuId != 0x1001) return null
        return when (mode) {
            0 -> "总开关"
            1 -> "窗帘或黑板灯"
            2 -> "杀菌报警器"
            3 -> "上课"
            4 -> "投影"
            5 -> "自习"
            else -> "活动"
        }
    }

    // ---- Name ----

    fun applyPanelTitle(dbc: NetworkConfig.DeviceBaseConfig) {
        // Without manufacturer and firmware info the name is left untouched; for other devices it
        // is reassigned to its own value.
        if (!dbc.hasManuAndFw()) return
        dbc.deviceName = if (dbc.resolvedType == 0x7800 && dbc.manuId == 0x1001) {
            UiUtils.getStringRes(R.string.scane_panel)
        } else {
            dbc.deviceName
        }
    }

    // ---- Pages ----

    fun addPanelPages(dbc: NetworkConfig.DeviceBaseConfig, pages: MutableList<DeviceControlFragment.PageTab>) {
        if (dbc.resolvedType != 0x7800 || !dbc.hasManuAndFw() || dbc.manuId != 0x1001) return
        // Appends after whatever pages the caller has already added, with the devices tab placed
        // before the clock tab.
        pages.add(DeviceControlFragment.PageTab(R.string.devices, SensorControlFragment::class.java))
        pages.add(DeviceControlFragment.PageTab(R.string.clock, SimDeviceTimerFragment::class.java))
    }

    // ---- Icon ----

    fun getPanelIcon(dbc: NetworkConfig.DeviceBaseConfig): Int? {
        return if (dbc.resolvedType == 0x7800 && dbc.hasManuAndFw() && dbc.manuId == 0x1001) {
            R.drawable.scene_panel
        } else null
    }

    // ---- Target status ----

    fun isUsable(dbc: NetworkConfig.DeviceBaseConfig): Boolean {
        // Manufacturer and firmware info alone is enough, so a non-scene device that has that info
        // still counts as usable.
        return dbc.hasManuAndFw() || isSceneType(dbc.resolvedType)
    }

    fun isRecognized(resolvedType: Int): Boolean = isSceneType(resolvedType)

    fun isSupported(resolvedType: Int): Boolean = isSceneType(resolvedType)

    /** Scene codes are the types registered in group 9 of the type table. */
    private fun isSceneType(type: Int): Boolean =
        NetworkConfig.DeviceTypes.isRegistered(type) && NetworkConfig.DeviceTypes.groupOf(type) == 9

    fun isScenePanel(dbc: NetworkConfig.DeviceBaseConfig): Boolean {
        return dbc.resolvedType == 0x7800 && dbc.hasManuAndFw() && dbc.manuId == 0x1001
    }

    fun isPanel(dbc: NetworkConfig.DeviceBaseConfig): Boolean =
        dbc.resolvedType == 0x7800 && dbc.hasManuAndFw() && dbc.manuId == 0x1001

    /**
     * Only the exact value 0x7800 maps to 7; every other input, such as 0x7801 or 0, gives 1.
     */
    fun sceneModeOf(modeIndex: Int): Int = if (modeIndex == 0x7800) 7 else 1

    // ---- Related checker ----

    object PanelTargetChecker {
        fun isPanelTarget(target: Target?): Boolean {
            if (target == null || !target.isDevice) return false
            val subject = target.subject as NetworkConfig.DeviceBaseConfig
            return subject.resolvedType == 0x7800 && subject.hasManuAndFw() && subject.manuId == 0x1001
        }
    }
}

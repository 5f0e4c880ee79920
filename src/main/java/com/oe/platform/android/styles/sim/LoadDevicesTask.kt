/*
 * Groups the device's child devices by unitIndex into devicesBySlot and skips negative indices. It
 * then posts SlotViewsUpdater to repaint the slot rows, and a null network or child list leaves
 * the map unchanged.
 */
package com.oe.platform.android.styles.sim

internal class LoadDevicesTask(private val fragment: SimPlugsFragment) : Runnable {
    override fun run() {
        //1.读取所有从设备
        val network = fragment.globalNetwork
        //相连接的设备
        val devices = network?.getChildren(fragment.device?.devId)
        //按槽分组
        if (devices != null) {
            for (value in devices) {
                val idx = value.unitIndex
                if (idx < 0) {
                    continue
                }
                // When two children share an index, the later one in the list overwrites the
                // earlier one.
                fragment.devicesBySlot[idx] = value
            }
        }
        //2.更新界面
        fragment.postIfAlive(SlotViewsUpdater(fragment))
    }
}

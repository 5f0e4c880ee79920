/*
 * Builds the picker's target list from the global network and hands it, through the binder's
 * main-looper handler, to ShowTargetDialogTask.
 */
package com.oe.platform.android.styles.sim.adapter

import android.content.Context
import com.oe.platform.android.entity.Target
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetworkConfig
import com.ws.utils.ValueCallback

internal class LoadTargetsTask(
    val musicAdapter: MusicTargetAdapter,
    val network: GlobalNetwork,
    val context: Context,
    val onSelect: ValueCallback<Target>
) : Runnable {
    override fun run() {
        val deviceConfs = network.getAllConfigs()
        val groupConfs = network.getAllNodes()
        // Both config lists are sorted in place before filtering, so the result holds devices in
        // name order followed by groups in name order.
        deviceConfs.sortWith(DeviceNameComparator)
        groupConfs.sortWith(GroupNameComparator)
        val list = java.util.ArrayList<Target>()
        for (deviceConfig in deviceConfs) {
            // Null entries are skipped, and a device is added only when its resolved type passes
            // LightTypes.isLight; groups are not filtered by type.
            if (deviceConfig != null && NetworkConfig.DeviceTypes.LightTypes.isLight(deviceConfig.getResolvedType())) {
                list.add(Target(deviceConfig))
            }
        }
        for (groupConfig in groupConfs) {
            if (groupConfig != null) {
                list.add(Target(groupConfig))
            }
        }
        musicAdapter.handler.post(ShowTargetDialogTask(musicAdapter, context, onSelect, list))
    }
}

/*
 * The list of one room that RoomList shows, in two modes. The list mode shows the room's member
 * targets, each by the binder of its kind (as RoomPage picks them). The detail mode shows, for each
 * air-quality sensor of the room, its name and then the readings of its tags. addTarget,
 * removeTarget and updateRoom keep the members in step with network events; refresh redraws.
 */
package com.oe.platform.android.styles.sim.adapter

import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.entity.TagInfo
import com.oe.platform.android.entity.Target
import com.oe.platform.android.styles.sim.SceneActionCategoryBinder
import com.oe.platform.android.styles.sim.device.RoomPage
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetworkConfig
import me.drakeet.multitype.MultiTypeAdapter

class RoomTargetAdapter(fragment: BaseFragment, private val network: GlobalNetwork, targets: List<Target>,
                        room: NetworkConfig.NetworkAddressConfig) : MultiTypeAdapter() {
    private val targets = ArrayList(targets)
    private val rows = ArrayList<Any>()
    private var listMode = true

    init {
        register(Target::class.java).to(DeviceAdapter(true, false), GroupAdapter(true, false),
                SceneItemBinder(true, false), SocketBinder(true, false)).withClassLinker(RoomPage.TargetTypeSelector)
        register(TagInfo::class.java, TagInfoItemBinder())
        register(String::class.java, SceneActionCategoryBinder())
        items = rows
        refresh()
    }

    fun isListMode() = listMode

    fun setListMode(listMode: Boolean) {
        this.listMode = listMode
        refresh()
    }

    fun toggleMode() = setListMode(!listMode)

    fun addTarget(target: Target) {
        if (!targets.contains(target)) targets.add(target)
        refresh()
    }

    fun removeTarget(target: Target) {
        targets.remove(target)
        refresh()
    }

    /** The room itself is not a row here, so a change to it only redraws. */
    fun updateRoom(room: NetworkConfig.NetworkAddressConfig) = refresh()

    /** Rebuilds the rows of the current mode and redraws them. */
    fun refresh() {
        rows.clear()
        if (listMode) {
            rows.addAll(targets)
        } else {
            for (sensor in targets.filter { it.rawType() == NetworkConfig.DeviceTypes.SensorTypes.pollution }) {
                val tags = network.getConfigOrLocal(sensor.uniId())?.tlvs?.protocol?.tlvs ?: continue
                rows.add(sensor.name())
                tags.values.forEach { rows.add(TagInfo.getTagInfo(it)) }
            }
        }
        notifyDataSetChanged()
    }

    fun release() {
        rows.clear()
        targets.clear()
    }
}

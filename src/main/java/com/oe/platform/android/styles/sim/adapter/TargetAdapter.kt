/*
 * Shows a list of Target entries as fixed-width, full-height cells with an icon and a name, and
 * drives their on/off state. Each bind works out whether a cell is enabled and selected from two
 * sources: the shared SdkUtil caches, keyed by short id, and the device objects of the current
 * CoreData network. A click on a tag hands the tag to tagSelectListener. A click on any other
 * target flips the cached switch state and sends an OnOffContext action through SdkUtil.
 */
package com.oe.platform.android.styles.sim.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.constant.Global
import com.oe.platform.android.entity.Target
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.ws.up.frame.CoreData
import com.ws.up.frame.actions.OnOffContext
import com.ws.up.frame.device.BaseDevice
import com.ws.up.frame.network.NetworkConfig
import com.ws.utils.ValueCallback

/**
 * Adapter of horizontal targets.
 */
class TargetAdapter(var targets: ArrayList<Target>, private val itemWidth: Int): RecyclerView.Adapter<IconNameViewHolder>() {

    /**
     * Called with the tag when a tag cell is clicked; while it is null, tag clicks do nothing.
     */
    var tagSelectListener: ValueCallback<NetworkConfig.NetworkAddressConfig>? = null

    init {
        // With stable ids, RecyclerView matches cells by getItemId, so that method must give the
        // same id for the same target on every bind.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconNameViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_horizontal_target, parent, false)
        // Each cell fills the list's height while its width is the fixed
        // itemWidth.
        val layoutParams = RecyclerView.LayoutParams(itemWidth, RecyclerView.LayoutParams.MATCH_PARENT)
        view.layoutParams = layoutParams
        return IconNameViewHolder(view)
    }

    override fun onBindViewHolder(holder: IconNameViewHolder, position: Int) {
        val target = targets[position]
        val targetId = getItemId(position)
        holder.itemView.tag = targetId
        Global.imageLoader.loadTargetIcon(target, holder.icon)
        // The cached switch state is the starting point and counts as off when the id has no
        // entry.
        var isOn = SdkUtil.switchStates[target.shortId()] ?: false
        val temp = SdkUtil.colorTempStates[target.shortId()]
        var isEnable = temp != null && temp == 0
        var device: BaseDevice? = null
        if(target.isDevice()) {
            val gw = CoreData.getInstance().getCurrentNetwork()
            device = gw?.getDevice(target.shortId())
            // A device is enabled only if the current network has it and its connectState is 0; no
            // network or an unknown id means disabled.
            isEnable = device != null && device.connectState == 0
            val config = target.subject as NetworkConfig.DeviceBaseConfig
            if(config.hasUnitIndex()) {
                val unitId = config.parentId
                val unitIndex = config.unitIndex
                // Unit targets take one bit of the parent's deviceTime, and the parent must also
                // have its link flag. For example, unitIndex 2 gives mask 4, and a deviceTime of 5
                // has that bit set, so the cell is on. A missing parent id or a negative index
                // forces off.
                if(unitId == null || unitIndex < 0) isOn = false else {
                    // the unit index selects one bit of the parent device's value
                    val unitDevice = gw?.getDeviceOf(unitId)
                    isOn = unitDevice != null && unitDevice.hasLinkFlag() && unitDevice.deviceTime and (1L shl unitIndex) != 0L
                }
            } else if(device != null) {
                // If the device is not found, the cached switch state from above is kept.
                isOn = device.hasLinkFlag()
            }

        }
        if(target.isDevice() && "OnOff" == NetworkConfig.DeviceTypes.nameOf(target.rawType())) {
            holder.icon.isEnabled = isEnable
            var switched = false
            if(device != null) {
                val deviceConfig = device.configWithoutSync
                // Selected only when the config value at key 50 equals 1; a missing config or key
                // gives -1, so the cell shows off.
                switched = deviceConfig?.readLong(50, -1L) == 1L
            }
            holder.icon.isSelected = switched
        } else {
            holder.icon.isEnabled = true
            holder.icon.isSelected = isOn
        }
        holder.name.text = target.name()
        // This runs before the display-only return, so display-only cells still get these
        // listeners.
        AdapterHelper.setClickListeners(holder, holder.name, holder.icon, target)

        if(NetworkConfig.DeviceTypes.SensorTypes.isSensor(target.rawType())) return
        holder.itemView.setOnClickListener {
            if(target.isTag()) {
                tagSelectListener?.onValue(target.subject as NetworkConfig.NetworkAddressConfig)
                return@setOnClickListener
            }
            // The new state is the opposite of what the icon shows, and it is cached so the next
            // bind starts from it.
            val targetState = !holder.icon.isSelected
            SdkUtil.switchStates[target.shortId()] = targetState
            // Device icons are not flipped here; their selection is worked out again from device
            // state on the next bind.
            if(!target.isDevice()) {
                holder.icon.isSelected = targetState
            }
            SdkUtil.sendAction(target.shortId(), OnOffContext(targetState))
            UiUtils.zoomView(it)
        }
    }

    override fun getItemCount(): Int {
        return targets.size
    }

    override fun getItemId(position: Int): Long {
        // The id comes from the target's hashCode, so targets with equal hashes get equal ids.
        return targets[position].longHashCode(targets[position].hashCode().toLong())
    }

}

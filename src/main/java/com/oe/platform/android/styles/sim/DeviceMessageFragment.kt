/*
 * Shows a message list built from three sources: orphan devices whose linkType is 1, the targets
 * held in Global, and the current network's tag and trigger routes. onCreate registers the item
 * binders and starts the first load. onShown gathers the data inside a Runnable given to
 * runBackgroundTask, marks the kept records read, and then rebuilds the shared items list in
 * runOnUiThread. Each section is preceded by its string resource id, which HeaderBinder renders as
 * a header.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.constant.Global
import com.oe.platform.android.entity.Target
import com.oe.platform.android.styles.sim.adapter.AdapterHelper
import com.oe.platform.android.styles.sim.adapter.HeaderBinder
import com.oe.platform.android.styles.sim.adapter.TriggerHistoryAdapter
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.TintImageView
import com.oe.platform.android.widget.replace.LinearLayoutManager
import com.ws.up.frame.UniId
import com.ws.up.frame.network.NetworkConfig
import me.drakeet.multitype.MultiTypeAdapter

class DeviceMessageFragment : TitleBarFragment() {

    /**
     * Backing list the adapter was built on, so refilling this same instance is what the adapter
     * shows. It holds boxed Int header ids, Target entries, the targets collection as one item,
     * and NetworkMessage records.
     */
    private val items = ArrayList<Any>()
    private val adapter = MultiTypeAdapter(items)
    private val gatewaysNotReadyRes = R.string.gateways_not_ready
    private val resetDeviceRes = R.string.following_device_may_be_reset
    private val abnormalRecordRes = R.string.device_abnormal_record
    /**
     * Maps devId to config for every record that resolved to a device. The same map instance is
     * handed to TriggerHistoryAdapter in onCreate, so entries added during a load are what that
     * binder can look up.
     */
    private val deviceMap = HashMap<UniId, NetworkConfig.DeviceBaseConfig>()

    /**
     * Returns null until the fragment's view exists.
     */
    override fun createTitleBar() =
        view?.findViewById<LinearLayout>(ViewIds.llTitle)

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout =
        inflater.inflate(R.layout.frag_sim_dev_msg, container, false) as LinearLayout

    override fun onContentViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)
        this.view?.findViewById<TintImageView>(ViewIds.ivBack)?.setOnClickListener {
            popBackStackSafely()
        }
        this.view?.findViewById<RecyclerView>(ViewIds.recycler)?.adapter = adapter
        this.view?.findViewById<RecyclerView>(ViewIds.recycler)?.layoutManager =
            LinearLayoutManager(requireView().findViewById<RecyclerView>(ViewIds.recycler)!!.context)
        this.view?.findViewById<RecyclerView>(ViewIds.recycler)?.addItemDecoration(
            UiUtils.createHorizontalDivider(
                requireView().findViewById<RecyclerView>(ViewIds.recycler)!!.context
            )
        )
    }

    override fun onShown() {
        super.onShown()
        (network ?: getCurrentNetwork())?.let { net ->
            runBackgroundTask(Runnable {
                // Only orphan devices whose linkType equals 1 are kept, each wrapped as a Target.
                // A null from getOrphanDevices leaves gateways null, and that section is then
                // skipped.
                val gateways = net.getOrphanDevices()?.filter { it.linkType == 1 }?.map { Target(it) }
                val records =
                    net.getAllMessages()?.filter { it.type in arrayOf("tag", "trigger") }
                        ?.toMutableList()
                // Sorting is skipped for zero or one record; otherwise it is newest first, so
                // occurUtc values 100, 300, 200 become 300, 200, 100.
                records?.takeIf { it.size > 1 }?.sortWith(NewestMessageFirstComparator())
                val detached = ArrayList<NetworkConfig.NetworkMessage>()
                val found = HashMap<UniId, NetworkConfig.DeviceBaseConfig>()
                records?.forEach {
                    val device = net.getConfigOrLocal(it.targetId)
                    // Records with no config for their targetId are collected here and removed
                    // after the loop, because removing them inside forEach would throw
                    // ConcurrentModificationException.
                    if (device == null) {
                        detached.add(it)
                    } else {
                        found[device.devId] = device
                    }
                }
                records?.removeAll(detached)
                // Mark record as read
                records?.forEach {
                    // This runs after the removal, so only records tied to a known device are
                    // marked, and records already marked Read are not marked again.
                    if (it.status != NetworkConfig.NetworkMessage.MessageStatus.Read)
                        net.markRead(it)
                }
                runOnUiThread {
                    // Example: two gateways, no targets and three records give the items gateway
                    // header, g1, g2, record header, r1, r2, r3.
                    deviceMap.putAll(found)
                    items.clear()
                    if (gateways?.isNotEmpty() == true) {
                        items.add(gatewaysNotReadyRes)
                        items.addAll(gateways)
                    }
                    val targets = Global.getTargets()
                    if (targets.isNotEmpty()) {
                        items.add(resetDeviceRes)
                        // The whole targets collection is added as a single item rather than
                        // spread out.
                        items.add(targets)
                    }
                    if (records?.isNotEmpty() == true) {
                        items.add(abnormalRecordRes)
                        items.addAll(records)
                    }
                    adapter.notifyDataSetChanged()
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AdapterHelper.registerBinders(adapter)
        // Header ids sit in the Any list as boxed Integer, so the binder is registered on the
        // boxed class rather than on primitive int.
        adapter.register(Int::class.javaObjectType, HeaderBinder())
        adapter.register(NetworkConfig.NetworkMessage::class.java, TriggerHistoryAdapter(deviceMap))
        // Starts the first load from onCreate, before the content view exists; the UI step touches
        // only items and the adapter.
        onShown()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

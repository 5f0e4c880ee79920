/*
 * Shows the tag entries of one device, picked by the shortId argument, as a spaced list with an
 * empty-state text and a last-update time. onViewCreated resolves the network and device,
 * registers a config listener and seeds the adapter. It then replays the device's current config
 * through that listener so the data shows at once, and schedules a config refetch on the serial
 * pool. The listener passes matching configs to TagInfoAdapter.updateTags, which rebuilds its
 * sorted list on the posted path. The listener is removed with the view because it reads views
 * through requireView.
 */
package com.oe.platform.android.styles.sim

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.entity.TagInfo
import com.oe.platform.android.styles.sim.adapter.AdapterHelper
import com.oe.platform.android.styles.sim.adapter.TagInfoHolder
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.replace.LinearLayoutManager
import com.ws.up.frame.CoreData
import com.ws.up.frame.device.BaseDevice
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetworkConfig
import com.ws.up.frame.network.NetworkEventDispatcher
import com.ws.utils.TaskPool
import com.ws.utils.logging.Logger

class SimPollutionFragment : BaseFragment() {
    /**
     * Read from the shortId argument; stays 0 when the arguments or the key are absent.
     */
    private var tagShortId: Int = 0
    /**
     * Set once the network is known; used both to filter config events and as the source of the
     * shown data.
     */
    private var session: BaseDevice? = null
    private val logTag = SimPollutionFragment::class.java.simpleName


    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): LinearLayout {
        return inflater.inflate(
            R.layout.frag_sim_pollution,
            container, false
        ) as LinearLayout
    }

    override fun needsBottomSpace(): Boolean {
        return false
    }

    /**
     * Unregisters the listener so that no later config event reaches requireView on a destroyed
     * view, which would throw IllegalStateException.
     */
    override fun onViewDestroyedHook() {
        super.onViewDestroyedHook()
        // Remove listeners...
        CoreData.getInstance().networkListeners.remove(listener)
    }

    /**
     * A fresh message used only to seed the adapter before the device's own data is replayed.
     */
    private val tlvs = NetworkConfig.ProtocolMessage()


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tagShortId = arguments?.getInt("shortId", 0) ?: 0
        // Falls back to the current network; if that is also null, a toast with code 1004 is shown
        // and nothing else is set up, so no listener is registered.
        if (network == null) {
            network = currentNetwork
        }
        if (network == null) {
            UiUtils.showShortToast(UiUtils.getStringRes(R.string.error_code) + "1004")
            return
        }
        session = network!!.getDevice(tagShortId)
        CoreData.getInstance().networkListeners.add(listener)
        requireView().findViewById<RecyclerView>(ViewIds.recycler).adapter =
            TagInfoAdapter(tlvs)
        requireView().findViewById<RecyclerView>(ViewIds.recycler).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(ViewIds.recycler).addItemDecoration(
            SpacingDecoration()
        )
        // Show the data the device already holds right away
        listener.onDeviceStatusChanged(network!!, session?.currentConfig(), 0)
        // Asks the device to fetch its config again, run on the serial pool with the 15000 and 200
        // timing values; any change reaches the list only if it comes back as a config event.
        TaskPool.getSerialPool().schedule(object : Runnable {
            override fun run() {
                session?.getNetworkConfig(true)
            }
        }, 15_000, 200)
    }

    override fun isFullScreen(): Boolean {
        return true
    }

    private val listener = object : NetworkEventDispatcher.NoOpNetworkListener() {
        override fun onDeviceStatusChanged(network: GlobalNetwork, config: NetworkConfig.DeviceBaseConfig?, op: Int) {
            // Only events whose config equals the session's current one pass; with no session both
            // sides are null, so the check passes and updateTags receives null, logs it and
            // returns.
            if (config == session?.currentConfig()) {
                val data = session?.configWithoutSync
                // The adapter is looked up through the view on every event, so this needs a live
                // view.
                val adapter = requireView().findViewById<RecyclerView>(ViewIds.recycler)
                    .adapter as TagInfoAdapter
                adapter.updateTags(data)
                Logger.debug(logTag, data?.protocol?.tlvs?.toString() ?: "No tags!")
            }
        }
    }

    /**
     * Keeps its own sorted copy of the tag entries, replaced as a whole on each update.
     */
    inner class TagInfoAdapter(tlvs: NetworkConfig.ProtocolMessage) :
        RecyclerView.Adapter<TagInfoHolder>() {

        private val tags: ArrayList<TagInfo> = ArrayList()

        init {
            setHasStableIds(true)
            updateTags(tlvs)
        }

        override fun getItemCount(): Int {
            return tags.size
        }

        /**
         * Stable ids come from the tag id, falling back to the position when the tag or its id is
         * null; for example, such an entry at position 2 gets id 2.
         */
        override fun getItemId(position: Int): Long {
            return tags[position].tag?.tag?.toLong() ?: position.toLong()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagInfoHolder {
            return TagInfoHolder(
                LayoutInflater.from(activity).inflate(
                    TagInfoHolder.getLayoutRes(),
                    parent,
                    false
                )
            )
        }

        override fun onBindViewHolder(holder: TagInfoHolder, position: Int) {
            val tag = tags[position]
            AdapterHelper.bindTagInfo(holder, tag)
        }

        /**
         * Null data is logged and dropped, leaving the current list as it is. Otherwise the
         * rebuild runs through postIfAlive: entries whose key passes TagInfo.valid are converted,
         * sorted by tag id with null ids first, and replace the old list before a full refresh.
         */
        fun updateTags(data: NetworkConfig.ProtocolMessage?) {
            if (data == null) {
                Logger.error("TagInfoAdapter", "Ignored update tlv data.")
                return
            }
            postIfAlive(object : Runnable {
                override fun run() {
                    val imTags = ArrayList<TagInfo>()
                    val tlvs = data.protocol.tlvs
                    for ((Key, value) in tlvs) {
                        if (TagInfo.valid(Key)) {
                            imTags.add(TagInfo.getTagInfo(value))
                        }
                    }
                    tags.clear()
                    tags.addAll(imTags.sortedBy {
                        it.tag?.tag
                    })
                    // The empty-state text follows the filtered list, so a message whose keys all
                    // fail TagInfo.valid shows it as well.
                    requireView().findViewById<TextView>(ViewIds.tvError)
                        .visibility =
                        if (tags.isEmpty()) View.VISIBLE else View.GONE
                    // Stamps the time of this rebuild, not a time carried by the data.
                    requireView().findViewById<TextView>(ViewIds.tvLast).text =
                        getString(
                            R.string.last_update,
                            UiUtils.formatDateTimeWithRelative(System.currentTimeMillis())
                        )
                    notifyDataSetChanged()
                }
            })

        }
    }

    class SpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State,
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            // Every item gets 8dp on its left, right and bottom, and only the first item gets 8dp
            // on top. Items 0 and 1 are therefore 8dp apart (item 0's bottom) rather than 16dp,
            // and both list edges still get 8dp.
            val gap = UiUtils.dpToPx(8f)
            outRect.left = gap
            if (parent.getChildLayoutPosition(view) == 0) {
                outRect.top = gap
            }
            outRect.bottom = gap
            outRect.right = gap
        }
    }
}

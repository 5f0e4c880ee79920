/*
 * Shows one room in a pull-to-refresh RecyclerView that switches between two lists: the room's
 * member targets, and the tag readings of its air-quality sensors. setRoomData stores the room
 * tag, its targets and the sensor subset, fills tagCache from each sensor's device config and
 * shows the member list. Each pull flips showingRoomList and rebuilds the shared items list, which
 * the MultiTypeAdapter renders by element class. A NetworkEventDispatcher callback, registered at
 * construction and removed in stop(), posts renames, removals and header changes onto the handler.
 */
package com.oe.platform.android.styles.sim.device

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.App
import com.oe.platform.android.ViewIds
import com.oe.platform.android.common.RecentTargets
import com.oe.platform.android.constant.Global
import com.oe.platform.android.entity.TagInfo
import com.oe.platform.android.entity.Target
import com.oe.platform.android.styles.sim.RoomEditFragment
import com.oe.platform.android.styles.sim.SceneActionCategoryBinder
import com.oe.platform.android.styles.sim.adapter.DeviceAdapter
import com.oe.platform.android.styles.sim.adapter.GroupAdapter
import com.oe.platform.android.styles.sim.adapter.SceneItemBinder
import com.oe.platform.android.styles.sim.adapter.SocketBinder
import com.oe.platform.android.styles.sim.adapter.TagBinder
import com.oe.platform.android.styles.sim.adapter.TagInfoItemBinder
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.ThemeColors
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.v.MainThreadTask
import com.oe.platform.android.w.BooleanCallback
import com.oe.platform.android.w.IntCallback
import com.oe.platform.android.w.StringCallback
import com.oe.platform.android.support.ScrollReporter
import com.peldebex.widget.dialog.MessageDialog
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.ClassicsHeader
import com.oe.platform.android.widget.ItemSpaceDecoration
import com.oe.platform.android.widget.replace.LinearLayoutManager
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.ws.up.base.protocol.BaseProt
import com.ws.up.frame.CoreData
import com.ws.up.frame.UniId
import com.ws.up.frame.actions.OnOffContext
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetworkConfig
import com.ws.up.frame.network.NetworkEventDispatcher
import com.ws.up.ui.config.UiFeedbackHelper
import com.ws.utils.Schedulers
import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.MultiTypeAdapter
import java.util.concurrent.atomic.AtomicInteger

/**
 * useCard picks card styling: spaced items and rounded row backgrounds instead of horizontal
 * dividers.
 */
class RoomPage(private val inflater: LayoutInflater, group: ViewGroup?, private val useCard: Boolean) :
    MainThreadTask(), OnRefreshListener {

    /**
     * Inflated with attachToRoot false, so the caller must add getView() to its own parent.
     */
    private val refreshLayout: SmartRefreshLayout =
        inflater.inflate(R.layout.page_sim_room, group, false) as SmartRefreshLayout
    /**
     * Backing list owned by the adapter; it holds the room Tag header, Target rows, the
     * emptyMarker placeholder, String section titles and TagInfo rows, and every change to it is
     * followed by an adapter notification.
     */
    private val items = ArrayList<Any>()
    /**
     * All members of the room as passed to setRoomData; network callbacks only react to targets
     * found here.
     */
    private val targets = ArrayList<Target>()
    /**
     * The subset of targets whose raw type is pollution (air quality), holding the same instances; it drives
     * the tag list.
     */
    private val sensorTargets = ArrayList<Target>()
    /**
     * Sensor uniId to its TagInfo rows, so removeTarget can drop exactly that sensor's rows from
     * items.
     */
    private val tagCache = HashMap<UniId, List<TagInfo>>()
    /**
     * Placeholder with empty ids and name until setRoomData supplies the real room.
     */
    private var room = NetworkConfig.NetworkAddressConfig(UniId(0L, 0L), UniId(0L, 0L), "", 0)

    private val adapter = MultiTypeAdapter(items)

    private val helper = ScrollReporter()
    /**
     * A single instance whose value never changes; it stands in as the "room is empty" row, and
     * its identity hash gives that row a fixed id.
     */
    private val emptyMarker = AtomicInteger(0)

    val isCompact get() = useCard

    override fun getView(): SmartRefreshLayout = refreshLayout

    /**
     * Read once at construction, so events from any other network are ignored by matches.
     */
    private val network: GlobalNetwork? = CoreData.getInstance().getCurrentNetwork()
    /**
     * Built once for the recycler; showRoomList fires it with the idle state, while showDeviceList
     * removes it from the recycler.
     */
    private val scrollListener = ScrollReporter.attachScrollListener(
        refreshLayout.findViewById(
            ViewIds.recycler
        ), items, helper
    )

    // true while the room's targets are listed, false while the tag info list is shown
    private var showingRoomList = true

    /**
     * Events may arrive off the main thread, so each handler filters first and then posts the list
     * change through handler.
     */
    private val networkListener = object : NetworkEventDispatcher.NoOpNetworkListener() {
        // Both conditions are needed: the event must come from the network captured at
        // construction and concern a member of this room.
        private fun matches(net: GlobalNetwork, target: Target): Boolean {
            return net == network && targets.contains(target)
        }

        override fun onDeviceStatusChanged(
            net: GlobalNetwork?,
            device: NetworkConfig.DeviceBaseConfig?,
            i: Int
        ) {
            net ?: return
            device ?: return
            val changed = Target(device)
            if (!matches(net, changed)) {
                return
            }
            // targets is checked again inside the post because a removal may have run between the
            // filter and this block.
            handler.post {
                if (targets.contains(changed)) {
                    val index = targets.indexOf(changed)
                    val target = targets[index]
                    // The stored instance is renamed rather than replaced, so its position in
                    // items and in sensorTargets is kept.
                    target.rename(changed.name())
                    // While the tag list is shown, a sensor's name is copied into its String
                    // section title, so the list is rebuilt rather than only redrawn.
                    if (sensorTargets.contains(target) && !showingRoomList) {
                        showDeviceList()
                    } else
                        adapter.notifyDataSetChanged()
                }
            }
        }

        // Tag value changes are not filtered by network or room; every one redraws all rows.
        override fun onDeviceTlvsChanged(net: GlobalNetwork?, device: NetworkConfig.DeviceBaseConfig?, state: com.ws.up.base.protocol.TlvMap?) {
            net ?: return
            state ?: return
            handler.post {
                adapter.notifyDataSetChanged()
            }
        }

        override fun onAddressChanged(net: GlobalNetwork?, tag: NetworkConfig.NetworkAddressConfig?, i: Int) {
            net ?: return
            tag ?: return
            if (net != network || Target(tag) != Target(room)) {
                return
            }
            handler.post {
                // The old header is removed by equality and the new tag is added at the end of
                // items.
                items.remove(room)
                room = tag
                items.add(room)
                adapter.notifyDataSetChanged()
            }
        }

        override fun onTripleChanged(net: GlobalNetwork?, relation: NetworkConfig.NetworkTripleConfig?, i: Int) {}

        override fun onDeviceRemoved(net: GlobalNetwork?, device: NetworkConfig.DeviceBaseConfig?) {
            // The base implementation runs before the null checks, so it sees every removal.
            super.onDeviceRemoved(net, device)
            net ?: return
            device ?: return
            val removed = Target(device)
            if (!matches(net, removed)) {
                return
            }
            handler.post {
                removeTarget(removed)
            }
        }

        override fun onContentRemoved(net: GlobalNetwork?, group: NetworkConfig.ContentTrans?) {
            net ?: return
            group ?: return
            val removed = Target(group)
            if (!matches(net, removed)) {
                return
            }
            handler.post {
                removeTarget(removed)
            }
        }

        override fun onNetworkUpdated(net: GlobalNetwork?) {
            net ?: return
            handler.post {
                adapter.notifyDataSetChanged()
            }
        }
    }

    init {
        // The recycler is looked up by ViewIds.recycler on each use; the layout must contain a
        // view with that id.
        refreshLayout.findViewById<RecyclerView>(ViewIds.recycler).layoutManager =
            LinearLayoutManager(inflater.context)
        refreshLayout.findViewById<RecyclerView>(ViewIds.recycler).addItemDecoration(
            if (useCard) ItemSpaceDecoration()
            else UiUtils.createHorizontalDivider(inflater.context)
        )
        refreshLayout.setRefreshHeader(ClassicsHeader(inflater.context))
        refreshLayout.setEnableLoadMore(false)
        refreshLayout.setOnRefreshListener(this)
        // Must follow setRefreshHeader, because updateHeaderText casts the current header to
        // ClassicsHeader.
        updateHeaderText()
        adapter.apply {
            // Stable ids require each binder to supply getItemId, which the header and empty-row
            // binders do below.
            setHasStableIds(true)
            // One Target class maps to five binders, and TargetTypeSelector picks one per row by
            // the target's kind.
            register(
                Target::class.java
            ).to(
                DeviceAdapter(true, useCard),
                GroupAdapter(true, useCard),
                SceneItemBinder(true, useCard),
                SocketBinder(true, useCard),
                TagBinder(true, useCard)
            ).withClassLinker(
                RoomPage.TargetTypeSelector
            )
            register(
                TagInfo::class.java,
                TagInfoItemBinder()
            )
            register(NetworkConfig.NetworkAddressConfig::class.java, RoomHeaderBinder())
            // AtomicInteger and String rows are only the emptyMarker placeholder and sensor
            // section titles, so these registrations cover exactly those markers.
            register(AtomicInteger::class.java, EmptyRoomBinder(useCard))
            register(String::class.java, SceneActionCategoryBinder())
        }
        refreshLayout.findViewById<RecyclerView>(ViewIds.recycler).adapter = adapter

        // Paired with removeListener in stop(); without stop() the callback keeps this page
        // reachable.
        CoreData.getInstance().networkListeners.add(networkListener)
    }

    /**
     * Clears the target from every structure, and for a sensor also removes its section title and
     * its cached tag rows. items.remove removes only the first equal element.
     */
    private fun removeTarget(target: Target) {
        targets.remove(target)
        items.remove(target)
        items.remove(target.name())
        tagCache.remove(target.uniId())?.let {
            items.removeAll(it)
        }
        sensorTargets.remove(target)
        adapter.notifyDataSetChanged()
    }

    inner class EmptyRoomBinder(private val useCard: Boolean) :
        ItemViewBinder<AtomicInteger, EmptyRoomViewHolder>() {
        override fun getItemId(item: AtomicInteger): Long {
            // AtomicInteger does not override hashCode, so this is the identity hash of
            // emptyMarker and stays the same for the page's life.
            return item.hashCode().toLong()
        }

        override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): EmptyRoomViewHolder {
            return EmptyRoomViewHolder(inflater.inflate(R.layout.item_room_empty, parent, false))
        }

        override fun onBindViewHolder(holder: EmptyRoomViewHolder, item: AtomicInteger) {
            if (useCard)
                holder.itemView.setBackgroundResource(R.drawable.round_rect_white_alpha)
            holder.addView.background = UiUtils.getTintedDrawable(
                R.drawable.round_rect_orange,
                ThemeColors.getThemeMode()
            )
            holder.addView.setOnClickListener {
                // room is read when clicked, not when bound, so the edit screen gets the room set
                // by the latest setRoomData.
                val args = Bundle().apply {
                    putString("name", room.name)
                    putString("uniId", room.tagID.toString())
                }
                App.currentActivity?.currentFragment
                    ?.openFragmentWith(RoomEditFragment::class.java, args)
            }
        }
    }

    class HeaderLongClickListener(private val holder: SummaryViewHolder) :
        View.OnLongClickListener {
        override fun onLongClick(view: View?): Boolean {
            // A long press on the summary opens the same actions as the more button; returning
            // true consumes the event.
            holder.moreView.callOnClick()
            return true
        }
    }

    class DeviceActionClickListener(private val tag: NetworkConfig.NetworkAddressConfig) : View.OnClickListener {
        override fun onClick(v: View?) {
            // The three result callbacks do nothing, so any result from the dialog is not passed
            // back to this page.
            SdkUtil.showMoreDialogForCurrent(
                Target(tag),
                false,
                NoopIntCallback,
                NoopStringCallback,
                NoopBooleanCallback,
                RoomEditFragment::class.java
            )
        }

        object NoopIntCallback : IntCallback {
            override fun onValue(value: Int) {}
        }

        object NoopStringCallback : StringCallback {
            override fun onText(text: String) {}
        }

        object NoopBooleanCallback : BooleanCallback {
            override fun onChanged(value: Boolean) {}
        }
    }

    class RoomDetailClickListener(private val tag: NetworkConfig.NetworkAddressConfig) : View.OnClickListener {
        /**
         * Unlike the empty-room button, this uses the tag captured at bind time.
         */
        override fun onClick(v: View?) {
            val args = Bundle().apply {
                putString("uniId", tag.tagID.toString())
                putString("name", tag.name)
            }
            App.currentActivity
                ?.currentFragment?.openFragmentWith(
                    RoomEditFragment::class.java,
                    args
                )
        }
    }

    inner class RoomHeaderBinder : ItemViewBinder<NetworkConfig.NetworkAddressConfig, SummaryViewHolder>() {
        /**
         * Header id comes from the tag's hashKey, the same value stored in itemView.tag below.
         */
        override fun getItemId(item: NetworkConfig.NetworkAddressConfig): Long = item.hashKey()
        override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): SummaryViewHolder {
            val view = inflater.inflate(R.layout.header_room, parent, false)
            return SummaryViewHolder(view)
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(header: SummaryViewHolder, tag: NetworkConfig.NetworkAddressConfig) {
            // Without a current network the row keeps whatever a previous bind left in it.
            val network = CoreData.getInstance().getCurrentNetwork() ?: return
            header.nameView.text = tag.name
            val hashKey = tag.hashKey()

            header.itemView.tag = hashKey
            // Label plus member count, e.g. five targets append 5 to the room_member_count string.
            header.countView.text = UiUtils.getStringRes(R.string.room_member_count) + targets.size
            Global.imageLoader.loadRoomIconById(tag.tagID, header.coverView)
            header.offView.isEnabled = true
            header.onView.isEnabled = true
            if (isCompact) {
                header.itemView.background =
                    UiUtils.getDrawable(R.drawable.round_rect_white_alpha)
            }

            // One listener serves both buttons and tells them apart by which view was clicked.
            val listener = HeaderClickListener(tag, network, header)
            header.onView.setOnClickListener(listener)
            header.offView.setOnClickListener(listener)
            header.summaryContainer.setOnClickListener(RoomDetailClickListener(tag))
            header.moreView.setOnClickListener(DeviceActionClickListener(tag))
            header.summaryContainer.setOnLongClickListener(HeaderLongClickListener(header))
        }

        inner class HeaderClickListener(
            private val tag: NetworkConfig.NetworkAddressConfig,
            private val network: GlobalNetwork,
            private val header: SummaryViewHolder
        ) : View.OnClickListener {
            override fun onClick(view: View?) {
                // The room is pushed to the recent list before the command is sent.
                RecentTargets.pushRecent(Target(tag), null)
                UiFeedbackHelper.ViewAnimators.animate(
                    view,
                    UiFeedbackHelper.ViewAnimators.AnimConfig().apply {
                        setAmplitude(1.00005f)
                        setDuration(0.382f)
                    }
                ).start()
                // The on/off command runs on the serial pool, so clicks dispatch in order and off
                // the main thread; on is sent only when the clicked view is onView.
                Schedulers.getSerialPool().execute(Runnable {
                    network.getSession(tag.tagID).dispatchReply(OnOffContext(view == header.onView), null)
                })
                // Both buttons stay disabled while the room's members apply the command, to stop
                // repeated taps.
                header.offView.isEnabled = false
                header.onView.isEnabled = false
                // The delay grows with room size: 120 ms per target plus 380 ms, e.g. 5 targets
                // give 980 ms.
                handler.postDelayed({
                    header.offView.isEnabled = true
                    header.onView.isEnabled = true
                }, 120 * targets.size + 380L)
            }
        }
    }

    /**
     * Rebuilds cache entries from each sensor's device config, overwriting earlier entries and
     * sorting rows by tag id. Sensors without a device in the network or without tags keep their
     * old entry.
     */
    private fun loadTagCache(network: GlobalNetwork) {
        for (target in sensorTargets) {
            val tags = network.getConfigOrLocal(target.uniId())?.tlvs?.protocol?.tlvs ?: continue
            val tagInfos = ArrayList<TagInfo>()
            for (i in tags.keys) {
                // Walks the table by key and reads each value back, so every table entry becomes
                // one row.
                val info = TagInfo.getTagInfo(tags[i])
                tagInfos.add(info)
            }
            if (tagInfos.isNotEmpty())
                // Only non-empty lists are stored here, unlike setRoomData, which stores empty
                // lists too.
                tagCache[target.uniId()] = tagInfos.sortedWith(TagOrderComparator())
        }
    }

    private fun onNoDeviceTags() {

    }

    private fun addSampleTags() {
        // Fixed demonstration rows shown when the room has no air-quality sensor; they come from
        // no device.
        items.add(
            TagInfo(
                BaseProt.TlvIntProt(35, 25L),
                R.drawable.token_temperature,
                R.string.tag_temp, R.string.tag_u_temp_centigrade, R.string.tag_un_temp_centigrade,
                25L, 25.0
            )
        )
        items.add(
            TagInfo(
                BaseProt.TlvIntProt(36, 33L),
                R.drawable.token_humidity,
                R.string.tag_humidity, R.string.tag_u_humidity, R.string.tag_un_humidity,
                33L, 33.0
            )
        )
        items.add(
            TagInfo(
                BaseProt.TlvIntProt(80, 225L),
                R.drawable.token_light,
                R.string.tag_light, R.string.tag_u_light, R.string.tag_un_light,
                225L, 225.0
            )
        )
        items.add(
            TagInfo(
                BaseProt.TlvIntProt(41, 1L),
                R.drawable.token_air,
                R.string.tag_air, R.string.tag_u_aq, R.string.tag_un_aq,
                1L, 1.0
            )
        )
    }

    private fun addTagsToItems() {
        // noTags stays true until at least one sensor adds rows.
        var noTags = true
        for (target in sensorTargets) {
            val tagInfos = tagCache[target.uniId()] ?: continue
            if (tagInfos.isEmpty()) continue
            noTags = false
            // The sensor's name is added as a String section title before its rows.
            items.add(target.name())
            items.addAll(tagInfos)
        }
        if (noTags) {
            onNoDeviceTags()
        }
    }

    override fun stop() {
        // The listener is removed before the base stop runs.
        CoreData.getInstance().networkListeners.remove(networkListener)
        super.stop()
    }

    private fun updateHeaderText() {
        (refreshLayout.refreshHeader as ClassicsHeader).apply {
            pulling = UiUtils.getStringRes(
                if (showingRoomList) R.string.pull_to_see_room_detail
                else R.string.pull_to_list
            )
            release = UiUtils.getStringRes(
                if (showingRoomList) R.string.release_to_see_room_detail
                else R.string.release_to_list
            )
            finish = UiUtils.getStringRes(
                if (showingRoomList) R.string.room_detail
                else R.string.device_list
            )
            // Refreshing reuses the finish label, because the switch completes at once.
            refreshing = finish
        }
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // Pull-to-refresh serves only as a mode toggle: the refresh ends at once and the flag
        // flips.
        this.refreshLayout.finishRefresh()
        showingRoomList = !showingRoomList
        updateHeaderText()
        if (showingRoomList)
            showRoomList()
        else showDeviceList()
    }

    /**
     * add header ,and device list
     */
    private fun showRoomList() {
        // The flag is set here too, so calls from setRoomData leave the header labels and the mode
        // in step.
        showingRoomList = true
        items.clear()
        items.add(room)
        // An empty room shows the header plus the single add-device placeholder row.
        if (targets.isEmpty()) {
            items.add(emptyMarker)
        } else
            items.addAll(targets)
        adapter.notifyDataSetChanged()
        // State 0 is RecyclerView.SCROLL_STATE_IDLE, so the reporter handles the new list as if
        // scrolling had just stopped.
        scrollListener.onScrollStateChanged(
            refreshLayout.findViewById<RecyclerView>(ViewIds.recycler),
            0
        )
    }

    /**
     * add header, and tag info list grouped by device
     */
    private fun showDeviceList() {
        // Rebuilds items as header, then for each sensor with tags a name title followed by its
        // rows.
        showingRoomList = false
        items.clear()
        items.add(room)
        if (sensorTargets.isEmpty()) {
            // Without sensors a sample-data title and the fixed sample rows are shown, and a tip
            // dialog explains why.
            items.add(UiUtils.getStringRes(R.string.sample_data))
            addSampleTags()

            //show tips dialog
            val activity = (App.currentActivity ?: return)
            MessageDialog(activity).also {
                it.setTitle(
                    UiUtils.getStringRes(R.string.cozy_tips)
                )
                it.setMessage(
                    UiUtils.getStringRes(R.string.no_air_quality_device)
                )
                it.setCancelVisible(false)
                it.setButtonListener(
                    DismissClickListener
                )
                it.show()
            }
        } else {
            // With no network captured at construction the method returns here without notifying
            // the adapter.
            val currentNetwork = (network ?: return)
            loadTagCache(currentNetwork)
            addTagsToItems()
            // Reports every sensor index, e.g. three sensors give the range 0 to 2.
            helper.reportVisibleItems(sensorTargets, 0, sensorTargets.size)
        }
        // The scroll listener is removed while the tag list is shown.
        refreshLayout.findViewById<RecyclerView>(ViewIds.recycler)
            .removeOnScrollListener(
                scrollListener
            )
        adapter.notifyDataSetChanged()
    }

    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    class TagOrderComparator : Comparator<TagInfo> {
        override fun compare(o1: TagInfo, o2: TagInfo): Int {
            // Sorts rows by tag id ascending; a row without a tag counts as id 0.
            return compareValues(o1.tag?.tag ?: 0, o2.tag?.tag ?: 0)
        }
    }

    object TargetTypeSelector : ClassLinker<Target> {
        override fun index(
            position: Int,
            target: Target
        ): Class<out ItemViewBinder<Target, *>> {
            // Checks run in order, so a target that is both a scene and a group gets the scene
            // binder; only non-scene, non-group, non-tag targets are tested for a switch raw type.
            return when {
                target.isScene() -> SceneItemBinder::class.java
                target.isGroup() -> GroupAdapter::class.java
                target.isTag() -> TagBinder::class.java
                NetworkConfig.DeviceTypes.SwitchTypes.isSwitch(target.rawType()) -> {
                    SocketBinder::class.java
                }
                else -> DeviceAdapter::class.java
            }
        }

    }

    /**
     * Replaces the room, its members and sensors, shows the member list, then rebuilds tagCache
     * for the new sensors.
     */
    fun setRoomData(tag: NetworkConfig.NetworkAddressConfig, targets: List<Target>) {
        room = tag
        this.targets.clear()
        this.targets.addAll(targets)

        // Only air-quality (pollution) targets feed the tag list.
        val tags = targets.filter {
            it.rawType() == NetworkConfig.DeviceTypes.SensorTypes.pollution
        }
        sensorTargets.clear()
        sensorTargets.addAll(tags)
        // The member list is shown before tagCache is rebuilt, since only the tag list reads the
        // cache.
        showRoomList()
        network?.let {
            tagCache.clear()
            for (target in tags) {
                val values = it.getConfigOrLocal(target.uniId())?.tlvs?.protocol?.tlvs ?: continue
                val tagInfos = ArrayList<TagInfo>()
                // A failure partway keeps the rows read before it, and that partial list is still
                // stored.
                try {
                    for (i in values.keys) {
                        val info = TagInfo.getTagInfo(values[i])
                        tagInfos.add(info)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Stored unsorted and even when empty; addTagsToItems skips empty lists, and
                // showDeviceList re-sorts through loadTagCache.
                tagCache[target.uniId()] = tagInfos
            }
        }
    }

    fun refreshRoomHeader() {
        // Looks the header up by equality; when the tag list was rebuilt without it, nothing is
        // redrawn.
        val index = items.indexOf(room)
        if (index == -1) return
        adapter.notifyItemChanged(index)
    }

    fun releaseHelper() {
        // Releases the scroll reporter shared by both lists.
        helper.onStart()
    }

    fun scrollToTop() {
        // The page's listener is fired once with the idle state for the current items.
        scrollListener.onScrollStateChanged(
            refreshLayout.findViewById<RecyclerView>(ViewIds.recycler), 0
        )
    }
}

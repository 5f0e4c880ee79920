/*
 * Shows the timer screen for the current network. One tab lists devices and groups, each of which
 * can expand into its timer rows, and the other tab lists task group names that open an
 * OnlineTimerFragment. onShown reads configs and online timers from network into the fragment's
 * fields, then builds displayItems, one mixed list in which each item's class picks its binder in
 * the MultiTypeAdapter. Expanding a device whose timers were never read inserts a loading row and
 * asks TimerCache to read them, and taskListener later replaces that row with the fetched items.
 * networkListener keeps displayItems in step as devices and groups are added, changed or
 * removed, and reloads everything when the network switches.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.common.TimerCache
import com.oe.platform.android.constant.Global
import com.oe.platform.android.entity.Target
import com.oe.platform.android.support.IdRunnable
import com.oe.platform.android.support.ScrollReporter
import com.oe.platform.android.styles.sim.adapter.LocalTimerAdapter
import com.oe.platform.android.styles.sim.adapter.OnlineTimerAdapter
import com.oe.platform.android.styles.sim.adapter.SpaceBinder
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.ThemeColors
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.TintImageView
import com.oe.platform.android.widget.replace.LinearLayoutManager
import com.ws.up.frame.CoreData
import com.ws.up.frame.TransactionQueue
import com.ws.up.frame.UniId
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetworkConfig
import com.ws.up.frame.network.NetworkConfig.ContentTrans
import com.ws.up.frame.network.NetworkConfig.CreateRunItem
import com.ws.up.frame.network.NetworkConfig.DeviceBaseConfig
import com.ws.up.frame.network.NetworkEventDispatcher
import com.ws.utils.logging.Logger
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.MultiTypeAdapter
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class TimerListFragment : TitleBarFragment() {

    /**
     * Names that TaskGroupAdapter shows on the group tab. The whole list is replaced at the end of
     * each onShown post.
     */
    private val taskGroupNames: ArrayList<String> = ArrayList()
    /**
     * Stays false until the first onShown post has filled taskGroupNames, so the tab listener
     * never shows the empty hint before the names are known.
     */
    private var loaded: Boolean = false
    /**
     * Section header rows. These strings sit in displayItems and are found by equality when
     * removed, so each is resolved once, when the fragment is constructed.
     */
    private val devicesTitle: String = UiUtils.getStringRes(R.string.devices)
    private val groupsTitle: String = UiUtils.getStringRes(R.string.groups)
    /**
     * Placed in displayItems as a boxed Integer, which SpaceBinder renders as the gap between the
     * device and group sections. List lookups use equals, so contains(placeholderId) and
     * remove(placeholderId) match any Integer 0 row.
     */
    private var placeholderId = 0


    /**
     * Rows in display order: devicesTitle, the device configs, placeholderId, groupsTitle, then
     * the group configs. An expanded device is followed by its local TimerItems, then its online
     * CreateRunItems (or its empties marker when both are empty), and finally its Target. A device
     * whose timers are being read has its loadings flag directly after it instead. The adapter is
     * handed this same list object, so every edit here must be followed by a notify call.
     */
    private val displayItems = ArrayList<Any>()
    /**
     * Online timer entries for each device devId or group groupId, taken from
     * network.getTargetConfigs. An expanded block inserts and later removes exactly these
     * instances.
     */
    private val onlineTimers = HashMap<UniId, MutableList<CreateRunItem>>()

    /**
     * The devices and groups currently shown. The add and remove handlers check these lists to
     * decide whether a section, its header and the placeholder are still needed.
     */
    private val deviceConfigs = ArrayList<NetworkConfig.DeviceBaseConfig>()
    private val groupConfigs = ArrayList<NetworkConfig.ContentTrans>()
    /**
     * One Target per device or group. It is the last row of an expanded block, and the binders
     * treat its presence in displayItems as meaning the block is open.
     */
    private val targets = HashMap<UniId, Target>()
    /**
     * Marker row shown when an id has no timers; it holds the config's shortId. AtomicInteger and
     * AtomicBoolean keep Object identity equality, so each id's marker is a distinct row and
     * remove drops only that instance. A fallback made with AtomicInteger(-1) therefore matches
     * nothing in the list.
     */
    private val empties = HashMap<UniId, AtomicInteger>()
    /**
     * One flag per device. It is true while a read started by an expanding click is in flight, and
     * the same instance also serves as the loading row under that device.
     */
    private val loadings = HashMap<UniId, AtomicBoolean>()

    /**
     * Stable ids come from the getItemId overrides in the binders.
     */
    private val adapter: MultiTypeAdapter = let {
        val adapter = MultiTypeAdapter()
        adapter.setHasStableIds(true)
        adapter
    }
    private val timerManager = TimerCache.getInstance()
    /**
     * Timers read through TimerCache, keyed by devId. A missing entry means the device was never
     * read, so expanding it starts a load. An empty list means it was read and has no timers.
     */
    private val localTimers = HashMap<UniId, MutableList<TimerCache.TimerItem>>()

    /**
     * Receives device read results from TimerCache. Results marked isSingle are ignored, and all
     * list work for the rest is deferred through postIfAlive.
     */
    private val taskListener: TimerCache.TimerListenerAdapter =
        object : TimerCache.TimerListenerAdapter() {
            override fun onReadSummary(b: TimerCache.ReadResult?) {
                super.onReadSummary(b)
                if (b != null) {
                    if (b.isSingle) {
                        return
                    }
                    postIfAlive {
                        val id = b.device.uniId
                        // Clearing the flag lets a later expand start a new read. When no flag is
                        // stored, a fresh instance is used; it is in no list, so removing it
                        // removes nothing.
                        val ab = loadings[id] ?: AtomicBoolean(false)
                        ab.set(false)
                        // An id without a Target was never shown by onShown or by an add handler,
                        // so its result is dropped.
                        val target = targets[id] ?: return@postIfAlive
                        val integer = empties[id] ?: AtomicInteger(-1)
                        // The block is rebuilt only if the device is currently shown open, either
                        // by its Target or by its loading row. The old footer, marker and loading
                        // row are removed first so they can be re-added in the right place.
                        val expand = displayItems.contains(target) || displayItems.contains(ab)
                        if (expand) {
                            displayItems.remove(integer)
                            displayItems.remove(ab)
                            displayItems.remove(target)
                        }
                        // A toast naming the device model appears for every result code other than
                        // TransactionQueue.ERROR_NONE.
                        if (b.code != TransactionQueue.ERROR_NONE) {
                            UiUtils.showShortToast(
                                UiUtils.formatString(
                                    R.string.read_device_timer_failed,
                                    b.device.getModel()
                                )
                            )
                        }
                        val variables = target.subject
                        if (variables is DeviceBaseConfig) {
                            // The cached list keeps its identity. Its previous entries are copied
                            // into temp so exactly those rows can be pulled from displayItems, and
                            // the list is then refilled with b.items. A device read for the first
                            // time gets a new list stored under its id.
                            var old =
                                localTimers[id]
                            val temp: MutableList<TimerCache.TimerItem> =
                                ArrayList()
                            if (old != null) {
                                temp.addAll(old)
                                old.clear()
                                old.addAll(b.items)
                            } else {
                                old = ArrayList(b.items)
                                localTimers[id] = old
                            }
                            // Worked example: a device at index 2 with three read items and no
                            // online entries gets the items at 3 to 5 and its Target at 6. With
                            // neither kind of timer, the empties marker lands at 3 and the Target
                            // at 4.
                            if (expand) {
                                val onlines =
                                    onlineTimers[id] ?: ArrayList()
                                displayItems.removeAll(temp)
                                displayItems.removeAll(onlines)
                                // Insertion starts just after the device's own row, which is found
                                // by indexOf on the config.
                                var index = displayItems.indexOf(variables) + 1

                                displayItems.addAll(index, old)
                                index += old.size
                                displayItems.addAll(index, onlines)
                                index += onlines.size
                                if (old.isEmpty() && onlines.isEmpty()) {
                                    displayItems.add(index, integer)
                                    index++
                                }
                                displayItems.add(index, target)
                                adapter.notifyDataSetChanged()
                            }
                        }
                    }
                }
            }
        }


    private val scrollReporter =  ScrollReporter()

    /**
     * Returns null while the fragment view has not been created yet.
     */
    override fun createTitleBar(): RelativeLayout? {
        return view?.findViewById(ViewIds.rlTitle)
    }


    override fun createContentView(
        inflater: LayoutInflater,
        group: ViewGroup?,
        savedInstanceState: Bundle?,
    ): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_timer_list, group, false) as LinearLayout
    }

    /**
     * Binders must be registered before onShown's post hands displayItems to the adapter, because
     * each row's class picks its binder. placeholderId rows are boxed Integers and so reach
     * SpaceBinder; NoTimerBinder only takes AtomicInteger markers.
     */
    override fun onContentViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)

        requireView().findViewById<TintImageView>(ViewIds.ivBack).setOnClickListener {
            popBackStackSafely()
        }
        adapter.register(
            String::class.java, HeaderViewBinder()
        )

        adapter.register(
            Int::class.javaObjectType, SpaceBinder()
        )

        adapter.register(
            NetworkConfig.DeviceBaseConfig::class.java, DeviceTimerBinder()
        )

        adapter.register(
            NetworkConfig.ContentTrans::class.java, GroupTimerBinder()
        )

        adapter.register(
            Target::class.java, SubTimerItemBinder()
        )

        adapter.register(
            AtomicInteger::class.java, NoTimerBinder()
        )
        adapter.register(
            CreateRunItem::class.java, OnlineTimerAdapter()
        )
        adapter.register(
            AtomicBoolean::class.java, LoadingViewBinder()
        )

        adapter.register(
            TimerCache.TimerItem::class.java, LocalTimerAdapter()
        )

        // Builds both lists from the current network, so network has to be set before this point.
        onShown()

        // From here on, finished timer reads reach taskListener, which rebuilds open device
        // blocks.
        timerManager.addListener(taskListener)

        // Two tabs are added in order: the timing object tab first, then the timing grouping tab.
        requireView().findViewById<TabLayout>(ViewIds.tabLayout).addTab(
            requireView().findViewById<TabLayout>(ViewIds.tabLayout).newTab()
                .apply { setText(getString(R.string.timing_object)) }
        )
        requireView().findViewById<TabLayout>(ViewIds.tabLayout).addTab(
            requireView().findViewById<TabLayout>(ViewIds.tabLayout).newTab()
                .apply { setText(R.string.timing_grouping) }
        )

        requireView().findViewById<TabLayout>(ViewIds.tabLayout)
            .setSelectedTabIndicatorColor(
                ThemeColors.getThemeMode()
            )
        requireView().findViewById<TabLayout>(ViewIds.tabLayout)
            .addOnTabSelectedListener(object :
                TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab) {

                }

                override fun onTabUnselected(tab: TabLayout.Tab) {

                }

                // Switches between the two lists. When tab.position is 0 the timer list is shown
                // and the task group list hidden; any other value does the reverse. The other two
                // callbacks do nothing.
                override fun onTabSelected(tab: TabLayout.Tab) {
                    val top = tab.position == 0
                    Logger.debug("TaskGroup", "Item ${tab.position} selected")
                    requireView().findViewById<RecyclerView>(ViewIds.rvTimer)
                        .setVisibility(if (top) View.VISIBLE else View.GONE)
                    requireView().findViewById<RecyclerView>(ViewIds.rvGroup)
                        .setVisibility(if (top) View.GONE else View.VISIBLE)
                    // the empty hint only shows on the group tab once loading found no task groups
                    requireView().findViewById<TextView>(ViewIds.tvNone)
                        .setVisibility(if (top || !loaded || taskGroupNames.isNotEmpty()) View.GONE else View.VISIBLE)
                }
            })

        // The group tab uses a plain RecyclerView adapter over taskGroupNames rather than the
        // MultiTypeAdapter.
        requireView().findViewById<RecyclerView>(ViewIds.rvGroup).setAdapter(
            TaskGroupAdapter()
        )
        requireView().findViewById<RecyclerView>(ViewIds.rvGroup).setLayoutManager(
            LinearLayoutManager(context)
        )
        requireView().findViewById<RecyclerView>(ViewIds.rvGroup).addItemDecoration(
            UiUtils.createHorizontalDivider(context)
        )

        // Attached last, and removed again in onViewDestroyedHook.
        CoreData.getInstance().networkListeners.add(networkListener)
    }

    /**
     * Reads everything first, then replaces the fragment's lists inside one postIfAlive block.
     * network must be non-null, because getNames is called through !!. devices and groups may be
     * null, which yields empty sections. The local localTimers holds the device configs kept for
     * display, while cached timer items are written straight into the field this.localTimers
     * during the loop.
     */
    override fun onShown() {
        val devices = network?.getAllConfigs()
        val groups = network?.getAllNodes()
        val localTimers = ArrayList<DeviceBaseConfig>()
        val onlineTimers = HashMap<UniId, MutableList<CreateRunItem>>()
        val groupNames = network!!.getNames().toList()
        Logger.debug("TaskGroup", "Task groups: $groupNames")
        devices?.forEach { d: DeviceBaseConfig ->
            val type = d.getResolvedType()
            // A device matching any of these checks (a low battery tip type, a sub-device, a
            // sensor, a camera, a bell or a gateway) gets no row, no online timers and no cached
            // timers.
            if (SdkUtil.hasLowBatteryTip(type)
                || d.isSubDevice || NetworkConfig.DeviceTypes.SensorTypes.isSensor(type)
                || type == NetworkConfig.DeviceTypes.SecurityTypes.ipCamera
                || type == NetworkConfig.DeviceTypes.SecurityTypes.ipCameraEz
                || type == NetworkConfig.DeviceTypes.AccessTypes.bell
                || NetworkConfig.DeviceTypes.DeviceTypeIds.isGateway(type)
            ) {
                return@forEach
            }
            localTimers.add(d)
            // Online timers are looked up by devId with the "dev" kind. A null result leaves the
            // device with no entry, which the binders read as an empty list.
            val lst = network?.getTargetConfigs(d.devId, "dev")
            if (lst != null) {
                onlineTimers[d.devId] = lst
            }
            // A cached read from TimerCache fills localTimers in advance, so expanding such a
            // device shows its rows at once instead of a loading row. The items are copied into a
            // new ArrayList, so edits made here do not reach the cache's list.
            val cache = timerManager.getCached(d.keyString)
            if (cache != null) {
                this.localTimers[d.devId] = ArrayList(cache.items)
            }
        }
        // Groups only collect online timers, using the "group" kind; they never have local timers.
        groups?.forEach { g: ContentTrans ->
            val lst = network?.getTargetConfigs(g.groupId, "group")
            if (lst != null) {
                onlineTimers[g.groupId] = lst
            }
        }
        postIfAlive {

            // Clearing displayItems collapses every block. targets, empties and loadings are only
            // overwritten per id, so entries for ids that have disappeared stay in those maps.
            this.deviceConfigs.clear()
            this.groupConfigs.clear()
            this.onlineTimers.clear()
            this.displayItems.clear()
            deviceConfigs.addAll(localTimers)
            if (groups != null) {
                groupConfigs.addAll(groups)
            }
            this.onlineTimers.putAll(onlineTimers)
            if (deviceConfigs.isNotEmpty()) {
                displayItems.add(devicesTitle)
                displayItems.addAll(deviceConfigs)
            }
            // The placeholder separates the two sections, so it is added only when both are
            // non-empty. For example, two devices and one group give devicesTitle, dev, dev, 0,
            // groupsTitle, group.
            if (deviceConfigs.isNotEmpty() && groupConfigs.isNotEmpty()) {
                displayItems.add(placeholderId)
            }
            if (groupConfigs.isNotEmpty()) {
                displayItems.add(groupsTitle)
                displayItems.addAll(groupConfigs)
            }
            deviceConfigs.forEach {
                targets[it.devId] = Target(it)
            }
            groupConfigs.forEach {
                targets[it.groupId] = Target(it)
            }
            // Each marker holds its config's shortId. The fresh instances replace earlier ones,
            // and none of the old instances remain in displayItems because it was just cleared.
            deviceConfigs.forEach {
                empties[it.devId] = AtomicInteger(it.shortId)
            }
            groupConfigs.forEach {
                empties[it.groupId] = AtomicInteger(it.shortId)
            }
            // Only devices get loading flags, because groups never read timers.
            deviceConfigs.forEach {
                loadings[it.devId] = AtomicBoolean(false)
            }

            requireView().findViewById<RecyclerView>(ViewIds.rvTimer)
                .setLayoutManager(LinearLayoutManager(this.context))
            if (requireView().findViewById<RecyclerView>(ViewIds.rvTimer).itemDecorationCount == 0) {
                requireView().findViewById<RecyclerView>(ViewIds.rvTimer).addItemDecoration(
                    UiUtils.createHorizontalDivider(this.context)
                )
            }
            requireView().findViewById<RecyclerView>(ViewIds.rvTimer).adapter = adapter
            // The adapter now holds this same list object, so later in-place edits only need a
            // notify.
            adapter.setItems(displayItems)

            ScrollReporter.attachScrollListener(
                requireView().findViewById<RecyclerView>(
                    ViewIds.rvTimer
                ), displayItems, scrollReporter
            )
                .onScrollStateChanged(requireView().findViewById<RecyclerView>(ViewIds.rvTimer), 0)

            adapter.notifyDataSetChanged()

            taskGroupNames.clear()
            taskGroupNames.addAll(groupNames)
            val x = view?.findViewById<RecyclerView>(ViewIds.rvGroup)
            x?.getAdapter()?.notifyDataSetChanged()

            // Set last, after taskGroupNames is filled, so the group tab's empty hint reflects the
            // loaded names.
            loaded = true
        }
    }

    /**
     * Mirrors network events into the lists. Every handler ignores events from a network whose
     * localId differs from the current one, and the device handlers also ignore devices whose
     * linkType is not 1.
     */
    private val networkListener: NetworkEventDispatcher.NoOpNetworkListener =
        object : NetworkEventDispatcher. NoOpNetworkListener() {

            override fun onNetworkReplaced(old: GlobalNetwork?, new: GlobalNetwork?) {
                super.onNetworkReplaced(old, new)
                if (new != null) {
                    // Only a switch to a different localId triggers a full reload; the same
                    // network reported again is ignored.
                    if (old == null || new.localId != old.localId) {
                        network = new
                        onShown()
                    }
                }
            }


            override fun onDeviceAdded(net: GlobalNetwork?, d: DeviceBaseConfig?) {
                super.onDeviceAdded(net, d)
                if (net != null) {
                    if (network != null && network?.localId == net.localId && d != null) {
                        if (d.linkType != 1) {
                            return
                        }
                        postIfAlive {
                            // A device already present in displayItems, matched by equality, is
                            // left alone.
                            var index = displayItems.indexOf(d)
                            if (index >= 0 && index < displayItems.size) {
                                //already exists
                                return@postIfAlive
                            }
                            val k = d.devId
                            val target = Target(d)
                            targets[k] = target
                            empties[k] = AtomicInteger(d.shortId)
                            loadings[k] = AtomicBoolean(false)
                            // The empty local list marks the device as already read, so expanding
                            // it shows the empties marker straight away and starts no read.
                            localTimers[k] = ArrayList()
                            onlineTimers[k] = ArrayList()
                            // For the first device, the header goes to index 0, and if groups are
                            // shown a placeholder goes to 1. For example, [groupsTitle, g] becomes
                            // [devicesTitle, 0, groupsTitle, g], and the device then lands at 1,
                            // giving [devicesTitle, d, 0, groupsTitle, g].
                            if (deviceConfigs.isEmpty()) {
                                displayItems.add(0, devicesTitle)
                                if (groupConfigs.isNotEmpty() && !displayItems.contains(
                                        placeholderId
                                    )
                                ) {
                                    displayItems.add(1, placeholderId)
                                }
                            }
                            // A new device goes directly before the placeholder, which ends the
                            // device section, or at the very end when there are no groups. Either
                            // way it lands after any open block belonging to the last device.
                            index = displayItems.indexOf(placeholderId)
                            if (index < 0) {
                                index = displayItems.size
                            }
                            displayItems.add(index, d)
                            deviceConfigs.add(d)
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }

            override fun onDeviceStatusChanged(net: GlobalNetwork?, d: DeviceBaseConfig?, changeType: Int) {
                super.onDeviceStatusChanged(net, d, changeType)
                if (net != null) {
                    if (network != null && network?.localId == net.localId && d != null) {
                        if (d.linkType != 1) {
                            return
                        }
                        postIfAlive {
                            // The shown instance is found by equality. Only its name and icon
                            // are copied over, and then just that row is redrawn.
                            val index = displayItems.indexOf(d)
                            if (index >= 0 && index < displayItems.size) {
                                val item = displayItems[index] as DeviceBaseConfig
                                item.deviceName = d.deviceName
                                item.custIcon = d.custIcon
                                adapter.notifyItemChanged(index)
                            }
                        }
                    }
                }
            }

            override fun onDeviceRemoved(net: GlobalNetwork?, d: DeviceBaseConfig?) {
                super.onDeviceRemoved(net, d)
                if (net != null) {
                    if (network != null && network?.localId == net.localId && d != null) {
                        if (d.linkType != 1) {
                            return
                        }
                        postIfAlive {
                            // Removing a device takes its row, its Target, its empties marker and
                            // its online and local timer rows out of displayItems.
                            var index = displayItems.indexOf(d)
                                if (index >= 0 && index < displayItems.size) {
                                    val k = d.devId
                                    val target = targets[k]
                                    if (target == null) {
                                        return@postIfAlive
                                    }
                                    val empty = empties[k] ?: AtomicInteger(-1)
                                    val locals = localTimers[k] ?: ArrayList()
                                    val onlines = onlineTimers[k] ?: ArrayList()
                                    displayItems.remove(d)
                                    deviceConfigs.remove(d)

                                    displayItems.remove(target)
                                    displayItems.remove(empty)
                                    displayItems.removeAll(onlines)
                                    displayItems.removeAll(locals)
                                    // Once no devices are left, the device header and the
                                    // separator are removed, since the separator only belongs
                                    // between two sections.
                                    if (deviceConfigs.isEmpty()) {
                                        displayItems.remove(devicesTitle)
                                        displayItems.remove(placeholderId)
                                    }
                                    adapter.notifyDataSetChanged()
                                }

                        }
                    }
                }
            }

            override fun onContentAdded(net: GlobalNetwork?, d: NetworkConfig.ContentTrans?) {
                super.onContentAdded(net, d)
                if (net != null) {
                    if (network != null && network?.localId == net.localId && d != null) {
                        postIfAlive {
                            // A group already present is left alone. New groups get a Target, a
                            // marker and an empty online list, but no loading flag and no local
                            // timers.
                            var index = displayItems.indexOf(d)
                                if (index >= 0 && index < displayItems.size) {
                                    //already exists
                                    return@postIfAlive
                                }
                                val k = d.groupId
                                val target = Target(d)
                                targets[k] = target
                                empties[k] = AtomicInteger(d.shortId)
                                onlineTimers[k] = ArrayList()
                                // For the first group, a placeholder is appended after the device
                                // section if one is needed, followed by groupsTitle.
                                if (groupConfigs.isEmpty()) {
                                    if (deviceConfigs.isNotEmpty() && !displayItems.contains(
                                            placeholderId
                                        )
                                    ) {
                                        displayItems.add(placeholderId)
                                    }
                                    displayItems.add(groupsTitle)
                                }
                                index = displayItems.size
                                if (index < 0) {
                                    index = displayItems.size
                                }
                                // Adding target and then d at the same index leaves d directly
                                // before its Target. The group's next bind therefore finds its
                                // Target in the list and shows the arrow as selected.
                                displayItems.add(index, target)
                                displayItems.add(index, d)
                                groupConfigs.add(d)
                                adapter.notifyDataSetChanged()
                            }
                    }
                }
            }

            override fun onContentChanged(net: GlobalNetwork?, d: NetworkConfig.ContentTrans?, changeType: Int) {
                super.onContentChanged(net, d, changeType)
                if (net != null) {
                    if (network != null && network?.localId == net.localId && d != null) {
                        postIfAlive {
                            val index = displayItems.indexOf(d)
                            if (index >= 0 && index < displayItems.size) {
                                val item = displayItems[index] as NetworkConfig.ContentTrans
                                item.name = d.name
                                item.custIcon = d.custIcon
                                adapter.notifyItemChanged(index)
                            }
                        }
                    }
                }
            }

            override fun onContentRemoved(net: GlobalNetwork?, d: NetworkConfig.ContentTrans?) {
                super.onContentRemoved(net, d)
                if (net != null) {
                    if (network != null && network?.localId == net.localId && d != null) {
                        // Group removal mirrors device removal, without any local timer rows.
                        postIfAlive {
                            var index = displayItems.indexOf(d)
                                if (index >= 0 && index < displayItems.size) {
                                    val k = d.groupId
                                    val target = targets[k]
                                    if (target == null) {
                                        return@postIfAlive
                                    }
                                    val empty = empties[k] ?: AtomicInteger(-1)
                                    val onlines = onlineTimers[k] ?: ArrayList()
                                    displayItems.remove(d)
                                    groupConfigs.remove(d)
                                    displayItems.remove(target)
                                    displayItems.remove(empty)
                                    displayItems.removeAll(onlines)
                                    // Once no groups are left, the groups header and the separator
                                    // are removed.
                                    if (groupConfigs.isEmpty()) {
                                        displayItems.remove(groupsTitle)
                                        displayItems.remove(placeholderId)
                                    }
                                    adapter.notifyDataSetChanged()
                                }

                        }
                    }
                }
            }
        }

    /**
     * Binds device config rows. Clicking a row expands or collapses that device's timer block.
     */
    inner class DeviceTimerBinder :
        ItemViewBinder<NetworkConfig.DeviceBaseConfig, StatusViewHolder>() {

        override fun getItemId(item: NetworkConfig.DeviceBaseConfig): Long {
            return item.getCompositeKey()
        }

        override fun onCreateViewHolder(layoutInflater: LayoutInflater, parent: ViewGroup): StatusViewHolder {
            return StatusViewHolder(
                layoutInflater.inflate(
                    R.layout.item_timer_device,
                    parent,
                    false
                )
            )
        }

        override fun onBindViewHolder(holder: StatusViewHolder, item: NetworkConfig.DeviceBaseConfig) {
            holder.name.setText(item.deviceName)
            val channel = network?.getDeviceOf(item.devId)
            val connect = channel?.getConnectState()
            // Connect state 0 shows a green online label, 1 shows a red offline label, and
            // anything else, including a missing channel, hides the label.
            if (connect == 0) {
                holder.status.setVisibility(View.VISIBLE)
                holder.status.setText(R.string.online)
                holder.status.setTextColor(UiUtils.getColor(R.color.green))
                holder.status.setSelected(true)
            } else if (connect == 1) {
                holder.status.setVisibility(View.VISIBLE)
                holder.status.setText(R.string.offline)
                holder.status.setTextColor(UiUtils.getColor(R.color.red))
                holder.status.setSelected(false)
            } else {
                holder.status.setVisibility(View.GONE)
            }
            Global.imageLoader
                .loadDeviceIcon(item, holder.icon)

            holder.arrow.clearAnimation()
            // target, loading, onlines and empty are captured at bind time and used by the click
            // listener, while locals is looked up only when the row is clicked.
            val target = targets[item.devId]
            val loading = loadings[item.devId] ?: AtomicBoolean(false)
            // This parses as (target != null && contains(target)) || contains(loading), so a
            // device whose loading row is showing also counts as open.
            val expand = target != null && displayItems.contains(target) || displayItems.contains(
                loading
            )
            val onlines = onlineTimers[item.devId] ?: ArrayList()
            val empty = empties[item.devId] ?: AtomicInteger(item.shortId)

            holder.arrow.setSelected(expand)
            holder.itemView.setOnClickListener {
                // The arrow state is flipped first and then read back to decide whether to expand
                // or collapse.
                holder.arrow.setSelected(!holder.arrow.isSelected())
                // Without a Target, a click only flips the arrow.
                if (target == null) {
                    return@setOnClickListener
                }
                val locals = localTimers[item.devId]
                if (locals == null) {
                    // timers not read yet: show the loading row and start reading them once
                    displayItems.remove(loading)
                    if (holder.arrow.isSelected()) {
                        val devIndex = displayItems.indexOf(item)
                        displayItems.add(devIndex + 1, loading)
                        // The flag stays true until taskListener clears it, so further clicks
                        // during a read only move the loading row.
                        if (!loading.get()) {
                            loading.set(true)
                            val dev = network!!.getDeviceOf(item.devId)
                            if (dev == null) {
                                loading.set(false)
                                displayItems.remove(loading)
                                adapter.notifyDataSetChanged()
                                return@setOnClickListener
                            }
                            // The result comes back through taskListener, which replaces the
                            // loading row with the read items.
                            timerManager.loadTimers(dev)
                        }
                    }
                } else if (holder.arrow.isSelected()) {
                    // Example: a device at index 3 with two local timers and one online timer gets
                    // the locals at 4 and 5, the online entry at 6 and its Target at 7. With
                    // neither, the empties marker goes to 4 and the Target to 5.
                    var groupBaseIndex = displayItems.indexOf(item)
                    var groupNewIndex = groupBaseIndex + 1
                    if (onlines.isEmpty() && locals.isEmpty()) {
                        displayItems.add(groupNewIndex, empty)
                        groupNewIndex++
                    } else {
                        displayItems.addAll(groupNewIndex, locals)
                        groupNewIndex += locals.size
                        displayItems.addAll(groupNewIndex, onlines)
                        groupNewIndex += onlines.size
                    }
                    displayItems.add(groupNewIndex, target)
                } else {
                    // Collapsing removes the same instances the expand inserted, because locals,
                    // onlines, empty and target all come from the per-id maps.
                    displayItems.remove(target)
                    displayItems.remove(empty)
                    displayItems.removeAll(onlines)
                    displayItems.removeAll(locals)
                }
                adapter.notifyDataSetChanged()
            }
        }
    }


    /**
     * Binds group config rows. Groups only have online timers, so an open block is either the
     * online entries or the empties marker, followed by the Target.
     */
    inner class GroupTimerBinder :
        ItemViewBinder<NetworkConfig.ContentTrans, GroupTimerViewHolder>() {

        override fun getItemId(item: NetworkConfig.ContentTrans): Long {
            return item.hashKey()
        }

        override fun onCreateViewHolder(layoutInflater: LayoutInflater, parent: ViewGroup): GroupTimerViewHolder {
            return GroupTimerViewHolder(
                layoutInflater.inflate(
                    R.layout.item_timer_group,
                    parent,
                    false
                )
            )
        }

        override fun onBindViewHolder(holder: GroupTimerViewHolder, item: NetworkConfig.ContentTrans) {
            val f = getItemId(item)
            // the tag lets the background count skip views recycled for another group
            holder.itemView.tag = f

            holder.name.setText(item.name)
            Global.imageLoader
                .loadGroupIcon(item, holder.icon)
            // With no current network, the count shows 0 without posting any work.
            val net = CoreData.getInstance().getCurrentNetwork()
            if (net != null) {
                // The runnable's id combines the binder's hashCode with the item id. The count is
                // computed in run and written back through postIfAlive as the total string, then
                // the count, then the classifer_devices string.
                UiUtils.post(object : IdRunnable(hashCode() + f) {
                    public override fun run() {
                        val count = net.countLinks(item.groupId, false)
                        postIfAlive {
                            val obj: Any? = holder.itemView.tag
                            if (obj != null && obj is Long && obj == f) {
                                holder.count.setText(
                                    (UiUtils.getStringRes(R.string.total)
                                            + count + UiUtils.getStringRes(R.string.classifer_devices))
                                )
                            }
                        }
                    }
                })
            } else {
                holder.count.setText(
                    (UiUtils.getStringRes(R.string.total)
                            + "0" + UiUtils.getStringRes(R.string.classifer_devices))
                )
            }


            holder.arrow.clearAnimation()
            val target = targets.get(item.groupId)
            // Groups never have a loading row, so only the Target decides whether the arrow shows
            // open.
            val expand = target != null
                    && displayItems.contains(target)
            val onlines = onlineTimers[item.groupId] ?: ArrayList()
            val empty = empties[item.groupId] ?: AtomicInteger(item.shortId)

            holder.arrow.setSelected(expand)
            holder.itemView.setOnClickListener {
                holder.arrow.setSelected(!holder.arrow.isSelected())
                if (target == null) {
                    return@setOnClickListener
                }
                if (holder.arrow.isSelected()) {
                    // Example: a group at index 8 with two online entries gets them at 9 and 10
                    // and its Target at 11. With none, the marker goes to 9, added stays 1, and
                    // the Target goes to 10.
                    val groupIndex = displayItems.indexOf(item)
                    var added = 1
                    if (onlines.isEmpty()) {
                        displayItems.add(groupIndex + 1, empty)
                    } else {
                        displayItems.addAll(groupIndex + 1, onlines)
                        added = onlines.size
                    }
                    displayItems.add(
                        groupIndex + 1 + added,
                        target
                    )
                } else {
                    // Collapsing removes the captured Target, marker and online entries by
                    // identity or equality, closing the block.
                    displayItems.remove(target)
                    displayItems.remove(empty)
                    displayItems.removeAll(onlines)
                }
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Lists taskGroupNames on the group tab and is notified at the end of each onShown post.
     */
    inner class TaskGroupAdapter :
        RecyclerView.Adapter<NameViewHolder>() {
        public override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int
        ): NameViewHolder {
            return NameViewHolder(
                layoutInflater.inflate(R.layout.item_timer_task_group, parent, false)
            )
        }

        public override fun onBindViewHolder(holder: NameViewHolder, position: Int) {
            val name = taskGroupNames.get(position)
            // An empty name is displayed as the ungrouped string, but the click still passes on
            // the raw name.
            holder.name.setText(
                if (TextUtils.isEmpty(name)) UiUtils.getStringRes(R.string.ungrouped) else name
            )
            holder.itemView.setOnClickListener {
                val args = Bundle()
                // OnlineTimerFragment receives the task group name under the key "name".
                args.putString("name", name)
                openFragmentWith(
                    OnlineTimerFragment::class.java,
                    args
                )
            }
        }

        public override fun getItemCount(): Int {
            return taskGroupNames.size
        }
    }

    override fun onViewDestroyedHook() {
        super.onViewDestroyedHook()
        timerManager.removeListener(taskListener)
        // Removes networkListener so network events stop editing this fragment's lists once its
        // view is gone.
        CoreData.getInstance().networkListeners.remove(networkListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        scrollReporter.onStart()
    }

}

/*
 * Lists the light devices and the groups of the current network in two tabs, each with a search
 * box, and opens SimMwParameterFragment for a tapped row. onShown builds the full lists in the
 * background and hands them to setupViewPager, which binds each page's SensorTargetAdapter to a
 * filtered copy of its list. Searches only rewrite the filtered copies. The network listener edits
 * device entries in place and re-sorts them. The listener and the sync timer are started in
 * onViewCreated and stopped in onViewDestroyedHook.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.constant.Global
import com.oe.platform.android.entity.Target
import com.oe.platform.android.util.ThemeColors
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.TintImageView
import com.oe.platform.android.widget.replace.LinearLayoutManager
import com.peldebex.widget.SearchView
import com.ws.up.frame.CoreData
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetworkConfig
import com.ws.up.frame.network.NetworkEventDispatcher
import com.ws.utils.logging.Logger

/**
 * 传感器灯选择目标页。
 */
class SensorLightSelectFragment : TitleBarFragment() {

    /** 当前网络下的设备列表。 */
    private val devices: MutableList<Target> = ArrayList()

    /** 当前网络下的组列表。 */
    private val groups: MutableList<Target> = ArrayList()

    /** 当前显示中的已选设备列表。 */
    private val selectedDevices: MutableList<Target> = ArrayList()

    /** 当前显示中的已选组列表。 */
    private val selectedGroups: MutableList<Target> = ArrayList()

    /** 设备 tab 对应的 Adapter。 */
    private var adapter: SensorTargetAdapter? = null

    /** 设备状态变化时同步设备信息，并按信号强度重新排序。 */
    private val networkListener = object : NetworkEventDispatcher.NoOpNetworkListener() {
        // Events from any network other than this fragment's, and events without a config, are
        // ignored. For a known device, the new status and name are copied onto the stored subject (its icon and name).
        // The full and filtered lists hold the same Target objects, so both of them see the
        // change.
        override fun onDeviceStatusChanged(
            network: GlobalNetwork?,
            config: NetworkConfig.DeviceBaseConfig?,
            event: Int,
        ) {
            super.onDeviceStatusChanged(network, config, event)
            if (network != null) {
                if (network.localId == (this@SensorLightSelectFragment.network ?: currentNetwork)?.localId && config != null) {
                    val target = Target(config)
                    // The lookup relies on Target equality, and the stored entry is edited rather
                    // than the newly built Target; unknown devices are skipped.
                    if (devices.contains(target)) {
                        val subject = devices[devices.indexOf(target)].subject
                        if (subject is NetworkConfig.DeviceBaseConfig) {
                            subject.custIcon = config.custIcon
                            subject.deviceName = config.deviceName
                        }
                        // Only event 20 re-sorts, strongest signal first and then by pinyin on
                        // ties. Example: with rssi -50 for o1 and -70 for o2, rssi2 compares lower,
                        // so o1 comes first.
                        // The re-sort and the refresh go through runOnUiThread, and only the devices page adapter is
                        // kept in the field, so the groups page is not redrawn by this listener.
                        runOnUiThread {
                            if (event == 20) {
                                Logger.debug("Power", "${config.deviceName} changed! rssi: ${network.getSignal(config.devId)}")
                                selectedDevices.sortWith { o1, o2 ->
                                    val rssi1 = network.getSignal(o1.uniId())
                                    val rssi2 = network.getSignal(o2.uniId())
                                    if (rssi1 == rssi2) {
                                        o1.pinyin.compareTo(o2.pinyin)
                                    } else {
                                        rssi2.compareTo(rssi1)
                                    }
                                }
                                devices.sortWith { o1, o2 ->
                                    val rssi1 = network.getSignal(o1.uniId())
                                    val rssi2 = network.getSignal(o2.uniId())
                                    if (rssi1 == rssi2) {
                                        o1.pinyin.compareTo(o2.pinyin)
                                    } else {
                                        rssi2.compareTo(rssi1)
                                    }
                                }
                            }
                            adapter?.notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null until the fragment's view exists.
     */
    override fun createTitleBar(): LinearLayout? {
        return view?.findViewById(ViewIds.llTitle)
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_select_sensor_light, container, false) as LinearLayout
    }

    override fun onShown() {
        // The fragment's network field takes priority over currentNetwork, and nothing loads when
        // neither is set.
        val network = network ?: currentNetwork ?: return
        runBackgroundTask(Runnable {

            // Only configs whose resolved type is a light type are kept. A null config list or
            // node list ends the load with the shown lists left unchanged.
            val deviceConfigs = network.getAllConfigs()?.filter {
                NetworkConfig.DeviceTypes.LightTypes.isLight(it.resolvedType)
            } ?: return@Runnable

            val nodes = network.getAllNodes() ?: return@Runnable

            val localDevices = ArrayList<Target>()
            val localNodes = ArrayList<Target>()
            for (config in deviceConfigs) {
                localDevices.add(Target(config))
            }
            for (node in nodes) {
                localNodes.add(Target(node))
            }
            // Devices use the same strongest-signal-first order as the listener, while groups are
            // sorted by pinyin alone.
            localDevices.sortWith { o1, o2 ->
                val rssi1 = network.getSignal(o1.uniId())
                val rssi2 = network.getSignal(o2.uniId())
                if (rssi1 == rssi2) {
                    o1.pinyin.compareTo(o2.pinyin)
                } else {
                    rssi2.compareTo(rssi1)
                }
            }
            localNodes.sortWith(PinyinComparator)

            // Each full list and its filtered copy receive the same Target objects, so any earlier
            // search filter is dropped and both pages start unfiltered. setupViewPager then builds
            // a new pager adapter over them.
            postIfAlive {
                devices.clear()
                groups.clear()
                selectedGroups.clear()
                selectedDevices.clear()

                devices.addAll(localDevices)
                groups.addAll(localNodes)

                selectedDevices.addAll(localDevices)
                selectedGroups.addAll(localNodes)

                setupViewPager()
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TintImageView>(ViewIds.ivBack).setOnClickListener {
            popBackStackSafely()
        }
        // The lists are loaded before the listener is registered; the registration and timer start
        // are undone in onViewDestroyedHook.
        onShown()
        CoreData.getInstance().networkListeners.add(networkListener)
        CoreData.getInstance().comms.detector.startDetectDelayed(6000)
    }

    /**
     * 初始化设备/组分页。
     */
    private fun setupViewPager() {
        val pager = view?.findViewById<ViewPager>(ViewIds.pager)
        if (pager != null) {
            // There are always two pages: position 0 shows devices and position 1 shows groups.
            pager.adapter = object : PagerAdapter() {
                override fun getCount(): Int {
                    return 2
                }

                override fun isViewFromObject(view: View, `object`: Any): Boolean {
                    // Each page is identified by the root view that instantiateItem returns.
                    return view == `object`
                }

                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    val view = layoutInflater.inflate(R.layout.page_sensor_light, container, false)
                    val recycler = view.findViewById<RecyclerView>(R.id.recycler)
                    recycler.layoutManager = LinearLayoutManager(context)
                    // Only the devices page adapter is stored, which is the one the network
                    // listener refreshes.
                    val anAdapter = SensorTargetAdapter(position == 0)
                    if (position == 0) {
                        adapter = anAdapter
                    }
                    recycler.adapter = anAdapter
                    val search = view.findViewById<SearchView>(R.id.search)
                    val selections: MutableList<SearchView.Selection<Int>> = ArrayList()
                    selections.add(SearchView.Selection(1, ""))
                    search.setSelections(selections)
                    val source = if (position == 0) devices else groups
                    val selected = if (position == 0) selectedDevices else selectedGroups
                    search.onChange = object : SearchView.OnSearchChangeListener<Int> {
                        override fun onChange(
                            type: SearchView.Selection<Int>,
                            index: Int,
                            searchText: String,
                        ) {
                            // Each change rebuilds the filtered list from the full one. Empty text
                            // restores every entry; otherwise an entry is kept if its name or
                            // pinyin contains the text, ignoring case. Example: searching "LA"
                            // keeps an entry named "Lamp 2".
                            selected.clear()
                            if (searchText.isEmpty()) {
                                selected.addAll(source)
                            } else {
                                for (device in source) {
                                    if (device.name().lowercase().contains(searchText.lowercase())
                                        || device.pinyin.lowercase().contains(searchText.lowercase())
                                    ) {
                                        selected.add(device)
                                    }
                                }
                            }
                            recycler.adapter?.notifyDataSetChanged()
                            pager.adapter?.notifyDataSetChanged()
                        }
                    }
                    // A divider is added to the freshly inflated RecyclerView every time a page is
                    // instantiated.
                    recycler.addItemDecoration(UiUtils.createHorizontalDivider(context))
                    container.addView(view)
                    return view
                }

                override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                    container.removeView(`object` as View)
                }

                override fun getPageTitle(position: Int): CharSequence? {
                    // The count in brackets is the size of the filtered list, so a page label
                    // reads like "(3)" when three entries match.
                    return UiUtils.getStringRes(if (position == 0) R.string.devices else R.string.groups) + "(" + (if (position == 0) selectedDevices.size else selectedGroups.size) + ")"
                }
            }
        }
        // The tabs are bound after the pager's adapter is set, so they can take their labels from
        // getPageTitle.
        val tabs = requireView().findViewById<TabLayout>(ViewIds.tabLayout)
        tabs.setupWithViewPager(view!!.findViewById<ViewPager>(ViewIds.pager))
        tabs.setSelectedTabIndicatorColor(ThemeColors.getThemeMode())
        tabs.setTabTextColors(UiUtils.getColor(R.color.itemTextColor), ThemeColors.getThemeMode())
    }

    override fun onViewDestroyedHook() {
        super.onViewDestroyedHook()
        // Pairs with the registration and timer start in onViewCreated.
        CoreData.getInstance().networkListeners.remove(networkListener)
        CoreData.getInstance().comms.detector.stopDetect()
    }

    /**
     * isDevice picks which filtered list backs both the row count and the binding.
     */
    inner class SensorTargetAdapter(private val isDevice: Boolean) :
        RecyclerView.Adapter<DeviceViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
            return DeviceViewHolder(
                layoutInflater.inflate(R.layout.item_sensor_light, parent, false)
            )
        }

        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            val target = if (isDevice) selectedDevices[position] else selectedGroups[position]
            val obj = target.subject
            if (obj is NetworkConfig.DeviceBaseConfig) {
                Global.imageLoader.loadDeviceIcon(obj, holder.icon)
                val rssi = (network ?: currentNetwork)?.getSignal(obj.devId)
                // The signal is shown only when the network reports a value above -127; otherwise,
                // or with no network, the label is hidden.
                if (rssi != null && rssi > -127) {
                    holder.rssi.visibility = View.VISIBLE
                    holder.rssi.text = UiUtils.formatString(R.string.rssi, rssi)
                } else {
                    holder.rssi.visibility = View.GONE
                }
            } else if (obj is NetworkConfig.ContentTrans) {
                // Group rows never show a signal.
                Global.imageLoader.loadGroupIcon(obj, holder.icon)
                holder.rssi.visibility = View.GONE
            }
            holder.name.text = target.name()
            // A tap opens SimMwParameterFragment and passes the target's short id under the key
            // shortId.
            holder.itemView.setOnClickListener {
                val bundle = Bundle()
                bundle.putInt("shortId", target.shortId())

                this@SensorLightSelectFragment.openFragmentWith(SimMwParameterFragment::class.java, bundle)
            }
        }

        override fun getItemCount(): Int {
            return (if (isDevice) selectedDevices.size else selectedGroups.size)
        }

    }

}

/*
 * Lists the devices and groups of the current network in two tabs and lets the user set a power
 * value on any entry. When the view is created, a background task collects the device configs
 * whose resolved type is a reserved code, and all nodes. It sorts devices by signal, then pinyin,
 * and groups by pinyin, and only then are the lists handed to the UI and the pager built. Each
 * page's SearchFilterListener rebuilds a filtered list in place from its master list, and the two
 * PowerConfigAdapter instances read only those filtered lists. A network listener patches listed
 * devices as change events arrive, and a signal monitor runs from view creation until view
 * destruction.
 */
package com.oe.platform.android.styles.sim

import android.content.Context
import android.os.Bundle
import android.text.InputType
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
import com.oe.platform.android.util.CategoryList
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.ThemeColors
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.TintImageView
import com.oe.platform.android.widget.replace.LinearLayoutManager
import com.peldebex.widget.SearchView
import com.peldebex.widget.dialog.EditTextDialog
import com.ws.up.frame.CoreData
import com.ws.up.frame.TransactionQueue
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetTrans
import com.ws.up.frame.network.NetworkConfig
import com.ws.up.frame.network.NetworkEventDispatcher
import com.ws.utils.ErrorCodes
import com.ws.utils.NetworkCheck
import com.ws.utils.logging.Logger
import java.text.DecimalFormat
import java.util.Comparator
import java.util.Locale

class PowerConfigFragment : TitleBarFragment() {
    /**
     * Master lists hold every loaded entry, and the filtered lists hold the entries currently
     * shown. Both are filled with the same Target instances, so changing a subject in one list
     * shows in the other. The filtered lists are only ever cleared and refilled, never reassigned,
     * because the adapters and search listeners keep references to them.
     */
    private val devices = ArrayList<Target>()
    private val groups = ArrayList<Target>()
    private val filteredDevices: MutableList<Target> = ArrayList()
    private val filteredGroups: MutableList<Target> = ArrayList()
    private var deviceAdapter: PowerConfigAdapter? = null
    private var groupAdapter: PowerConfigAdapter? = null

    /**
     * Runs only after the data load has filled the lists. Page 0 is the device page and page 1 is
     * the group page.
     */
    private fun setupTabs() {
        val pagerAdapter = object : PagerAdapter() {
            override fun getCount(): Int {
                return 2
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val view = layoutInflater.inflate(R.layout.page_sensor_light, container, false)
                val recycler = view.findViewById<View>(R.id.recycler) as RecyclerView
                val searchView = view.findViewById<View>(R.id.search) as SearchView
                val categoryLayout = view.findViewById<View>(R.id.llCategory) as LinearLayout
                // Both pages get the same category choices, but the next line shows the category
                // row only on the device page.
                searchView.setSelections(mutableListOf(CategoryList.allCategory, CategoryList.lightCategory, CategoryList.socketCategory, CategoryList.curtainCategory, CategoryList.relayCategory, CategoryList.otherCategory))
                categoryLayout.visibility = if (position == 0) View.VISIBLE else View.GONE
                val dataSet = if (position == 0) devices else groups
                val filteredDataSet = if (position == 0) filteredDevices else filteredGroups
                // The listener is given the same list objects the adapter reads, so filtering in
                // place is what changes the page contents.
                searchView.onChange = SearchFilterListener(filteredDataSet, dataSet, recycler)
                // With no context, the page view is returned without an adapter and is not added
                // to the container.
                context?.let {
                    recycler.addItemDecoration(UiUtils.createHorizontalDivider(it))
                    recycler.layoutManager = LinearLayoutManager(it)
                    // Adapters are created once and reused whenever a page is instantiated again,
                    // which keeps each adapter's single dialog.
                    val adapter = if (position == 0) {
                        if (deviceAdapter == null) {
                            deviceAdapter = PowerConfigAdapter(it, true)
                        }
                        deviceAdapter
                    } else {
                        if (groupAdapter == null) {
                            groupAdapter = PowerConfigAdapter(it, false)
                        }
                        groupAdapter
                    }
                    recycler.adapter = adapter
                    container.addView(view)
                }
                return view
            }

            override fun getPageTitle(position: Int): String {
                // The count comes from the filtered list at the moment the title is read. For
                // example, with 12 filtered devices, page 0 reads as the devices string followed
                // by "(12)".
                return "${UiUtils.getStringRes(if (position == 0) R.string.devices else R.string.groups)}(${if (position == 0) filteredDevices.size else filteredGroups.size})"
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(`object` as View)
            }

            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                // Each page object is the inflated page view itself.
                return view == `object`
            }

        }
        requireView().findViewById<ViewPager>(ViewIds.pager)?.adapter = pagerAdapter
        val tabLayout = requireView().findViewById<TabLayout>(ViewIds.tabLayout)
        tabLayout.setupWithViewPager(requireView().findViewById(ViewIds.pager))
        // The selected tab's indicator and text use the theme color, and unselected tab text uses
        // itemTextColor.
        tabLayout.setSelectedTabIndicatorColor(ThemeColors.getThemeMode())
        tabLayout.setTabTextColors(UiUtils.getColor(R.color.itemTextColor), ThemeColors.getThemeMode())
    }

    override fun createTitleBar(): LinearLayout {
        return requireView().findViewById(ViewIds.llTitle)
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        val contentView = inflater.inflate(R.layout.frag_sim_config_power, container, false)
        return contentView as LinearLayout
    }

    /**
     * Uses the fragment's own network, falling back to the current network. If neither exists,
     * nothing loads and no tabs are set up.
     */
    override fun onShown() {
        (network ?: getCurrentNetwork())?.also { net ->
            runBackgroundTask {
                val list = ArrayList<NetworkConfig.DeviceBaseConfig>()
                net.allConfigs.forEach {
                    // Only configs whose resolved type NetworkCheck reports as a reserved code
                    // appear on the device page. Every node goes to the group page.
                    if (NetworkCheck.isReservedCode(it.resolvedType)) {
                        list.add(it)
                    }
                }
                val nodes = net.allNodes
                val targetDevices = ArrayList<Target>()
                val targetGroups = ArrayList<Target>()
                list.forEach {
                    targetDevices.add(Target(it))
                }
                nodes.forEach {
                    targetGroups.add(Target(it))
                }
                // Sorts by stronger signal first, with ties broken by pinyin. For example, with t1
                // at -40 and t2 at -70, rssi2 compares lower, so t1 sorts ahead of t2.
                targetDevices.sortWith { t1, t2 ->
                    val rssi1 = net.getSignal(t1.uniId())
                    val rssi2 = net.getSignal(t2.uniId())
                    if (rssi1 == rssi2) {
                        return@sortWith t1.pinyin.compareTo(t2.pinyin)
                    }
                    return@sortWith rssi2.compareTo(rssi1)
                }
                targetGroups.sortWith(PinyinComparator)

                // The results are applied only if the fragment is still alive. The lists are
                // cleared and refilled before the tabs are built.
                postIfAlive {
                    devices.clear()
                    groups.clear()
                    filteredDevices.clear()
                    filteredGroups.clear()
                    devices.addAll(targetDevices)
                    groups.addAll(targetGroups)
                    filteredDevices.addAll(targetDevices)
                    filteredGroups.addAll(targetGroups)
                    setupTabs()
                }
            }
        }
    }

    /**
     * Reverses the listener registration and monitor start made in onViewCreated.
     */
    override fun onViewDestroyedHook() {
        super.onViewDestroyedHook()
        CoreData.getInstance().networkListeners.remove(networkListener)
        CoreData.getInstance().comms.getCommConfig().stopDetect()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TintImageView>(ViewIds.ivBack).setOnClickListener {
            popBackStackSafely()
        }
        // The load starts before the network listener is registered.
        onShown()
        CoreData.getInstance().networkListeners.add(networkListener)
        // The monitor runs only between this call and the stop in onViewDestroyedHook.
        CoreData.getInstance().comms.getCommConfig().startDetect()
    }

    /**
     * Ignores events whose network localId differs from this fragment's network, or the current
     * network when the fragment has none, and events without a config.
     */
    private val networkListener: NetworkEventDispatcher.NoOpNetworkListener = object : NetworkEventDispatcher.NoOpNetworkListener() {
        override fun onDeviceStatusChanged(network: GlobalNetwork?, config: NetworkConfig.DeviceBaseConfig?, code: Int) {
            super.onDeviceStatusChanged(network, config, code)
            if (network != null && network.localId == (this@PowerConfigFragment.network ?: getCurrentNetwork())?.localId && config != null) {
                val target = Target(config)
                val power = config.prop.getPower(-1.0)
                Logger.debug("Power", "${config.deviceName} changed! power: ${power}")
                // Finds an existing entry through Target equality. Devices that are not already
                // listed are not added here. The lists are read and changed on the UI thread.
                runOnUiThread(object : Runnable {
                    override fun run() {
                        if (devices.contains(target)) {
                            val existingTarget = devices[devices.indexOf(target)]
                            val subject = existingTarget.subject
                            if (subject is NetworkConfig.DeviceBaseConfig) {
                                // Changes the existing subject in place, so the shared instance in
                                // filteredDevices shows the new prop and name without being rebuilt.
                                subject.prop = config.prop
                                subject.deviceName = config.deviceName
                            }
                            // 20: signal strength update
                            if (code == 20) {
                                Logger.debug("Power", "${config.deviceName} changed! rssi: ${network.getSignal(config.devId)}")
                                // Both lists are re-sorted with the same ordering as the initial load:
                                // descending signal, then pinyin.
                                filteredDevices.sortWith(RssiComparator(network))
                                devices.sortWith(RssiComparatorAlt(network))
                            }
                            // Only the device page is refreshed by these events, and the group adapter is
                            // left untouched.
                            deviceAdapter?.notifyDataSetChanged()
                        }
                    }
                })
            }
        }
    }

    /**
     * deviceMode decides which filtered list an adapter reads. A single EditTextDialog per adapter
     * is reused for every row.
     */
    inner class PowerConfigAdapter(context: Context, val deviceMode: Boolean) : RecyclerView.Adapter<TargetViewHolder>() {
        val dialog = EditTextDialog(context)

        override fun onBindViewHolder(holder: TargetViewHolder, position: Int) {
            // Reads the filtered list at bind time, so the row matches the current search and
            // category filter.
            val target = (if (deviceMode) filteredDevices else filteredGroups)[position]
            val subject = target.subject
            holder.nameView.text = target.name()
            if (subject is NetworkConfig.DeviceBaseConfig) {
                Global.imageLoader.loadDeviceIcon(subject, holder.iconView)

                // -1.0 is passed as the fallback and then compared to choose the text. With power
                // 12.5 and rssi -60, both values are shown. With power unset and rssi -60, the
                // text says power is not configured. With rssi at or below -127 and power 12.5,
                // only power is shown. If neither applies, only the not-configured text is shown.
                val power = subject.prop.getPower(-1.0)
                // Requires the fragment's network, or the current network, to be non-null whenever
                // a device row binds.
                val rssi = (network ?: getCurrentNetwork())!!.getSignal(subject.devId)
                if (power != -1.0 && rssi > -127) {
                    holder.powerView.text = UiUtils.formatString(R.string.rssi_and_power, rssi, power)
                } else if (rssi > -127) {
                    holder.powerView.text = UiUtils.formatString(R.string.rssi_and_power_not_config, rssi, power)
                } else if (power != -1.0) {
                    holder.powerView.text = UiUtils.formatString(R.string.power_config, power)
                } else {
                    holder.powerView.setText(R.string.power_not_config)
                }
            } else if (subject is NetworkConfig.ContentTrans) {
                Global.imageLoader.loadGroupIcon(subject, holder.iconView)
                // Group rows hide the power text entirely.
                holder.powerView.visibility = View.GONE
            }
            // The listener is set again on every bind. Each click replaces the shared dialog's
            // button listener, so the dialog always acts on the target that was clicked last.
            holder.itemView.setOnClickListener {
                dialog.also {
                    it.setTitle(UiUtils.getStringRes(R.string.set_device_power))
                    it.setMessage(UiUtils.getStringRes(R.string.set_power_in_order_to_statistics))
                    it.setButtonListener { dialog1, which ->
                        if (which == 1) {
                            val text = dialog.getButtonText(2).replace(" ", "")
                            // Empty input returns before the dismiss call, so the dialog stays
                            // open after the toast.
                            if (text.isEmpty()) {
                                UiUtils.showShortToastRes(R.string.input_cannot_be_empty)
                                return@setButtonListener
                            }
                            try {
                                // Text that is not numeric throws here and shows the
                                // input_number_string toast. Execution then continues to the
                                // dismiss call.
                                val power = text.toDouble()
                                if (deviceMode) {
                                    // The property starts from an empty JSON object, so the
                                    // request carries only the power value.
                                    val prop = NetworkConfig.CommProperty("{}")
                                    prop.setPower(power)
                                    val trans = NetTrans.TransDeviceModify(target.uniId(), prop)
                                    // Device changes go out as an async TransDeviceModify request
                                    // keyed by the target's uniId, reporting the store's result.
                                    trans.async = true
                                    trans.setListener(object : TransactionQueue.ErrorListener<NetTrans> {
                                        override fun onError(trans: NetTrans?, code: Int, msg: String?) {
                                            // Shows a toast with the target name and code only
                                            // when the result is not the ok code.
                                            if (code != ErrorCodes.CommonCodes.ok)
                                                UiUtils.showShortToast(UiUtils.formatString(R.string.failed_to_config_device_power, target.name(), code))
                                        }
                                    })
                                    SdkUtil.sendRequest(trans)
                                } else {
                                    // Group changes send TransDeviceProps with the property map,
                                    // built and sent inside a background task.
                                    runBackgroundTask {
                                        val prop = NetworkConfig.CommProperty("{}")
                                        prop.setPower(power)
                                        val trans = NetTrans.TransDeviceProps(target.uniId(), prop.jsonMap)
                                        trans.setListener(object : TransactionQueue.ErrorListener<NetTrans> {
                                            override fun onError(trans: NetTrans?, code: Int, msg: String?) {
                                                if (code != ErrorCodes.CommonCodes.ok)
                                                    UiUtils.showShortToast(UiUtils.formatString(R.string.failed_to_config_device_power, target.name(), code))
                                            }
                                        })
                                        SdkUtil.sendRequest(trans)
                                    }
                                }
                            } catch (e: Exception) {
                                UiUtils.showShortToastRes(R.string.input_number_string)
                            }
                        }
                        dialog1.dismiss()
                    }
                    it.showDialog()
                }
            }
        }

        override fun getItemCount(): Int {
            return (if (deviceMode) filteredDevices else filteredGroups).size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TargetViewHolder {
            val view = layoutInflater.inflate(R.layout.item_power_config, parent, false)
            return TargetViewHolder(view)
        }

        init {
            val format = DecimalFormat("0.00")
            // Restricts the dialog's edit text to decimal number input.
            dialog.editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
    }

    /**
     * Rebuilds the filtered list in place from the source whenever the search text or category
     * changes. It then tells the recycler's current adapter to refresh.
     */
    class SearchFilterListener(private val filtered: MutableList<Target>, private val source: ArrayList<Target>, private val recycler: RecyclerView) : SearchView.OnSearchChangeListener<Int> {
        override fun onChange(selection: SearchView.Selection<Int>?, index: Int, s: String) {
            filtered.clear()
            // An empty query with the all category copies the source unchanged. If the selection
            // is null and the query is empty, the else branch runs instead, and every entry
            // matches the empty substring.
            if (s.isEmpty() && selection?.value == CategoryList.allCategory.value) {
                filtered.addAll(source)
            } else {
                source.forEach {
                    // The match is a case-insensitive substring test on either the name or the
                    // pinyin. For example, the query "la" keeps an entry named "Lamp".
                    if (it.name().lowercase(Locale.getDefault()).contains(s.lowercase(Locale.getDefault())) || it.pinyin.lowercase(Locale.getDefault()).contains(s.lowercase(Locale.getDefault()))) {
                        filtered.add(it)
                    }
                }
                // The category filter is applied to the text matches only when a selection exists.
                // The matches are copied first because the filtered list is cleared before the
                // result is added back.
                if (selection != null) {
                    val tmp = ArrayList<Target>()
                    tmp.addAll(filtered)
                    filtered.clear()
                    val result = CategoryList.filterByCategory(tmp, selection.value)
                    filtered.addAll(result)
                }
            }
            recycler.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Orders by descending signal and falls back to pinyin on equal readings. It is used to
     * re-sort filteredDevices on signal updates.
     */
    class RssiComparator(private val network: GlobalNetwork) : Comparator<Target> {
        override fun compare(t1: Target, t2: Target): Int {
            val rssi1 = network.getSignal(t1.uniId())
            val rssi2 = network.getSignal(t2.uniId())
            if (rssi1 == rssi2) {
                return t1.pinyin.compareTo(t2.pinyin)
            }
            return rssi2.compareTo(rssi1)
        }
    }

    /**
     * Applies the same ordering to the master device list on signal updates.
     */
    class RssiComparatorAlt(private val network: GlobalNetwork) : Comparator<Target> {
        override fun compare(t1: Target, t2: Target): Int {
            val rssi1 = network.getSignal(t1.uniId())
            val rssi2 = network.getSignal(t2.uniId())
            if (rssi1 == rssi2) {
                return t1.pinyin.compareTo(t2.pinyin)
            }
            return rssi2.compareTo(rssi1)
        }
    }

    /**
     * Orders by plain string comparison of pinyin and is used for the group list.
     */
    object PinyinComparator : Comparator<Target> {
        override fun compare(t1: Target, t2: Target): Int {
            return t1.pinyin.compareTo(t2.pinyin)
        }
    }
}

/*
 * Shows one row per abnormality category for the devices of the current network, each with how
 * many devices fall into it, and opens a detail screen for a row on tap. onCreate builds the fixed
 * filter list, registers the row binder and calls onShown. onShown loads all device configs, then
 * on the UI thread rebuilds the devices map, runs updateDeviceAbnormal for each device and
 * refreshes the adapter. The per-tag lists in abnormalsByTag are filled by the check pass and read
 * by the binder, which shows their sizes and passes them on through Global extras.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.constant.Global
import com.oe.platform.android.entity.AbnormalTagFilter
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.TintImageView
import com.oe.platform.android.widget.replace.LinearLayoutManager
import com.ws.up.base.protocol.BaseProt
import com.ws.up.frame.UniId
import com.ws.up.frame.network.NetworkConfig
import com.ws.up.frame.network.NetworkConfig.DeviceBaseConfig
import com.ws.utils.logging.Logger
import com.ws.utils.ValueCallback
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.MultiTypeAdapter

class SimMaintainFragment : TitleBarFragment() {
    /**
     * Order matters: index 0 must be the offline filter, because updateDeviceAbnormal handles it
     * separately and starts its filter loop at index 1.
     */
    private val filters = ArrayList<AbnormalTagFilter>()
    /**
     * The adapter wraps this same list, so filters added in onCreate become its rows.
     */
    private val adapter = MultiTypeAdapter(filters)

    inner class TagFilterViewBinder : ItemViewBinder<AbnormalTagFilter, ConditionViewHolder>() {
        override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ConditionViewHolder {
            val view = inflater.inflate(R.layout.item_tag_filter, parent,false)
            return ConditionViewHolder(view)
        }

        override fun onBindViewHolder(holder: ConditionViewHolder, item: AbnormalTagFilter) {
            holder.icon.setImageResource(item.iconRes)
            holder.titleView.setText(item.textRes)

            // The count is read when the row is bound, so it reflects the last check pass; a tag
            // with no list shows 0.
            var count = abnormalsByTag[item.tagId]?.size ?: 0

            Logger.debug(fragmentName, "Size of tagId ${item.tagId}: $count")

            holder.countView.text = UiUtils.formatString(R.string.n_device, count)
            // The condition text is chosen by tag id. The offline row uses offlineFilter.higher as
            // days, so it reads as 7 days. Unknown tags fall back to the offline wording.
            val condition = when(item.tagId) {
                offlineFilter.tagId -> UiUtils.formatString(R.string.offline_more_than_n_days, offlineFilter.higher)
                17 -> UiUtils.formatString(R.string.internal_temp_higher_than_n_degree_or_lower_than_n_degree, item.higher, item.lower)
                16 -> UiUtils.formatString(R.string.battery_lower_than_n_percent, item.lower)
                160 -> UiUtils.formatString(R.string.power_consum_more_than_n_kwh, item.higher)
                35 -> UiUtils.formatString(R.string.temp_higher_than_n_degree, item.higher)
                36 -> UiUtils.formatString(R.string.humidity_out_of_range, item.lower, item.higher)
                42 -> {
                    // Only higher values 1, 2 and 3 get a named level; any other value gets the
                    // severe pollution wording.
                    val level = when(item.higher) {
                        1L -> UiUtils.getStringRes(R.string.great)
                        2L -> UiUtils.getStringRes(R.string.good)
                        3L -> UiUtils.getStringRes(R.string.mild_pollution)
                        else -> UiUtils.getStringRes(R.string.severe_pollution)
                    }
                    UiUtils.formatString(R.string.pm25_level_worse_than, level)
                }
                41 -> {
                    val level = when(item.higher) {
                        1L -> UiUtils.getStringRes(R.string.great)
                        2L -> UiUtils.getStringRes(R.string.good)
                        3L -> UiUtils.getStringRes(R.string.mild_pollution)
                        else -> UiUtils.getStringRes(R.string.severe_pollution)
                    }
                    UiUtils.formatString(R.string.air_quality_worse_than, level)
                }
                else -> UiUtils.formatString(R.string.offline_more_than_n_days, offlineFilter.higher)
            }
            holder.conditionView.text = condition
            // The icon circle turns to the warning color as soon as one device is abnormal, for
            // example count 1, and stays green at 0.
            val iconColor = if (count > 0) UiUtils.getColor(R.color.warning) else UiUtils.getColor(R.color.safeGreen)
            holder.icon.background = UiUtils.getTintedDrawable(R.drawable.shape_circle, iconColor)
            val padding = UiUtils.dpToPx(10f)
            holder.icon.setPadding(padding, padding, padding, padding)
            // Tapping a row stores the filter, the whole device map and that tag's list under keys
            // 10000, 10002 and 10001, then opens AbnormalDeviceFragment. The list is null if the
            // tag has no entry.
            holder.itemView.setOnClickListener {
                Global.putExtra(10000, item)
                Global.putExtra(10002, devices)
                Global.putExtra(10001, abnormalsByTag[item.tagId])
                openFragment(AbnormalDeviceFragment::class.java)
            }
        }

    }

    /**
     * Keyed by device id and rebuilt on every onShown.
     */
    private val devices = HashMap<UniId, DeviceBaseConfig>()
    /**
     * Keyed by tag id; onCreate seeds an empty list for every filter.
     */
    private val abnormalsByTag = HashMap<Int, ArrayList<DeviceBaseConfig>>()

    private fun checkAllDevices() {
        for (entry in devices.entries) {
            updateDeviceAbnormal(entry.value)
        }
    }

    private fun updateDeviceAbnormal(c: DeviceBaseConfig) {
        // Devices with no resolved type (-1) are skipped, so none of their lists change.
        if(c.resolvedType == -1) return
        var list = abnormalsByTag[offlineFilter.tagId]
        list = list ?: ArrayList()
        // A sub-device's offline state follows its parent, found through the "pId" prop. A missing
        // pId or a parent not in devices counts as offline. The limit is higher days times
        // 86,400,000 ms, so 7 days is 604,800,000 ms since the last receive.
        val isOffline = if(c.isSubDevice) {
            val pId = c.getProp("pId", "")
            if(pId.isNullOrEmpty())
                true
            else {
                val pc = devices[UniId(pId)]
                if(pc == null) true
                else {
                    (System.currentTimeMillis() - pc.lastReceiveUtc) > offlineFilter.higher * 24 * 60 * 60 * 1000L
                }
            }
        } else (System.currentTimeMillis() - c.lastReceiveUtc) > offlineFilter.higher * 24 * 60 * 60 * 1000L
        if (isOffline) {
            // The contains check keeps each device in a list at most once.
            if (!list.contains(c)) list.add(c)
        } else list.remove(c)
        abnormalsByTag[offlineFilter.tagId] = list

        for (i in 1 until filters.size) {
            val filter = filters[i]
            // -1 marks a tag the device does not report.
            val value = c.tlvs.protocol.getLong(filter.tagId, -1)
            var isAbnormal: Boolean
            list = abnormalsByTag[filter.tagId]
            list = list ?: ArrayList()

            if(value == -1L) {
                // For tag 160 the consumption is derived from TLV 81 times the prop's double
                // value. For example, 100 times 25.0 gives 2500. The stored value is checked
                // against the bounds in this same pass.
                if(filter.tagId == 160) {
                    val power = c.getLongTlv(81, -1)
                    val propPower = c.prop.getPower(-1.0)
                    if(propPower != -1.0 && power != -1L) {
                        // Store the computed consumption so later passes can check it.
                        val consum = (power * propPower).toLong()
                        c.tlvs.protocol.tlvs[160] = BaseProt.TlvIntProt(160, consum)
                        isAbnormal = (consum >= filter.higher || consum <= filter.lower)
                    } else {
                        isAbnormal = false
                    }
                } else isAbnormal = false
            } else {
                // Both bounds are inclusive. With battery limits Long.MAX_VALUE and 10, a reading
                // of 10 is abnormal and 11 is not. A lower bound of Long.MIN_VALUE leaves only the
                // upper bound in effect, so air quality at 3 or more is abnormal.
                isAbnormal = (value >= filter.higher || value <= filter.lower)
            }
            if (isAbnormal) {
                if (!list.contains(c)) list.add(c)
                // The list is stored in the map only when it gains a device; removal changes the
                // existing list in place.
                abnormalsByTag[filter.tagId] = list
            } else {
                list.remove(c)
            }
        }
    }

    companion object {
        /**
         * Tag 10000 with higher 7 (days) and lower 0. It lives in the companion so
         * getOfflineFilter hands out this same instance.
         */
        private val offlineFilter =
            AbnormalTagFilter(10000, 7, 0, R.drawable.icon_time, R.string.offline_time_abnormal)
        fun getOfflineFilter() = offlineFilter
    }

    override fun createTitleBar(): RelativeLayout? {
        // Returns null until the fragment's view exists.
        return view?.findViewById<RelativeLayout>(ViewIds.rlTitle)
    }

    override fun onShown() {
        super.onShown()
        runBackgroundTask {
            // When getAllConfigs or the network is null, nothing is reloaded. All changes to the
            // shared maps happen inside runOnUiThread.
            getCurrentNetwork()?.getAllConfigs()?.let {
                runOnUiThread {
                    // Clearing first drops devices that are no longer in the network from the
                    // lookup used for parent checks.
                    devices.clear()
                    abnormalsByTag.values.forEach { list -> list.clear() }
                    for (c in it) {
                        devices[c.devId] = c
                    }

                    try {
                        checkAllDevices()
                    } catch (ignored: Exception) {
                    }
                    // This runs even if a check throws partway, so the rows show whatever counts
                    // were reached.
                    adapter.notifyDataSetChanged()
                    // On a timed-out network the timers are refreshed, and a true result reruns
                    // onShown, which fetches and checks again.
                    if (getCurrentNetwork()?.isRefreshDue == true) {
                        getCurrentNetwork()?.refreshTimers(object : ValueCallback<Boolean> {
                            override fun onValue(value: Boolean) {
                                if (value) onShown()
                            }
                        })
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binder must be registered before rows can be bound.
        adapter.register(AbnormalTagFilter::class.java, TagFilterViewBinder())
        filters.add(offlineFilter)                           //Offline time.
        filters.add(AbnormalTagFilter(
            17,
            85,
            20,
            R.drawable.token_temperature,
            R.string.internal_temp_abnormal))               //Internal temperature.
        filters.add(
            AbnormalTagFilter(
                16,
                Long.MAX_VALUE,
                10,
                R.drawable.token_battery,
                R.string.low_battery))                     // Battery.
        filters.add(AbnormalTagFilter(
            160,
            2000,
            Long.MIN_VALUE,
            R.drawable.token_power_consum,
            R.string.power_consum_abnormal))                   // Power consumption.
        filters.add(AbnormalTagFilter(
            35,
            40,
            Long.MIN_VALUE,
            R.drawable.token_temperature,
            R.string.temp_abnormal))                              // Temperature.
        filters.add(AbnormalTagFilter(
            42,
            3,
            Long.MIN_VALUE,
            R.drawable.token_air,
            R.string.pm25_abnormal))                          // PM 25.
        filters.add(AbnormalTagFilter(
            36,
            80,
            20,
            R.drawable.token_humidity,
            R.string.humidity_abnormal))                                  // Humidity.
        filters.add(AbnormalTagFilter(
            41,
            3,
            Long.MIN_VALUE,
            R.drawable.token_air,
            R.string.air_quality_abnormal))                // Air quality.

        // Each filter is reassigned with the context only when one is attached, and gets an empty
        // list so its count starts at 0.
        filters.forEach {
            context?.let { it1 -> it.reassign(it1) }
            abnormalsByTag[it.tagId] = ArrayList()
        }
        // The first load starts here, before the content view and RecyclerView exist.
        onShown()
    }

    override fun createContentView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_maitain, parent, false) as LinearLayout
    }

    override fun onContentViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)
        val ivBack = this.view?.findViewById<TintImageView?>(ViewIds.ivBack)
        ivBack?.setOnClickListener { popBackStackSafely() }
        // If the list view is missing, the adapter is never attached and no rows appear.
        val tagList = this.view?.findViewById<RecyclerView?>(ViewIds.tagList)
        if (tagList != null) {
            tagList.adapter = adapter
            tagList.layoutManager = LinearLayoutManager(tagList.context)
            tagList.addItemDecoration(UiUtils.createHorizontalDivider(tagList.context))
        }

    }

    /**
     * Only calls super; nothing is released here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}

/*
 * Shows the devices whose reading for one tag falls outside a user-set threshold, and lets the
 * user edit that threshold in a header row. onCreate takes the filter, the starting device list
 * and a map of every device config from Global extras, registers the row binder and subscribes to
 * network events. onContentViewCreated sets up the header controls for the filter's tag and wires
 * the filter button, which saves the new bounds and calls refreshList. refreshList checks every
 * config in configMap again and edits deviceList in place; the adapter holds that same list, so
 * notifyDataSetChanged shows the result. Network callbacks rename or drop listed devices on the UI
 * thread through postIfAlive.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.constant.Global
import com.oe.platform.android.entity.AbnormalTagFilter
import com.oe.platform.android.styles.sim.adapter.AbnormalDeviceAdapter
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.replace.LinearLayoutManager
import com.ws.up.base.protocol.BaseProt
import com.ws.up.frame.CoreData
import com.ws.up.frame.UniId
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetworkConfig
import com.ws.up.frame.network.NetworkEventDispatcher
import me.drakeet.multitype.MultiTypeAdapter

class AbnormalDeviceFragment : TitleBarFragment() {

    // Views of frag_sim_abnormal_device, looked up in the current view (null before it exists).
    private val rlTitle get() = view?.findViewById<RelativeLayout>(R.id.rlTitle)
    private val ivBack get() = view?.findViewById<View>(R.id.ivBack)
    private val tvTitle get() = view?.findViewById<TextView>(R.id.tvTitle)
    private val spinner get() = view?.findViewById<Spinner>(R.id.spinner)
    private val tvFilter get() = view?.findViewById<TextView>(R.id.tvFilter)
    private val tvLeft get() = view?.findViewById<TextView>(R.id.tvLeft)
    private val etLeft get() = view?.findViewById<EditText>(R.id.etLeft)
    private val etRight get() = view?.findViewById<EditText>(R.id.etRight)
    private val tvRight get() = view?.findViewById<TextView>(R.id.tvRight)
    private val tvLast get() = view?.findViewById<TextView>(R.id.tvLast)
    private val tvEmpty get() = view?.findViewById<TextView>(R.id.tvEmpty)
    private val recycler get() = view?.findViewById<RecyclerView>(R.id.recycler)

    /**
     * The title bar is the rlTitle view from the inflated layout, so this is only valid once the
     * content view exists.
     */
    override fun createTitleBar(): RelativeLayout? = rlTitle

    /**
     * Assigned in onCreate; every later method reads it, so onCreate must run before the view is
     * created or a click is handled.
     */
    private lateinit var filter: AbnormalTagFilter
    /**
     * The same list object is handed to adapter.setItems in onCreate, so adds and removes here are
     * what the recycler draws after a notify.
     */
    private var deviceList = arrayListOf<NetworkConfig.DeviceBaseConfig>()
    /**
     * Every known device config keyed by UniId; refreshList walks it in full and uses it to look
     * up a sub-device's parent by its pId.
     */
    private var configMap = hashMapOf<UniId, NetworkConfig.DeviceBaseConfig>()
    private val adapter = MultiTypeAdapter()

    /**
     * Decides a pass flag per config; a passing config is appended only if not already listed, a
     * failing one is removed. Existing entries keep their order and new matches go to the end.
     */
    fun refreshList() {
        configMap.forEach {
            // For the offline tag the age threshold comes from SimMaintainFragment.getOfflineFilter().higher
            // in days. For example, 3 days gives 3*24*60*60*1000 = 259,200,000 ms, so a device
            // last heard four days ago passes.
            val pass = if (filter.tagId == SimMaintainFragment.getOfflineFilter().tagId) {
                if (it.value.isSubDevice()) {
                    val pId = it.value.getProp("pId", "")
                    // A sub-device with no pId, or whose parent is not in configMap, counts as
                    // passing.
                    if (pId.isNullOrEmpty()) {
                        true
                    } else {
                        val config = configMap[UniId(pId)]
                        if (config == null)
                            true
                        else {
                            // A sub-device is judged by its parent's last receive time, not its
                            // own.
                            System.currentTimeMillis() - config.lastReceiveUtc > ((SimMaintainFragment.getOfflineFilter().higher * 24) * 60 * 60 * 1000)
                        }
                    }
                } else {
                    System.currentTimeMillis() - it.value.lastReceiveUtc > ((SimMaintainFragment.getOfflineFilter().higher * 24) * 60 * 60 * 1000)
                }
            } else {
                // -1 marks a tag the device has not reported.
                val tagValue = it.value.tlvs.protocol.getLong(filter.tagId, -1L)
                if (tagValue == -1L) {
                    //当前没用电量的值，需要手动统计
                    var computed = false
                    // For tag 160 with no stored value, one is derived from tag 81 times
                    // toCurrentRatio and written back into the tlvs. For example, a ratio of 0.5
                    // and a raw value of 200 store 100.
                    if (filter.tagId == 160) {
                        val dacValue = it.value.getLongTlv(81, -1L)
                        val toCurrent = it.value.prop.getPower(-1.0)
                        if (toCurrent != -1.0 && dacValue != -1L) {
                            it.value.tlvs.protocol.tlvs[160] = BaseProt.TlvIntProt(160, (toCurrent * dacValue).toLong())
                            computed = true
                        }
                    }
                    // A device with no value that could not be derived is dropped from the list.
                    if (!computed) {
                        deviceList.remove(it.value)
                    }
                    // The device is skipped whether or not a value was derived; a derived value is
                    // only compared on a later refreshList call.
                    return@forEach
                }
                // Passes when the value is at or above higher, or at or below lower. With higher
                // 40 and lower 10, a value of 40 passes and 25 fails.
                tagValue >= filter.higher || tagValue <= filter.lower
            }
            if (pass) {
                // contains relies on the config's equality, which keeps a matching device from
                // being listed twice.
                if (deviceList.contains(it.value)) {
                    return@forEach
                }
            } else {
                deviceList.remove(it.value)
                return@forEach
            }
            deviceList.add(it.value)
        }
        // The empty-text view and the recycler are toggled so exactly one of them shows.
        adapter.notifyDataSetChanged()

        tvEmpty?.let {
            it.visibility = if (deviceList.isEmpty()) View.VISIBLE else View.GONE
        }
        recycler?.let {
            it.visibility = if (deviceList.isNotEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * The layout is inflated without attaching it to the container; the base class places it.
     */
    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): LinearLayout = inflater.inflate(R.layout.frag_sim_abnormal_device, container, false) as LinearLayout

    /**
     * Builds the header for the filter's tag: labels, which inputs are shown, their starting
     * values, and what the filter button writes into filter.
     */
    override fun onContentViewCreated(contentView: View?, savedInstanceState: Bundle?) {
        super.onContentViewCreated(contentView, savedInstanceState)
        tvTitle?.let {
            it.setText(filter.textRes)
        }
        ivBack?.let {
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // popBackStackSafely leaves this screen when the back icon is tapped.
                    popBackStackSafely()
                }
            })
        }
        recycler?.let {
            it.adapter = adapter
        }
        recycler?.let {
            it.layoutManager = LinearLayoutManager(it.context)
        }
        recycler?.let {
            it.addItemDecoration(
                UiUtils.createHorizontalDivider(
                    it.context
                )
            )
        }
        // Sets the first visibility from the list passed in through onCreate, before any
        // refreshList call.
        tvEmpty?.let {
            it.visibility = if (deviceList.isEmpty()) View.VISIBLE else View.GONE
        }
        recycler?.let {
            it.visibility = if (deviceList.isEmpty()) View.GONE else View.VISIBLE
        }
        // Each branch picks which of etLeft, etRight, tvLast and spinner take part, and which
        // filter bound each input edits.
        when (filter.tagId) {
            // These tags have only an upper bound, entered in etLeft; the label strings show they
            // mean temperature, consumption and offline days.
            160, 35, SimMaintainFragment.getOfflineFilter().tagId -> {
                //只按上限过滤
                etRight?.let {
                    it.visibility = View.GONE
                }
                tvLast?.let {
                    it.visibility = View.GONE
                }
                spinner?.let {
                    it.visibility = View.GONE
                }
                tvLeft?.let {
                    it.setText(
                        when (filter.tagId) {
                            35 -> {
                                R.string.temp_larger_than
                            }
                            160 -> {
                                R.string.consumption_larger_than
                            }
                            else -> {
                                R.string.offline_day_larger_than
                            }
                        }
                    )
                }
                tvRight?.setText(
                    when (filter.tagId) {
                        35 -> {
                            R.string.tag_u_temp_centigrade
                        }
                        160 -> {
                            R.string.tag_u_power_consum
                        }
                        else -> {
                            R.string.day_or_days
                        }
                    }
                )
                // Empty input shows a toast and leaves the filter as it was; otherwise the text
                // becomes filter.higher, is saved with the button's context, and the list is
                // recomputed.
                tvFilter?.let {
                    it.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            etLeft!!.text.toString().let {
                                if (it.isEmpty()) {
                                    UiUtils.showShortToastRes(R.string.input_cannot_be_empty)
                                    return
                                }
                                filter.higher = it.toLong()
                            }
                            filter.save(v!!.context!!)
                            refreshList()
                        }
                    })
                }
                // The input is prefilled with the stored bound, and the cursor is moved to the end
                // of it.
                etLeft?.let {
                    it.setText(filter.higher.toString())
                }
                etLeft?.let {
                    it.setSelection(it.text.length)
                }
            }
            // Temperature and humidity use two bounds: etLeft holds higher and etRight holds
            // lower, so a value passes when it is outside that band.
            17, 36 -> {
                //根据温湿度过滤
                spinner?.let {
                    it.visibility = View.GONE
                }
                tvLeft?.let {
                    it.setText(
                        if (17 == filter.tagId) {
                            R.string.internal_temp_larger_than
                        } else {
                            R.string.humidity_larger_than
                        }
                    )
                }
                tvRight?.let {
                    it.setText(
                        if (17 == filter.tagId) {
                            R.string.or_internal_temp_lower_than
                        } else {
                            R.string.or_humidity_lower_than
                        }
                    )
                }
                tvLast?.let {
                    it.setText(
                        if (17 == filter.tagId) {
                            "℃"
                        } else {
                            "%"
                        }
                    )
                }
                tvFilter?.let {
                    it.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Both fields must be non-empty before either bound is changed, so a
                            // half-filled form never saves only one bound.
                            val higher = etLeft!!.text.toString()
                            if (higher.isEmpty()) {
                                UiUtils.showShortToastRes(R.string.input_cannot_be_empty)
                                return
                            }
                            val lower = etRight!!.text.toString()
                            if (lower.isEmpty()) {
                                UiUtils.showShortToastRes(R.string.input_cannot_be_empty)
                                return
                            }
                            filter.higher = higher.toLong()
                            filter.lower = lower.toLong()
                            filter.save(v!!.context!!)
                            refreshList()
                        }
                    })
                }
                etLeft?.let {
                    it.setText(filter.higher.toString())
                }
                etLeft?.let { et ->
                    et.setSelection(et.text.length)
                }
                etRight?.let {
                    it.setText(filter.lower.toString())
                }
                etRight?.let { et ->
                    et.setSelection(et.text.length)
                }
            }
            // Battery edits only filter.lower from etLeft; filter.higher keeps its stored value
            // and still takes part in the comparison in refreshList.
            16 -> {
                //根据电池电量过滤
                tvLeft?.let {
                    it.setText(R.string.battery_lower_than)
                }
                tvRight?.let {
                    it.setText("%")
                }
                tvLast?.let {
                    it.visibility = View.GONE
                }
                etRight?.let {
                    it.visibility = View.GONE
                }
                spinner?.let {
                    it.visibility = View.GONE
                }
                tvFilter?.let {
                    it.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            etLeft!!.text.toString().let {
                                if (it.isEmpty()) {
                                    UiUtils.showShortToastRes(R.string.input_cannot_be_empty)
                                    return
                                } else {
                                    filter.lower = it.toLong()
                                }
                            }
                            filter.save(v!!.context!!)
                            refreshList()
                        }
                    })
                }
                etLeft?.let {
                    it.setText(filter.lower.toString())
                }
                etLeft?.let { et ->
                    et.setSelection(et.text.length)
                }
            }
            // Air quality and PM2.5 use a spinner of four levels, and the selected index 0 to 3 is
            // stored as filter.higher.
            42, 41 -> {
                //根据空气质量 pm2.5过滤
                tvLeft?.let {
                    it.setText(
                        if (42 == filter.tagId) {
                            R.string.pm25_level_worse
                        } else {
                            R.string.air_quality_worse
                        }
                    )
                }
                spinner?.let {
                    it.adapter = ArrayAdapter<String>(
                        it.context,
                        android.R.layout.simple_spinner_dropdown_item,
                        arrayOf(
                            UiUtils.getStringRes(R.string.great),
                            UiUtils.getStringRes(R.string.good),
                            UiUtils.getStringRes(R.string.mild_pollution),
                            UiUtils.getStringRes(R.string.severe_pollution)
                        )
                    )
                }
                // The stored higher is used as a spinner index, so it must lie between 0 and 3 for
                // these tags.
                spinner?.setSelection(filter.higher.toInt())
                etLeft?.let {
                    it.visibility = View.GONE
                }
                tvRight?.let {
                    it.visibility = View.GONE
                }
                tvLast?.let {
                    it.visibility = View.GONE
                }
                etRight?.let {
                    it.visibility = View.GONE
                }
                spinner?.let {
                    it.visibility = View.VISIBLE
                }
                // The click stores the spinner position as the new bound, then saves and refreshes
                // like the other branches.
                tvFilter?.let {
                    it.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            spinner!!.let {
                                filter.higher = it.selectedItemPosition.toLong()
                            }
                            filter.save(v!!.context!!)
                            refreshList()
                        }
                    })
                }
            }
        }
    }

    /**
     * Reads its inputs from Global extras under keys 10002, 10000 and 10001; removeExtra consumes
     * them. The filter must be read before the binder is registered, because AbnormalDeviceAdapter
     * is built from its tagId.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The casts assume the caller stored values of exactly these types; any other type makes
        // the cast fail here.
        configMap = Global.removeExtra(10002) as HashMap<UniId, NetworkConfig.DeviceBaseConfig>
        filter = Global.removeExtra(10000) as AbnormalTagFilter
        adapter.register(NetworkConfig.DeviceBaseConfig::class.java, AbnormalDeviceAdapter(filter.tagId))
        deviceList =
            Global.removeExtra(10001) as ArrayList<NetworkConfig.DeviceBaseConfig>
        // deviceList is assigned before setItems so that the adapter and refreshList share one
        // list object.
        adapter.setItems(deviceList)
        adapter.notifyDataSetChanged()
        // Registered here and removed in onDestroy, so events keep arriving while the fragment
        // exists without a view; postIfAlive guards the UI work.
        CoreData.getInstance().networkListeners.add(networkListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        CoreData.getInstance().networkListeners.remove(networkListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Overrides only the events that change the list, and relies on the no-op base class for the
     * rest.
     */
    private val networkListener = object :
        NetworkEventDispatcher.NoOpNetworkListener() {
        // A general data refresh only redraws the rows; it does not run the filter again.
        override fun onSync() {
            super.onSync()
            postIfAlive {
                adapter.notifyDataSetChanged()
            }
        }

        override fun onDeviceStatusChanged(
            networkBase: GlobalNetwork?,
            config: NetworkConfig.DeviceBaseConfig?,
            changeModel: Int
        ) {
            // Ignores events from other networks by comparing localId with this fragment's
            // network.
            if (networkBase != null && this@AbnormalDeviceFragment.network != null && this@AbnormalDeviceFragment.network!!.localId == networkBase.localId) {
                config?.let {
                    postIfAlive {
                        // The incoming config may be a separate object equal to a listed one, so
                        // its name and icon are copied into the instance the adapter holds.
                        if (deviceList.contains(it)) {
                            val targetConfig = deviceList[deviceList.indexOf(it)]
                            targetConfig.deviceName = it.deviceName
                            targetConfig.custIcon = it.custIcon
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }
        }

        override fun onDeviceRemoved(networkBase: GlobalNetwork?, config: NetworkConfig.DeviceBaseConfig?) {
            if (networkBase != null && this@AbnormalDeviceFragment.network != null && this@AbnormalDeviceFragment.network!!.localId == networkBase.localId) {
                config?.let {
                    postIfAlive {
                        configMap.values.remove(it)
                    }
                    // The check runs at once, but the removal and redraw are posted to run only
                    // while the fragment is alive.
                    if (deviceList.contains(it)) {
                        postIfAlive {
                            deviceList.remove(it)
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }
        }

    }

    companion object {
    }
}

/*
 * Runs a screen that scans for nearby devices, lists each reported one with a smoothed signal
 * strength, and adds chosen devices to the current network one at a time. Scan reports arrive
 * through deviceListener, which averages RSSI per device id, merges them into foundItems and, when
 * auto-add is locked on, queues new items. addNextDevice moves one item from addQueue into
 * pendingItem and submits a device-add transaction, whose result comes back through onError.
 * onError may chain a group-add and then a tag-add before clearing pendingItem and starting the
 * next queued item. Item state runs 0 (idle), 1 (queued or adding) and 2 (added), and it drives
 * both the list rows and whether a rescan is allowed.
 */
package com.oe.platform.android.styles.sim

import android.annotation.SuppressLint
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import app.account.AccountManager
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.common.AppSettings
import com.oe.platform.android.common.RecentTargets
import com.oe.platform.android.constant.Global
import com.oe.platform.android.entity.Target
import com.oe.platform.android.util.BoundedBuffer
import com.oe.platform.android.util.PanelSceneHelper
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.ThemeColors
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.SignalView
import com.oe.platform.android.widget.TImageView
import com.oe.platform.android.widget.TintImageView
import com.oe.platform.android.widget.replace.LinearLayoutManager
import com.peldebex.widget.dialog.MessageDialog
import com.wang.avi.AVLoadingIndicatorView
import com.ws.up.base.comm.DeviceLowInfo
import com.ws.up.base.comm.MeshDeviceLowInfo
import com.ws.up.frame.CoreData
import com.ws.up.frame.TransactionQueue
import com.ws.up.frame.UniId
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetTrans
import com.ws.up.frame.network.NetworkConfig
import com.ws.up.frame.network.NetworkEventDispatcher
import com.ws.up.ui.config.UiFeedbackHelper
import com.ws.utils.ErrorCodes
import com.ws.utils.Schedulers
import com.ws.utils.Util
import com.ws.utils.logging.Logger

/**
 * The fragment registers itself as the ErrorListener of every transaction it submits, so onError
 * receives the results of all of them, including successful ones with the ok code. The found list,
 * the add queue and pendingItem are touched from main-thread posts, so later changes should keep
 * to that thread.
 */
@SuppressLint("SetTextI18n")
class SimAddDevice : TitleBarFragment(), TransactionQueue.ErrorListener<NetTrans> {
    // 内部数据类型
    class DeviceItem(var devInfo: NetworkConfig.DeviceBaseConfig, var lowInfo: DeviceLowInfo, var state: Int) {

        /**
         * Equality uses only devInfo and lowInfo and ignores state. A freshly built item with
         * state 0 therefore matches a listed one that is mid-add or already added, and changing
         * state never alters where an item is found in foundItems or addQueue. hashCode below
         * mixes the same two fields, so the two methods stay consistent.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is DeviceItem) return false

            if (devInfo != other.devInfo) return false
            if (lowInfo != other.lowInfo) return false

            return true
        }

        override fun hashCode(): Int {
            var result = devInfo.hashCode()
            result = 31 * result + lowInfo.hashCode()
            return result
        }

        companion object
    }

    /**
     * This flag is true from startScan until stopScan. While it is set, restartScanIfIdle does
     * nothing, and onNetworkStatus updates the scanning message.
     */
    private var scanning = false
    /**
     * This counts runs of scanRunnable that restarted the scanner. startScan resets it to 0.
     */
    private var scanTicks = 0
    private var groupDialog: MessageDialog? = null
    private var forceDeleteDialog: AlertDialog? = null
    private var autoAddDialog: AlertDialog? = null
    private var roomAdapter: ArrayAdapter<Target>? = null
    private var groupAdapter: ArrayAdapter<Target>? = null

    // 正在添加中的设备
    private var pendingItem: DeviceItem? = null

    /**
     * This interval, in milliseconds, is used both as the scanner interval and as the extra delay
     * before the first scan run.
     */
    private val scanDelay = 6000L
    private val TAG = SimAddDevice::class.java.simpleName

    // 数据
    private val foundItems = ArrayList<DeviceItem>()
    /**
     * This list holds force-reset devices found after the first 8 seconds. An entry is removed
     * when that device sends a normal report again.
     */
    private val forceDeleteList = ArrayList<NetworkConfig.DeviceBaseConfig>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val deviceAdapter = DeviceListAdapter()
    /**
     * This gate is built with 45000 ms. It limits how often the "need BLE connection" prompt is
     * shown when the network goes down.
     */
    private val throttle = Util.ElapsedTimer(45000L)
    private val forceAdapter = ForceDeleteAdapter()
    /**
     * This time is used by onForceResetFound to ignore reports that arrive in the first 8000 ms
     * after the fragment is created.
     */
    private val createTime = System.currentTimeMillis()
    /**
     * These are the live auto-add settings. The settings dialog edits a copy, and only its OK
     * button copies that copy back into this object.
     */
    private val autoAddOptions = SimNetOptions(false, false, "", "", true, null, false, null, false)
    private val groupTargets = java.util.ArrayList<Target>()
    private val roomTargets = java.util.ArrayList<Target>()
    /**
     * Items waiting to be added are kept in first-in, first-out order. addNextDevice takes from
     * index 0, and only when no item is pending.
     */
    private val addQueue = java.util.ArrayList<DeviceItem>() // 采用队列机制

    // 命令
    private val scanRunnable = Runnable {
        // Each run triggers discovery and stops the scanner. While scanTicks is 6 or less, it
        // restarts the scanner with scanDelay and counts up. A run that sees the count above 6
        // ends the scan, so one startScan leads to at most seven restarts.
        CoreData.getInstance().comms.detector.startDetect()
        CoreData.getInstance().comms.detector.stopDetect()
        if (scanTicks > 6) {
            stopScan()
        } else {
            CoreData.getInstance().comms.detector.startDetectDelayed(scanDelay)
            scanTicks++
        }
    }
    // RSSI历史数据
    private val rssiHistory = HashMap<UniId, BoundedBuffer<Double>>()

    // Tick
    private val rssiTicker = Util.Ticker<Boolean> { _, _ ->
        val box = view?.findViewById<CheckBox>(ViewIds.cbSort)
        // The sort only runs when the sort box is marked selected. The 3000L returned to the
        // ticker is the same pause used when reports schedule a re-sort.
        if (box != null && box.isSelected) {
            sortByRssi()
        }
        3000L
    }

    /**
     * This listener overrides only onDeviceAdded and passes straight to the no-op base. It is
     * registered and removed together with deviceListener.
     */
    private val connectionListener = object : NetworkEventDispatcher.NoOpNetworkListener() {
        override fun onDeviceAdded(network: GlobalNetwork?, config: NetworkConfig.DeviceBaseConfig?) {
            super.onDeviceAdded(network, config)
        }
    }
    private val deviceListener = object : NetworkEventDispatcher.NoOpGatewayListener() {
        /**
         * 出现被强制复位的设备
         */
        override fun onDeviceGatewayAdded(config: NetworkConfig.DeviceBaseConfig) {
            // The log line runs for every report, including the ones that the 8-second window
            // below then drops.
            Logger.debug(TAG, "发现被强制复位的设备:${config.deviceName}")
            // Reports in the first 8000 ms after creation are dropped. The delayed task in
            // onContentViewCreated, also set to 8000 ms, then sets the banner from whatever the
            // list holds.
            if (System.currentTimeMillis() - createTime < 8000) {
                return
            }
            runOnUiThread {
                // The contains check keeps one entry per config, because the same device can
                // report a force reset many times.
                if (!forceDeleteList.contains(config)) {
                    forceDeleteList.add(config)
                }
                val layout = view?.findViewById<LinearLayout>(ViewIds.llFoundForce)
                layout?.visibility = View.VISIBLE
            }
        }

        /**
         * 设备汇报设备信息
         */
        @Synchronized
        override fun onDeviceGatewayAdded(devInfo: NetworkConfig.DeviceBaseConfig, lowInfo: DeviceLowInfo) {
            // All handling is posted to run only while the fragment is alive, so the lists and
            // adapters are changed in one place rather than on the reporting thread.
            postIfAlive {
                // 处理RSSI
                val reported = lowInfo.rssi
                // An RSSI is valid only in the range -127 up to but not including 0. An invalid
                // value is shown as -127 but is not stored in the history.
                if (!reported.isValidRssi()) {
                    lowInfo.rssi = -127.0
                }
                // Each device id keeps its own bounded buffer, created with size 8. The shown RSSI
                // becomes the mean of the stored values. For example, with a stored history of -60
                // and -70 and a new report of -80, the mean is -70. An invalid report with an
                // empty history stays at -127.
                val rssis = rssiHistory[devInfo.devId] ?: BoundedBuffer(8)
                if (reported.isValidRssi()) {
                    rssis.add(lowInfo.rssi)
                }
                if (!rssis.isEmpty()) {
                    var sum = 0.0
                    for (index in 0 until rssis.size()) {
                        sum += rssis.get(index)
                    }
                    lowInfo.rssi = sum / rssis.size().toDouble()
                }
                rssiHistory[devInfo.devId] = rssis

                PanelSceneHelper.applyPanelTitle(devInfo)
                val item = DeviceItem(devInfo, lowInfo, 0)
                // A device is listed once (the list's stable ids are made from devInfo), whatever
                // link report it comes from.
                val listed = foundItems.indexOfFirst { it.devInfo == devInfo }
                val contains = listed >= 0
                // For a device already listed, only its RSSI is refreshed. The listed item keeps
                // its own state and any name given by addNextDevice.
                if (contains) {
                    foundItems[listed].lowInfo.rssi = lowInfo.rssi
                }
                // A normal report from a device in the force-reset list means its reset took
                // effect. The device is removed from that list, a success toast shows its name,
                // and once the list is empty the banner is hidden and the dialog is dismissed.
                val forceIndex = forceDeleteList.indexOf(devInfo)
                if (forceIndex != -1) {
                    val forced = forceDeleteList[forceIndex]
                    forceDeleteList.remove(forced)
                    forceAdapter.notifyDataSetChanged()
                    // 取消显示
                    view?.findViewById<LinearLayout>(ViewIds.llFoundForce)?.apply {
                        var vis = View.VISIBLE
                        if (forceDeleteList.isEmpty()) {
                            forceDeleteDialog?.dismiss()
                            vis = View.GONE
                        }
                        visibility = vis
                    }
                    UiUtils.showShortToast(UiUtils.formatString(R.string.reset_device_success, forced.deviceName))
                }
                // 新增
                if (!contains) {
                    foundItems.add(item)
                    if (autoAddOptions.isLocked() && !addQueue.contains(item)) {
                        item.state = 1
                        addQueue.add(item)
                        addNextDevice()
                    }
                }
                deviceAdapter.notifyDataSetChanged()
                // Any report hides the scanning placeholder, because the list now has at least one
                // entry.
                val layout = view?.findViewById<LinearLayout>(ViewIds.llScanning)
                layout?.visibility = View.GONE
                updateFoundCount()
                // 排序
                val box = view?.findViewById<CheckBox>(ViewIds.cbSort)
                // When sorting is selected, a re-sort is posted 3000 ms later. Those posts go
                // through mainHandler, which onViewDestroyedHook clears.
                if (box != null && box.isSelected) {
                    mainHandler.postDelayed({ rssiTicker.post(true) }, 3000)
                }
            }
        }
    }

    /**
     * 添加下一个设备
     */
    private fun addNextDevice() {
        // pendingItem acts as a lock so that only one add transaction runs at a time. Every path
        // in onError that finishes an item sets it back to null and calls here again, which drains
        // addQueue one item at a time.
        if (pendingItem == null && addQueue.isNotEmpty()) {
            val item = addQueue.removeAt(0).also {
                pendingItem = it
            }
            val cfg = item.devInfo
            // When naming is enabled, the config's name is rewritten in place before the add. For
            // example, prefix "A-", name "Light" and suffix "-1" give "A-Light-1", and give "A--1"
            // when the header is off. The same config object is shown in the list, so the row
            // shows the new name.
            if (autoAddOptions.isVisible()) {
                cfg.deviceName =
                    "${autoAddOptions.getPrefix()}${if (autoAddOptions.isShowHeader()) cfg.deviceName else ""}${autoAddOptions.getSuffix()}"
            }
            val network = network
            // An existing config or local config for this device id, if there is one, is passed
            // with the add transaction.
            val existing = network?.getConfigOrLocal(cfg.devId)
            val trans = NetTrans.TransDeviceAdd(cfg, item.lowInfo, existing)
            Logger.info(
                TAG, "adding device, type: ${
                    Integer.toHexString(
                        cfg.getResolvedType()
                    )
                }, detail: $cfg"
            )
            // Setting the listener routes this transaction's result, success or failure, to
            // onError.
            trans.setListener(this)
            executeAdminTrans(trans)
        }
    }

    /**
     * 重新开起扫描
     */
    private fun restartScanIfIdle() {
        if (scanning) {
            return
        }
        var found = false
        // Any item still in state 1 blocks a rescan. Clearing foundItems then would drop the item
        // that a running add or the queue still refers to.
        for (item in foundItems) {
            if (item.state == 1) {
                found = true
            }
        }
        // 正在添加中
        if (found) {
            UiUtils.showShortToastRes(R.string.associating_wait)
        } else {
            // The rescan starts from an empty list and a zero count. RSSI history is kept, so
            // devices found again resume their running averages.
            foundItems.clear()
            val view = view?.findViewById<TextView>(ViewIds.tvTotal)
            view?.text = "${UiFeedbackHelper.getResString(R.string.found_all_dev_total)}0"
            deviceAdapter.notifyDataSetChanged()
            startScan()
        }
    }

    /**
     * 显示强制复位的设备列表
     */
    private fun showForceDeleteDialog() {
        val context = context ?: return
        // The dialog is built once and reused. The show listener connects the close button and the
        // list of force-reset devices to forceAdapter each time it is shown.
        val dialog = forceDeleteDialog ?: AlertDialog.Builder(context).run {
            setView(R.layout.dialog_force_delete_devices)
            create()
        }
        forceDeleteDialog = dialog
        forceDeleteDialog!!.setOnShowListener {
            forceDeleteDialog!!.window?.findViewById<View>(R.id.ivClose)?.setOnClickListener {
                forceDeleteDialog?.dismiss()
            }
            forceDeleteDialog!!.window?.findViewById<RecyclerView>(R.id.rvForce)?.apply {
                adapter = forceAdapter
                layoutManager = LinearLayoutManager(context)
                if (itemDecorationCount == 0) addItemDecoration(UiUtils.createHorizontalDivider(context))
            }
        }
        forceDeleteDialog!!.show()
    }

    /**
     * This shows a tip dialog whose copy button closes it. The button's background is mutated
     * before tinting, so the theme tint does not spread to other users of the same drawable.
     */
    private fun showSearchTip() {
        val context = context ?: return
        val builder = AlertDialog.Builder(context)
        builder.setView(R.layout.dialog_search_device_tip)
        val dialog = builder.create()
        dialog.setOnShowListener { dialogInterface ->
            val window = dialog.window!!
            val head = window.findViewById<View>(R.id.iv_head) as ImageView
            val tvCopy = window.findViewById<View>(R.id.tv_copy) as TextView
            tvCopy.setOnClickListener {
                dialogInterface.dismiss()
            }
            tvCopy.background = DrawableCompat.wrap(tvCopy.background.mutate()).apply {
                DrawableCompat.setTint(this, ThemeColors.getThemeMode())
            }
        }
        dialog.show()
    }

    /**
     * The title bar is looked up from the inflated content, so this returns null until the view
     * exists.
     */
    override fun createTitleBar(): RelativeLayout? {
        return view?.findViewById(ViewIds.rlTitle)
    }

    override fun createContentView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): LinearLayout {
        val view = inflater.inflate(R.layout.frag_sim_add_device_new, group, false) as LinearLayout
        return view
    }

    /**
     * Both listeners are registered here and removed in onViewDestroyedHook. Device reports can therefore
     * arrive as soon as the view is created.
     */
    override fun onContentViewCreated(view: View, bundle: Bundle?) {
        super.onContentViewCreated(view, bundle)
        CoreData.getInstance().gatewayListeners.add(deviceListener)
        CoreData.getInstance().networkListeners.add(connectionListener)
        // 主题色
        view.findViewById<AVLoadingIndicatorView>(ViewIds.ivScanning)?.setIndicatorColor(AppSettings.getThemeColor())
        // 提示
        view.findViewById<LinearLayout>(ViewIds.llTip).setOnClickListener {
            showSearchTip()
        }
        view.findViewById<RecyclerView>(ViewIds.rvDevice)?.apply {
            adapter = deviceAdapter
            layoutManager = LinearLayoutManager(this@SimAddDevice.context)
        }
        // The refresh icon spins 40 full turns over 40,000 ms, which is one turn per second. A
        // long press clears the spin and stops the scan.
        val rotate = RotateAnimation(0f, 40f * 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
            duration = 40_000L
        }
        view.findViewById<TImageView>(ViewIds.ivRefresh)?.setOnClickListener {
            it.clearAnimation()
            it.startAnimation(rotate)
            restartScanIfIdle()
        }
        view.findViewById<TImageView>(ViewIds.ivRefresh)?.setOnLongClickListener {
            it.clearAnimation()
            stopScan()
            true
        }
        view.findViewById<TintImageView>(ViewIds.ivBack)?.setOnClickListener {
            // The back button leaves at once only when nothing is pending or queued. Otherwise a
            // confirm dialog appears, and only button 1 leaves.
            if (pendingItem == null && addQueue.isEmpty()) {
                popBackStackSafely()
            } else {
                activity?.let {
                    MessageDialog(it).apply {
                        setTitle(R.string.cozy_tips)
                        setMessage(R.string.add_not_complete)
                        setButtonListener { dialog, which ->
                            dialog.dismiss()
                            if (which == 1) {
                                popBackStackSafely()
                            }
                        }
                    }.show()
                }
            }
        }
        setVisible(true)
        // 强制复位
        view.findViewById<LinearLayout>(ViewIds.llFoundForce)?.setOnClickListener {
            showForceDeleteDialog()
        }
        // After 8000 ms, matching the window used by onForceResetFound, the force-reset banner is
        // shown only if entries have arrived.
        postDelayedTask({
            view.findViewById<LinearLayout>(ViewIds.llFoundForce)?.apply {
                visibility = if (forceDeleteList.isNotEmpty()) View.VISIBLE else View.GONE
            }
        }, 8000L)
        // A programmatic click on refresh starts the first scan and the spin animation when the
        // screen opens.
        view.findViewById<TImageView>(ViewIds.ivRefresh).callOnClick()
        val tvSort = view.findViewById<TextView>(ViewIds.tvSort)
        tvSort?.setOnClickListener {
            scaleOnPress(it)
            UiUtils.showShortToastRes(R.string.sort_by_rssi)
            sortByRssi()
        }
        // Only checking the box sorts straight away. Later re-sorts are driven by the box's
        // selected flag in the ticker and in onDeviceReport.
        view.findViewById<CheckBox>(ViewIds.cbSort)?.setOnCheckedChangeListener { button, isChecked ->
            button.isSelected = isChecked
            if (isChecked) {
                sortByRssi()
            }
        }
        // Auto Add
        view.findViewById<TImageView>(ViewIds.ivAuto).setOnClickListener {
            UiUtils.zoomView(it)
            val layout1 = view.findViewById<LinearLayout>(ViewIds.llAuto)
            val layout = view.findViewById<LinearLayout>(ViewIds.llAuto)
            layout1.visibility = if (layout.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        view.findViewById<TextView>(ViewIds.tvAuto).setOnClickListener {
            // This flips the locked flag and queues every found item that is idle and not yet
            // queued, then starts the queue. Items added manually earlier keep state 2 and are
            // skipped.
            autoAddOptions.setLocked(!autoAddOptions.isLocked())
            for (item in foundItems) {
                if (!addQueue.contains(item) && item.state == 0) {
                    item.state = 1
                    addQueue.add(item)
                }
            }
            deviceAdapter.notifyDataSetChanged()
            view.findViewById<TextView>(ViewIds.tvAuto).setText(if (autoAddOptions.isLocked()) R.string.stop_auto_adding else R.string.start_auto_adding)
            view.findViewById<TextView>(ViewIds.tvTotal)?.text = "${UiFeedbackHelper.getResString(R.string.found_all_dev_total)}0"
            addNextDevice()
        }
        view.findViewById<TextView>(ViewIds.tvSettings).setOnClickListener {
            // The dialog works on a fresh copy of the options, so Cancel or closing the dialog
            // leaves autoAddOptions unchanged.
            val options = SimNetOptions(false, false, "", "", true, null, false, null, false).also {
                autoAddOptions.copyFrom(it)
            }
            activity?.let {
                // The dialog is created once and kept in autoAddDialog. The show listener below is
                // set again on every open, so it binds to this open's copy.
                if (autoAddDialog == null) {
                    AlertDialog.Builder(it).apply {
                        setView(R.layout.dialog_auto_add_settings)
                    }.create()
                } else {
                    autoAddDialog
                }.let {
                    autoAddDialog = it
                }
                autoAddDialog?.setOnShowListener {
                    val window = autoAddDialog?.window ?: return@setOnShowListener
                    val etPrefix = window.findViewById<EditText>(R.id.etPrefix)
                    val etSuffix = window.findViewById<EditText>(R.id.etSuffix)
                    val tvType = window.findViewById<TextView>(R.id.tvType)
                    val tvNumber = window.findViewById<TextView>(R.id.tvNumber)
                    val tvName = window.findViewById<TextView>(R.id.tvName)
                    val swName = window.findViewById<Switch>(R.id.swName)
                    val tvSample = window.findViewById<TextView>(R.id.tvSample)
                    val tvGroup = window.findViewById<TextView>(R.id.tvGroup)
                    val tvRoom = window.findViewById<TextView>(R.id.tvRoom)
                    val tvOk = window.findViewById<TextView>(R.id.tvOk)
                    val tvCancel = window.findViewById<TextView>(R.id.tvCancel)
                    val spRoom = window.findViewById<Spinner>(R.id.spRoom)
                    val swRoom = window.findViewById<Switch>(R.id.swRoom)
                    val spGroup = window.findViewById<Spinner>(R.id.spGroup)
                    val swGroup = window.findViewById<Switch>(R.id.swGroup)
                    // sample
                    tvSample.text = UiUtils.formatString(R.string.auto_add_sample_name, "${options.getPrefix()}${UiUtils.getStringRes(R.string.w_light)}${options.getSuffix()} 8")
                    // Both text watchers store the current prefix and suffix and rebuild the
                    // sample name, with the type word shown only when the header is on, followed
                    // by " 8".
                    etPrefix.addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                        }

                        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        }

                        override fun afterTextChanged(s: Editable) {
                            options.setPrefix(etPrefix.text.toString())
                            options.setSuffix(etSuffix.text.toString())
                            tvSample.text = UiUtils.formatString(R.string.auto_add_sample_name, "${options.getPrefix()}${if (options.isShowHeader()) UiUtils.getStringRes(R.string.w_light) else ""}${options.getSuffix()} 8")
                        }
                    })
                    // suffix
                    etSuffix.addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                        }

                        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        }

                        override fun afterTextChanged(s: Editable) {
                            options.setPrefix(etPrefix.text.toString())
                            options.setSuffix(etSuffix.text.toString())
                            tvSample.text = UiUtils.formatString(R.string.auto_add_sample_name, "${options.getPrefix()}${if (options.isShowHeader()) UiUtils.getStringRes(R.string.w_light) else ""}${options.getSuffix()} 8")
                        }
                    })
                    // 显示类型
                    setStrikeThrough(tvType, !options.isShowHeader())
                    tvType.setOnClickListener {
                        options.setShowHeader(!options.isShowHeader())
                        setStrikeThrough(tvType, !options.isShowHeader())
                        tvSample.text = UiUtils.formatString(R.string.auto_add_sample_name, "${options.getPrefix()}${if (options.isShowHeader()) UiUtils.getStringRes(R.string.w_light) else ""}${options.getSuffix()} 8")
                    }
                    val nameListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
                        options.setVisible(isChecked)
                        tvName.isEnabled = isChecked
                        tvNumber.isEnabled = isChecked
                        tvType.isEnabled = isChecked
                        etPrefix.isEnabled = isChecked
                        etSuffix.isEnabled = isChecked
                    }
                    // The listener is also called directly after setting isChecked, because
                    // setting isChecked to a value it already has does not fire the listener. The
                    // enabled state of the fields would then fall out of step.
                    swName.setOnCheckedChangeListener(nameListener)
                    swName.isChecked = options.isVisible()
                    nameListener.onCheckedChanged(swName, options.isVisible())

                    // Group
                    val groupListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
                        options.setEnabled(isChecked)
                        tvGroup.isEnabled = isChecked
                        spGroup.isEnabled = isChecked
                    }
                    swGroup.setOnCheckedChangeListener(groupListener)
                    swGroup.isChecked = options.isEnabled()
                    groupListener.onCheckedChanged(swGroup, options.isEnabled())
                    // group spinner
                    if (groupAdapter == null) {
                        groupAdapter = TargetArrayAdapter(spGroup.context, android.R.layout.simple_list_item_1, groupTargets)
                    }
                    if (spGroup.adapter != groupAdapter) {
                        spGroup.adapter = groupAdapter
                    }
                    // The selection listener is attached only once, guarded by the null check, and
                    // it reads the GroupConfig from the selected target. Selecting 0 when targets
                    // exist makes sure a group is chosen at least once.
                    if (spGroup.onItemSelectedListener == null) {
                        spGroup.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                                val subject = groupTargets[position].subject as NetworkConfig.ContentTrans
                                options.setNetwork(subject)
                            }

                            override fun onNothingSelected(parent: AdapterView<*>?) {
                            }
                        }
                        if (groupTargets.isNotEmpty()) {
                            spGroup.setSelection(0)
                        }
                    }
                    // ROOM
                    val roomListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
                        options.setReadOnly(isChecked)
                        tvRoom.isEnabled = isChecked
                        spRoom.isEnabled = isChecked
                    }
                    swRoom.setOnCheckedChangeListener(roomListener)
                    swRoom.isChecked = options.isReadOnly()
                    roomListener.onCheckedChanged(swRoom, options.isReadOnly())
                    // Room spinner
                    if (roomAdapter == null) {
                        roomAdapter = TargetArrayAdapter(spRoom.context, android.R.layout.simple_list_item_1, roomTargets)
                    }
                    if (spRoom.adapter != roomAdapter) {
                        spRoom.adapter = roomAdapter
                    }
                    if (spRoom.onItemSelectedListener == null) {
                        // This mirrors the group spinner. It is attached once, the selected
                        // target's subject is cast to TagConfig and stored through setDevice, and
                        // the first entry is selected when any exist.
                        spRoom.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                                val subject = roomTargets[position].subject as NetworkConfig.NetworkAddressConfig
                                options.setDevice(subject)
                            }

                            override fun onNothingSelected(parent: AdapterView<*>?) {
                            }
                        }
                        if (roomTargets.isNotEmpty()) {
                            spRoom.setSelection(0)
                        }
                    }
                    tvOk.setOnClickListener {
                        options.copyFrom(autoAddOptions)
                        autoAddDialog?.dismiss()
                    }
                    tvCancel.setOnClickListener {
                        autoAddDialog?.dismiss()
                    }
                }
                // The dialog cannot be cancelled, so it closes only through OK or Cancel.
                autoAddDialog?.setCancelable(false)
                autoAddDialog?.show()
            }
        }
    }

    /**
     * 排序
     */
    private fun sortByRssi() {
        // Items are sorted by RSSI from strongest to weakest, using b minus a as an Int. For
        // example, a at -70 and b at -60 give 10, so b comes first.
        postIfAlive {
            foundItems.sortWith { a, b ->
                b.lowInfo.rssi.compareTo(a.lowInfo.rssi)
            }
            deviceAdapter.notifyDataSetChanged()
            val layout = view?.findViewById<LinearLayout>(ViewIds.llScanning)
            layout?.visibility = View.GONE
            updateFoundCount()
        }
    }

    /**
     * The scan message only changes while scanning. The BLE icon and the prompts below are skipped
     * when the view has no BLE state icon.
     */
    override fun onNetworkStatus(network: GlobalNetwork?, connected: Boolean, changed: Boolean, initial: Boolean) {
        super.onNetworkStatus(network, connected, changed, initial)
        if (scanning) {
            view?.findViewById<TextView>(ViewIds.tvScanMessage)?.setText(if (connected) R.string.searching_device else R.string.waiting_for_ble_connection)
        }
        if (view?.findViewById<TImageView>(ViewIds.ivBleState) == null) {
            return
        }
        view?.findViewById<TImageView>(ViewIds.ivBleState)?.setTint(false)
        if (!connected) {
            showBluetoothTip(network)
        } else {
            clearContent(true)
        }
        if (TitleBarFragment.isTintEnabled()) {
            view?.findViewById<TImageView>(ViewIds.ivBleState)?.setImageResource(if (connected) R.drawable.ble_connected_white else R.drawable.ble_disconnected_white)
        } else {
            view?.findViewById<TImageView>(ViewIds.ivBleState)?.setImageResource(if (connected) R.drawable.ble_connected else R.drawable.ble_disconnected)
        }
        // When the network is down, the prompt is skipped if the reconnect dialog is already
        // showing or the 45-second throttle refuses. The prompt dialog is built once and shown
        // only if it is not already showing.
        if (!connected) {
            val reconnectDialog = getReconnectDialog()
            if (reconnectDialog != null && reconnectDialog.isShowing) {
                return
            }
            if (!throttle.check()) return
            if (groupDialog == null) {
                val act = activity ?: return
                groupDialog = MessageDialog(act).apply {
                    setTitle(R.string.cozy_tips)
                    setMessage(R.string.need_ble_connection_to_add)
                    setButtonText(R.string.check_reason, 1)
                    setButtonText(android.R.string.ok, 0)
                    setButtonListener { dialog, which ->
                        dialog.dismiss()
                        if (which == 1) {
                            showBluetoothDisconnectedDialog()
                        }
                    }
                }
            }
            if (!groupDialog!!.dialog.isShowing) {
                groupDialog!!.show()
            }
        }
    }

    /**
     * Results are ignored when nothing is pending. Each branch checks the transaction's type, and
     * the device-add branch also checks that it belongs to pendingItem, because this listener
     * receives results from every transaction it submitted.
     */
    override fun onError(trans: NetTrans?, code: Int, message: String?) {
        trans ?: return
        val item = pendingItem ?: return
        runOnUiThread {
            when (trans) {
                is NetTrans.TransDeviceAdd -> {
                    if (item.devInfo != trans.devConf) {
                        return@runOnUiThread
                    }
                    val text = when (code) {
                        // On success, the device is pushed to the recent targets with weight 0
                        // before the success toast is built.
                        ErrorCodes.CommonCodes.ok -> {
                            val config = trans.devConf
                            val target = Target(config)
                            target.weight = 0
                            RecentTargets.pushRecent(target, null)
                            UiUtils.formatString(R.string.add_device_n_success, item.devInfo.deviceName)
                        }
                        TransactionQueue.ERROR_TIMEOUT -> UiUtils.formatString(R.string.add_device_n_timeout, item.devInfo.deviceName, code)
                        else -> UiUtils.formatString(R.string.add_device_n_failed, item.devInfo.deviceName, code)
                    }
                    UiUtils.showShortToast(text)
                    // A failed add returns the item to state 0, so it can be tapped again, and
                    // moves on to the next queued item.
                    if (code != ErrorCodes.CommonCodes.ok) {
                        pendingItem = null
                        item.state = 0
                        addNextDevice()
                    } else {
                        val group = autoAddOptions.getNetwork()
                        val groupId = group?.groupId
                        // The group step runs only when grouping is enabled and a group with an id
                        // is selected. Otherwise the item is finished here as state 2.
                        if (!autoAddOptions.isEnabled() || groupId == null) {
                            pendingItem = null
                            item.state = 2
                            addNextDevice()
                        } else {
                            val devId = item.devInfo.devId
                            val next = NetTrans.TransGroupItemAdd(groupId, devId)
                            next.setListener(this)
                            executeAdminTrans(next)
                        }
                    }
                }
                is NetTrans.TransGroupItemAdd -> {
                    if (trans.devId != item.devInfo.devId) {
                        return@runOnUiThread
                    }
                    val text = when (code) {
                        TransactionQueue.ERROR_NONE -> UiUtils.formatString(R.string.add_device_into_group_success, item.devInfo.deviceName)
                        TransactionQueue.ERROR_TIMEOUT -> UiUtils.formatString(R.string.add_device_into_group_timeout, item.devInfo.deviceName, code)
                        else -> UiUtils.formatString(R.string.add_device_into_group_failed, item.devInfo.deviceName, code)
                    }
                    UiUtils.showShortToast(text)
                    // The group step always ends the item or moves it on, whatever its code. The
                    // tag step follows only when the readOnly flag is set and a tag is selected.
                    val tag = autoAddOptions.getDevice()
                    if (!autoAddOptions.isReadOnly() || tag == null) {
                        item.state = 2
                        pendingItem = null
                        addNextDevice()
                    } else {
                        val networkId = tag.networkID
                        val devId = item.devInfo.devId
                        val tagId = tag.tagID
                        // The tag-add links the tag's network id, the device id and the tag id in
                        // one triple config.
                        val triple = NetworkConfig.NetworkTripleConfig(networkId, devId, tagId)
                        val next = NetTrans.TransTagItemAdd(triple)
                        next.setListener(this)
                        executeAdminTrans(next)
                    }
                }
                is NetTrans.TransTagItemAdd -> {
                    val text = when (code) {
                        TransactionQueue.ERROR_NONE -> UiUtils.formatString(R.string.add_device_into_room_success, item.devInfo.deviceName)
                        TransactionQueue.ERROR_TIMEOUT -> UiUtils.formatString(R.string.add_device_into_room_timeout, item.devInfo.deviceName, code)
                        else -> UiUtils.formatString(R.string.add_device_into_room_failed, item.devInfo.deviceName, code)
                    }
                    UiUtils.showShortToast(text)
                    // The tag step is the last link in the chain, so the item is marked added and
                    // the queue moves on whatever the result code.
                    item.state = 2
                    pendingItem = null
                    addNextDevice()
                }
            }
            // The row is refreshed by position after every result. Its index is taken now and the
            // notify is posted for while the fragment is alive.
            val indexOf = foundItems.indexOf(item)
            if (indexOf != -1) {
                postIfAlive {
                    deviceAdapter.notifyItemChanged(indexOf)
                }
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Groups with groupType 0 are skipped, and every non-null tag is loaded. The spinner
        // adapters are notified afterwards. They may still be null if the settings dialog has not
        // been opened.
        runBackgroundTask {
            // Group prepare
            currentNetwork?.getAllNodes()?.forEach {
                it ?: return@forEach
                if (it.type != 0) {
                    val target = Target(it)
                    groupTargets.add(target)
                }
            }
            // room prepare
            currentNetwork?.getAllProfiles()?.forEach {
                it ?: return@forEach
                roomTargets.add(Target(it))
            }
            postIfAlive {
                roomAdapter?.notifyDataSetChanged()
                groupAdapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * This removes both listeners and drops every pending mainHandler post, including delayed
     * re-sorts. Reports and ticks then stop touching this fragment.
     */
    override fun onViewDestroyedHook() {
        super.onViewDestroyedHook()
        CoreData.getInstance().gatewayListeners.remove(deviceListener)
        CoreData.getInstance().networkListeners.remove(connectionListener)
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * 开启扫描
     */
    private fun startScan() {
        // Repeat calls while scanning are ignored. Old runs are removed before scheduling, so only
        // one scanRunnable is pending from here.
        if (scanning) return
        scanTicks = 0
        scanning = true
        // The first run comes 500 ms plus scanDelay, 6500 ms in all, after the start.
        Schedulers.getDefault().remove(scanRunnable)
        // 在 0.5 秒加扫描间隔之后执行
        Schedulers.getDefault().schedule(scanRunnable, 500 + scanDelay, 0)
        runOnUiThread {
            view?.findViewById<AVLoadingIndicatorView>(ViewIds.ivScanning)?.apply {
                setVisibility(View.VISIBLE)
            }
            view?.findViewById<ImageView>(ViewIds.ivNotFound)?.setVisibility(View.INVISIBLE)
            view?.findViewById<TextView>(ViewIds.tvScanMessage)?.setText(R.string.scanning_device)
            view?.findViewById<LinearLayout>(ViewIds.llScanning)?.apply {
                setOnClickListener(null)
            }
        }
    }

    /**
     * 停止扫描
     */
    private fun stopScan() {
        // The "not found" view and tap-to-rescan on the placeholder appear only when the list is
        // still empty. A list with entries already hid the placeholder.
        Schedulers.getDefault().remove(scanRunnable)
        runOnUiThread {
            if (deviceAdapter.itemCount == 0) {
                view?.findViewById<AVLoadingIndicatorView>(ViewIds.ivScanning)?.setVisibility(View.INVISIBLE)
                view?.findViewById<ImageView>(ViewIds.ivNotFound)?.setVisibility(View.VISIBLE)
                view?.findViewById<TextView>(ViewIds.tvScanMessage)?.setText(R.string.no_device_found)
                view?.findViewById<LinearLayout>(ViewIds.llScanning)?.apply {
                    setOnClickListener { startScan() }
                }
            }
        }
        scanning = false
    }

    /**
     * The add tip appears when at least 10 found items are not yet added, while the total shows
     * every found item. For example, with 12 found and 3 added, the count is 9, so the tip is
     * hidden but 12 is shown.
     */
    private fun updateFoundCount() {
        var size = foundItems.size
        foundItems.forEachIndexed { _, deviceItem ->
            if (deviceItem.state == 2) {
                size--
            }
        }
        // 达到10个
        val manyFound = size >= 10
        postIfAlive {
            val totalView = view?.findViewById<TextView>(ViewIds.tvTotal)
            totalView?.text = "${UiFeedbackHelper.getResString(R.string.found_all_dev_total)}${foundItems.size}" // 计数
            val addTipView = view?.findViewById<TextView>(ViewIds.tvAddTip)
            addTipView?.visibility = if (manyFound) View.VISIBLE else View.GONE
        }
    }

    /**
     * Only the strike-through bit is set or cleared, and the other paint flags are kept.
     * invalidate redraws the label.
     */
    private fun setStrikeThrough(view: TextView, strike: Boolean) {
        view.paint.flags = if (strike) view.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG else view.paint.flags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        view.invalidate()
    }

    private fun Double.isValidRssi(): Boolean {
        return this < 0 && this >= -127.0
    }

    /**
     * Stable ids let RecyclerView keep each row tied to its device while foundItems is re-sorted
     * or refreshed.
     */
    private inner class DeviceListAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<DeviceViewHolder>() {
        init {
            setHasStableIds(true)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
            val root = layoutInflater.inflate(R.layout.item_add_device, parent, false)
            return DeviceViewHolder(root)
        }

        /**
         * Row state comes from item.state. 0 shows the add button, plus a note when the device
         * already has a config. 1 shows progress instead of the button. 2 shows a confirm icon
         * with no click action.
         */
        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            val item = foundItems[position]
            val config = item.devInfo
            val network = CoreData.getInstance().getCurrentNetwork()
            val existing = network?.getConfigOrLocal(config.devId)
            val state = item.state
            val addCheckState = state == 2
            val addingState = item.state == 1
            // 已经添加
            if (existing != null && item.state == 0) {
                holder.descView.setText(R.string.device_exist_and_add_again)
                holder.descView.visibility = View.VISIBLE
            } else {
                holder.descView.visibility = View.GONE
            }
            Global.imageLoader.loadDeviceIcon(config, holder.iconView)
            holder.iconView.setSelected(config.getResolvedType() != -1)
            holder.titleView.text = config.deviceName
            // 默认状态
            holder.addView.apply {
                visibility = if (addingState) View.GONE else View.VISIBLE
                setImageResource(if (addCheckState) R.drawable.simplicity_confirm else R.drawable.add)
                setTintColor(if (addCheckState) this@SimAddDevice.resources.getColor(R.color.simplicityIcColor) else ThemeColors.getThemeMode())
            }
            // 添加中
            holder.progressView.apply {
                visibility = if (addingState) View.VISIBLE else View.GONE
            }
            // 信号
            holder.signalView.apply {
                // The signal bar uses a maximum of 127, and the RSSI is shifted by 127. For
                // example, -60 draws 67 and -127 draws 0.
                setMax(Byte.MAX_VALUE.toInt())
                setSignalColor(ThemeColors.getThemeMode())
            }
            // 定位图标
            holder.locateView.apply {
                visibility = if (item.lowInfo is MeshDeviceLowInfo) View.VISIBLE else View.GONE
                setOnClickListener { (item.lowInfo as? MeshDeviceLowInfo)?.let { it.lanRef.get()?.isAssociated(it.uniId) } }
            }
            // Rssi
            val rssi = item.lowInfo.rssi
            holder.signalView.setSignal((rssi + Byte.MAX_VALUE).toInt())
            holder.rssiView.text = "Rssi:$rssi"
            holder.rssiView.visibility = View.GONE
            holder.addView.setOnClickListener(
                if (addCheckState) null else {
                    // The click is refused for a gateway under normal login, while auto-add is
                    // locked, or when admin permission fails. Otherwise the item is queued, this
                    // row is switched to progress at once without a notify, and the queue is
                    // started.
                    View.OnClickListener {
                        val account = AccountManager.getInstance()
                        if (account.isNormalLogin) {
                            if (NetworkConfig.DeviceTypes.DeviceTypeIds.isGateway(config.getResolvedType())) {
                                UiUtils.showShortToastRes(R.string.net_login_to_add_gateway)
                                return@OnClickListener
                            }
                        }
                        if (autoAddOptions.isLocked()) {
                            // 被锁定
                            return@OnClickListener
                        }
                        if (!SdkUtil.checkAdminPermission(true)) {
                            return@OnClickListener
                        }
                        addQueue.add(item)
                        item.state = 1
                        holder.progressView.visibility = View.VISIBLE
                        holder.addView.visibility = View.GONE
                        addNextDevice()
                    }
                }
            )
        }

        override fun getItemCount(): Int {
            return foundItems.size
        }

        /**
         * A position past the end falls back to the default id. A stable id of -1 falls back to
         * the position, so such rows are tied to their place instead of their device.
         */
        override fun getItemId(position: Int): Long {
            if (foundItems.size <= position) {
                return super.getItemId(position)
            }
            val item = foundItems[position]
            val keyValue = item.devInfo.getCompositeKey()
            return if (keyValue == -1L) {
                position.toLong()
            } else {
                keyValue
            }
        }
    }

    private class DeviceViewHolder(root: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(root) {
        val iconView = root.findViewById<View>(R.id.icon) as ImageView
        val addView = root.findViewById<View>(R.id.add) as TintImageView
        val titleView = root.findViewById<View>(R.id.title) as TextView
        val descView = root.findViewById<View>(R.id.desc) as TextView
        val progressView = root.findViewById<View>(R.id.progress) as ProgressBar
        val signalView = root.findViewById<View>(R.id.signal) as SignalView
        val rssiView = root.findViewById<View>(R.id.tvRssi) as TextView
        val locateView = root.findViewById<View>(R.id.ivLocate) as ImageView
    }

    private inner class ForceDeleteAdapter : RecyclerView.Adapter<ForceDeleteViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ForceDeleteViewHolder {
            return ForceDeleteViewHolder(layoutInflater.inflate(R.layout.item_force_delete_device, parent, false))
        }

        /**
         * The reset button drops the force-deleted record of the config bound at this position. A later
         * report from that device is what removes it from the list.
         */
        override fun onBindViewHolder(holder: ForceDeleteViewHolder, position: Int) {
            Global.imageLoader.loadDeviceIcon(forceDeleteList[position], holder.getIcon())
            holder.getNameText().text = forceDeleteList[position].deviceName
            holder.getResetText().setOnClickListener {
                scaleOnPress(it)
                network?.removeIfPresent(forceDeleteList[position].devId)
            }
        }

        override fun getItemCount(): Int {
            return forceDeleteList.size
        }
    }

    /**
     * This holder finds the icon, name and reset views once, when the row is created, and exposes
     * them to ForceDeleteAdapter.
     */
    class ForceDeleteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val icon = itemView.findViewById<View>(R.id.ivIcon) as ImageView
        private val nameText = itemView.findViewById<View>(R.id.tvName) as TextView
        private val resetText = itemView.findViewById<View>(R.id.tvReset) as TextView

        fun getIcon(): ImageView {
            return icon
        }

        fun getNameText(): TextView {
            return nameText
        }

        fun getResetText(): TextView {
            return resetText
        }
    }
}

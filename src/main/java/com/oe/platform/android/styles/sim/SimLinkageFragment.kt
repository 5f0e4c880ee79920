/*
 * Lets the user create or edit a light, temperature or humidity linkage trigger and sends it to
 * the network. onContentViewCreated takes the pending EnvLinkageParam. If it wraps an existing
 * NetTrigger, the form is filled for editing and deviceMode stays false. Otherwise a fresh config
 * is seeded from the device and deviceMode becomes true. The period dialog sets startTime and
 * period. Picking a source through TriggerSourceFragment comes back through onResult. The save
 * button checks the form and writes it into linkageConfig, then hands off to exitListener, which
 * sends the request and keeps a progress dialog up until the answer arrives.
 */
package com.oe.platform.android.styles.sim

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.oe.platform.android.App
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.constant.Global
import com.oe.platform.android.entity.EnvLinkageParam
import com.oe.platform.android.util.AppDiagnostics
import com.oe.platform.android.util.NetworkUtil
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.ThemeColors
import com.oe.platform.android.util.TimeFormatUtil
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.TintImageView
import com.peldebex.widget.dialog.MessageDialog
import com.ws.up.frame.ErrorCodeNames
import com.ws.up.frame.TransactionQueue
import com.ws.up.frame.UniId
import com.ws.up.frame.device.BaseDevice
import com.ws.up.frame.network.NetTrans
import com.ws.up.frame.network.NetworkConfig
import com.ws.utils.ErrorCodes
import com.ws.utils.logging.Logger

/**
 * Sets up a temperature, light or humidity linkage for a device.
 */
class SimLinkageFragment : TitleBarFragment(),ResultCallback {

    /**
     * Set to true only when the period dialog is confirmed with the full-day marker selected; any
     * other confirmed range sets it back to false.
     */
    private var fullDay = false

    /**
     * True when a new config is built from a device, false when an existing trigger is edited. It
     * decides the request type, whether a ready gateway is required, and whether the cancel button
     * shows.
     */
    private var deviceMode = false
    /**
     * Start of the active range in milliseconds from midnight, always a whole hour when set by the
     * dialog: picking 8 gives 28,800,000.
     */
    private var startTime: Long = 0

    /**
     * Identity of the trigger source device. Both this and targetValue must be non-null before
     * saving is allowed.
     */
    private var deviceId: UniId? = null
    private var targetValue: Int? = null

    private var selectedDevice: BaseDevice? = null

    /**
     * Mutated in place by the form and by onResult, then passed as a whole to the outgoing
     * request.
     */
    private var linkageConfig: NetworkConfig.CreateItem = NetworkConfig.CreateItem()

    /**
     * 86,400,000 ms, used both as the full-day period and as the marker for showing "24:00".
     */
    private val DAY_MILLIS: Long = 24 * 60 * 60 * 1000

    /**
     * Holds the end hour in milliseconds rather than a length, and updateTimeText shows it as the
     * end of the range: picking end 20 stores 72,000,000.
     */
    private var period: Long = DAY_MILLIS

    private fun showPeriodDialog() {
        context?.let {
            val builder = AlertDialog.Builder(it)
            builder.setView(R.layout.dialog_linkage_period)
            val dialog = builder.create()
            // The dialog's views are only looked up once it is shown, after the layout given to
            // setView has been inflated into the window.
            dialog.setOnShowListener {
                val start = dialog.window!!.findViewById(R.id.pickerStart) as NumberPicker
                val end = dialog.window!!.findViewById(R.id.pickerEnd) as NumberPicker
                val tvOk = dialog.window!!.findViewById(R.id.tvOk) as TextView
                val tvCancel = dialog.window!!.findViewById(R.id.tvCancel) as TextView
                val llFullDay = dialog.window!!.findViewById(R.id.llFullDay) as LinearLayout
                val ivFullDay = dialog.window!!.findViewById(R.id.ivFullDay) as ImageView
                // Blocking descendant focus stops the pickers' text fields from taking keyboard
                // input, so hours change only by scrolling.
                start.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
                end.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
                // Both pickers cover whole hours 0 to 24, so end 24 gives exactly DAY_MILLIS and
                // is shown as "24:00".
                start.minValue = 0
                start.maxValue = 24
                end.minValue = 0
                end.maxValue = 24
                tvOk.setOnClickListener {
                    // Full day wins over the picker values and resets the range to 0 plus a whole
                    // day.
                    if (ivFullDay.isSelected) {
                        fullDay = true
                        startTime = 0
                        period = DAY_MILLIS
                        dialog.dismiss()
                        return@setOnClickListener
                    }
                    // Only equal hours are rejected. A start later than the end is still accepted.
                    if (start.value == end.value) {
                        UiUtils.showShortToastRes(R.string.start_time_cannot_be_equal_to_end_time)
                        return@setOnClickListener
                    }
                    fullDay = false
                    startTime = start.value * 60 * 60 * 1000L
                    period = end.value * 60 * 60 * 1000L
                    dialog.dismiss()
                }
                tvCancel.setOnClickListener {
                    dialog.dismiss()
                }
                llFullDay.setOnClickListener(FullDayToggleListener(ivFullDay,start, end))
            }
            // Runs on every dismissal, including cancel, so the label always shows the current
            // startTime and period.
            dialog.setOnDismissListener {
                updateTimeText()
            }
            dialog.show()
        }
    }

    /**
     * Safe calls let this run with no selected device; the row is still shown and the prompt
     * switches to "click to change".
     */
    private fun showSelectedDevice() {
        Global.imageLoader.loadDeviceIcon(selectedDevice?.currentConfig(), requireView().findViewById(ViewIds.ivIcon))
        requireView().findViewById<TextView>(ViewIds.tvName).setText(selectedDevice?.currentConfig()?.deviceName)
        requireView().findViewById<LinearLayout>(ViewIds.llSelected).visibility = View.VISIBLE
        requireView().findViewById<TextView>(ViewIds.tvChange).setText(R.string.click_to_change)
    }

    @SuppressLint("SetTextI18n")
    private fun updateTimeText() {
        // With startTime 28,800,000 and period 72,000,000 the label reads start 08:00 and end
        // 20:00. A full day shows 00:00 ~ 24:00.
        val endStr = if (period == DAY_MILLIS) "24:00" else TimeFormatUtil.formatHourMinute(period)
        requireView().findViewById<TextView>(ViewIds.tvTime).setText(
                TimeFormatUtil.formatHourMinute(startTime)
                        + " ~ " + endStr)
    }

    /**
     * Shows a tip that the action needs an internet connection.
     */
    private fun showInternetRequiredDialog() {
        // Uses the app's current activity rather than the fragment's own, and does nothing if
        // there is none.
        App.currentActivity?.let { activity ->
            MessageDialog(activity).apply {
                setTitle(R.string.cozy_tips)
                setMessage(R.string.online_timer_action_need_internet)
                setCancelVisible(false)
                setButtonListener(DismissDialogListener)
                show()
            }
        }
    }

    /**
     *  Shows a tip that no gateway is available.
     */
    private fun showGatewayRequiredDialog() {
        activity?.let {
            MessageDialog(it).apply {
                setTitle(R.string.cozy_tips)
                setMessage(R.string.no_reay_gateway)
                setCancelVisible(false)
                setButtonListener(CloseDialogListener)
                show()
            }
        }
    }

    override fun createTitleBar(): RelativeLayout? {
        return view?.findViewById(ViewIds.rlTitle)
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_temp_linkage, container, false) as LinearLayout
    }

    override fun onContentViewCreated(contentView: View?, savedInstanceState: Bundle?) {
        super.onContentViewCreated(contentView, savedInstanceState)
        requireView().findViewById<TintImageView>(ViewIds.ivBack).setOnClickListener { popBackStackSafely() }
        requireView().findViewById<LinearLayout>(ViewIds.llTime).setOnClickListener { showPeriodDialog() }
        // Without a network only back and the time picker are wired up, and the rest of the form
        // stays inactive.
        val net = network ?: getCurrentNetwork()
        if (net == null) {
            return
        }

        val item = Global.takePendingValue()
        // This screen only works with an EnvLinkageParam; any other pending value closes it at
        // once.
        if (item !is EnvLinkageParam) {
            popBackStackSafely()
            return
        }
        if (item.item is NetworkConfig.CreateItem) {
            deviceMode = false
            val config = item.item as NetworkConfig.CreateItem
            linkageConfig = config
            deviceId = linkageConfig.targetId
            targetValue = linkageConfig.targetSId
            // May be null if the network has no such device; showSelectedDevice copes with that.
            selectedDevice = net.getDeviceOf(linkageConfig.targetId)
            startTime = config.getEnableStart()
            period = config.getEnableEnd()
            showSelectedDevice()
            when (config.tag) {
                "tempLinkage" -> {
                    requireView().findViewById<EditText>(ViewIds.etTrigger).setText(linkageConfig.trigger.min.toString())
                    val action = linkageConfig.action as? NetworkConfig.ActionConfig.AcTempConfig
                    // An action that is not an AcTempConfig, or has no temperature, leaves the
                    // target field empty.
                    val target = action?.temp?.toString() ?: ""
                    requireView().findViewById<EditText>(ViewIds.etTarget).setText(target)
                }

                "lightLinkage" -> {
                    config.trigger?.target?.let {
                        requireView()?.findViewById<EditText>(ViewIds.etTargetLight)?.setText(it.toString())
                    }
                }

                "humidityLinkage" -> {
                    config.trigger?.target?.let {
                        requireView()?.findViewById<EditText>(ViewIds.etTriggerHum)?.setText(it.toString())
                    }
                }
            }
            Logger.d(fragmentName, "Trigger: ${linkageConfig.trigger}, action: ${linkageConfig.action}")
        } else {
            // A new config is seeded from the passed device and the network's local id. Its tag
            // later decides which form section and trigger type apply.
            linkageConfig.srcId = item.device.devId
            linkageConfig.srcSId = item.device.shortId
            linkageConfig.srcType = "dev"
            deviceMode = true
            linkageConfig.networkId = net.getLocalId()
            linkageConfig.tag = item.tag
            linkageConfig.type = "control"
            linkageConfig.targetType = "dev"
            requireView().findViewById<TextView>(ViewIds.tvChange).setText(R.string.click_to_select)
        }

        // Only the input section that matches the tag is made visible; any other tag shows none.
        when (item.tag) {
            "lightLinkage" -> {
                requireView().findViewById<LinearLayout>(ViewIds.llLight).visibility = View.VISIBLE
            }

            "tempLinkage" -> {
                requireView().findViewById<LinearLayout>(ViewIds.llTemp).visibility = View.VISIBLE
            }

            "humidityLinkage" -> {
                requireView().findViewById<LinearLayout>(ViewIds.llHumidity).visibility = View.VISIBLE
            }
        }
        updateTimeText()
        // Shared by save and cancel. Save runs its own checks first and then calls this with its
        // own view, so `v` tells which request to build.
        val exitListener = View.OnClickListener { v: View? ->
            if (!SdkUtil.checkAdminPermission(true)) { return@OnClickListener }
            if (!NetworkUtil.isNetworkAvailable(context)) {
                showInternetRequiredDialog()
                return@OnClickListener
            }
            val pd = ProgressDialog(activity)
            pd.setMessage(UiUtils.getStringRes(R.string.saving_settings))
                pd.setCancelable(false)
                pd.show()
            val timeStart = System.currentTimeMillis()
            // Save posts a new device config and puts an edited one.
            // Cancel deletes the trigger by its createUtc.
            val trans: NetTrans = if (v == requireView().findViewById<TextView>(ViewIds.tvOk)) {
                if (deviceMode) {
                    NetTrans.TransProcessRequest(linkageConfig)
                } else {
                    NetTrans.TransProcessQuery(linkageConfig)
                }
            } else {
                NetTrans.TransLongRequest(linkageConfig.createUtc)
            }
            // The error listener is also called on success, with the ok code, so it handles both
            // outcomes.
            trans.setListener(object: TransactionQueue.ErrorListener<NetTrans> {
                override fun onError(trans: NetTrans?, error: Int, response: String?) {
                    // The dialog stays up for at least one second in total: a 300 ms reply waits
                    // another 700 ms, while a 1,500 ms reply is handled at once.
                    val timeCost = System.currentTimeMillis() - timeStart
                    // Keep the progress dialog up for at least one second
                    postDelayedTask(
                        {
                            if (error == ErrorCodes.CommonCodes.ok) {
                                UiUtils.showShortToastRes(R.string.operate_success)
                            } else {
                                // On failure the server is probed first. A status other than 200
                                // or 304 shows a server error dialog; otherwise a toast shows the
                                // error name and code.
                                UiUtils.checkReachability { result ->
                                    val statusCode = result.statusCode
                                    if (statusCode != 200 && statusCode != 304) {
                                        val hostActivity = activity ?: return@checkReachability
                                        runOnUiThread { UiUtils.showConnectionError(hostActivity, result, error) }
                                    } else {
                                        UiUtils.showShortToast("${ErrorCodeNames.getMessage(error)}(code: $error)")
                                    }
                                }
                            }
                            pd.setCancelable(true)
                            pd.dismiss()
                            // A network error also closes the screen after the dialog is
                            // dismissed.
                            if (error == TransactionQueue.ERROR_NONE) {
                                popBackStackSafely()
                            }
                        },
                        if (timeCost > 1000) 0 else 1000 - timeCost
                    )
                }
            })
            SdkUtil.sendRequest(trans)
        }
        requireView().findViewById<TextView>(ViewIds.tvOk).setBackground(UiUtils.getTintedDrawable(R.drawable.round_rect_orange, ThemeColors.getThemeMode()))
        requireView().findViewById<TextView>(ViewIds.tvOk).setOnClickListener { v: View ->
            if (!SdkUtil.checkAdminPermission(true)) { return@setOnClickListener }
            if (!NetworkUtil.isNetworkAvailable(context)) {
                showInternetRequiredDialog()
                return@setOnClickListener
            }
            // New device configs also need a network with an active owner, which is shown to the
            // user as a ready gateway.
            if (deviceMode && network?.hasActiveOwner() == false) {
                showGatewayRequiredDialog()
                return@setOnClickListener
            }
            // A trigger source must come either from the edited config or from onResult before any
            // field is read.
            if (this.deviceId == null || this.targetValue == null) {
                UiUtils.showShortToastRes(R.string.select_device_trigger_first)
                return@setOnClickListener
            }
            when (item.tag) {
                "lightLinkage" -> {
                    val triggerPercent = requireView().findViewById<EditText>(ViewIds.etTargetLight).text.toString().toIntOrNull()
                    if (triggerPercent == null) {
                        UiUtils.showShortToastRes(R.string.please_setup_perfect_brightness)
                        return@setOnClickListener
                    } else {
                        // Light uses a band of ±15% around the entered value, truncated: 50 gives
                        // trigger 42, target 50 and limit 57. The on and off actions differ only
                        // in their first flag.
                        linkageConfig.trigger.tagId = 80
                        linkageConfig.trigger.min = (triggerPercent * 0.85).toInt()
                        linkageConfig.trigger.target = triggerPercent
                        linkageConfig.trigger.max = (triggerPercent*1.15).toInt()
                        linkageConfig.upAction = NetworkConfig.ActionConfig.DeltaConfig(false,30,8,0)
                        linkageConfig.lowAction = NetworkConfig.ActionConfig.DeltaConfig(true,30,8,0)
                    }
                }
                "tempLinkage" -> {
                    val trigger = requireView().findViewById<EditText>(ViewIds.etTrigger).text.toString().toIntOrNull()
                    val target = requireView().findViewById<EditText>(ViewIds.etTarget).text.toString().toIntOrNull()
                    if (trigger == null || target == null) {
                        UiUtils.showShortToastRes(R.string.please_setup_trigger_and_target)
                        return@setOnClickListener
                    } else {
                        // Temperature takes the trigger value as entered with a fixed limit of
                        // 10000. The target temperature goes into an AcTempConfig action rather
                        // than into tagTrigger.
                        linkageConfig.trigger.tagId = 35
                        linkageConfig.trigger.min = trigger
                        linkageConfig.trigger.max = 10000
                        linkageConfig.action = NetworkConfig.ActionConfig.AcTempConfig(target)
                    }
                }
                "humidityLinkage" -> {
                    val targetTemp = requireView().findViewById<EditText>(ViewIds.etTriggerHum).text.toString().toIntOrNull()
                    if (targetTemp == null) {
                        UiUtils.showShortToastRes(R.string.please_setup_trigger_humidity)
                        return@setOnClickListener
                    } else {
                        // Humidity uses the same ±15% band as light: 60 gives trigger 51, target
                        // 60 and limit 69. It is paired with plain on and off actions.
                        linkageConfig.trigger.tagId = 36
                        linkageConfig.trigger.min = (targetTemp*0.85).toInt()
                        linkageConfig.trigger.target = targetTemp
                        linkageConfig.trigger.max = (targetTemp*1.15).toInt()
                        linkageConfig.lowAction = NetworkConfig.ActionConfig.OnOffConfig(true)
                        linkageConfig.upAction = NetworkConfig.ActionConfig.OnOffConfig(false)
                    }
                }
            }
            // These are written after the tag-specific fields, so the source and time range are
            // always part of the request whatever the tag.
            linkageConfig.targetId = deviceId
            linkageConfig.targetSId = targetValue ?: -1
            linkageConfig.setWindow(startTime, period)
            exitListener.onClick(v)
        }
        // Cancel is only offered for an existing trigger, since it deletes a stored trigger.
        requireView().findViewById<TextView>(ViewIds.tvCancel).visibility = if (deviceMode) View.GONE else View.VISIBLE
        requireView().findViewById<TextView>(ViewIds.tvCancel).setOnClickListener(exitListener)
        requireView().findViewById<LinearLayout>(ViewIds.llLinkage).setOnClickListener {
            // Registers this fragment under the picker's key so that the picker's choice comes
            // back through onResult.
            Global.putExtra(TriggerSourceFragment.requestKey, this@SimLinkageFragment)
            val args = Bundle()
            args.putBoolean("containsSpecialSensor", false)
            args.putBoolean("containsNormalSensor", false)
            // The picker is limited to device types that fit the tag. An unknown tag passes
            // Int.MIN_VALUE, which narrows the list to that single value.
            val type: IntArray = when (item.tag) {
                "lightLinkage" -> {
                    intArrayOf(
                        NetworkConfig.DeviceTypes.LightTypes.rgbcw,
                        NetworkConfig.DeviceTypes.LightTypes.rgbw,
                        NetworkConfig.DeviceTypes.LightTypes.rgb,
                        NetworkConfig.DeviceTypes.LightTypes.cw,
                        NetworkConfig.DeviceTypes.LightTypes.w,
                    )
                }
                "tempLinkage" -> {
                    intArrayOf(NetworkConfig.DeviceTypes.SensorTypes.tempHumidity)
                }
                "humidityLinkage" -> {
                    intArrayOf(NetworkConfig.DeviceTypes.SensorTypes.tempHumidity)
                }
                else -> intArrayOf(Int.MIN_VALUE)
            }
            args.putIntArray("types", type)
            navigateTo(TriggerSourceFragment::class.java, args)
        }
    }

    override fun onResult(device: BaseDevice?) {
        // Stores the picked device's uniId and shortId as the trigger source. It requires
        // currentConfig to be present and maps its resolved type into tagTrigger.type. Saving with
        // a known tag later replaces that type with 80, 35 or 36.
        if (device is BaseDevice) {
            Logger.d("Trigger", "Select device ${device.model}")
            selectedDevice = device
            deviceId = device.uniId
            targetValue = device.shortId
            val type = device.currentConfig()!!.resolvedType
            linkageConfig.trigger.tagId = AppDiagnostics.mapDeviceType(type)
            showSelectedDevice()
        } else {
            // A null choice only logs, and any earlier selection is kept.
            Logger.d("Trigger", "Select a null device")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}

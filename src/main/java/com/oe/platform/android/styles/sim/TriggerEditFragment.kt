/*
 * Creates or edits a scene trigger: it picks up a scene or an existing trigger from Global extras,
 * then lets the user choose a source device, a condition and an hour window before sending a
 * network transaction. The device comes from TriggerSourceFragment, which this fragment registers
 * as its ResultCallback; that fragment calls onResult later. The condition comes from a bottom
 * dialog and the window from a picker dialog. The mutable fields are shared state between these
 * pickers and the save button. Save copies them into trigger and sends it, or delete sends
 * the trigger id, and both show a progress dialog until the transaction reports back.
 */
package com.oe.platform.android.styles.sim

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.App
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.constant.Global
import com.oe.platform.android.styles.sim.adapter.ConditionAdapter
import com.oe.platform.android.styles.sim.adapter.SdkResultListener
import com.oe.platform.android.util.PermissionUtil
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.ThemeColors
import com.oe.platform.android.util.TimeFormatUtil
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.TintImageView
import com.oe.platform.android.widget.replace.LinearLayoutManager
import com.peldebex.widget.dialog.MessageDialog
import com.ws.up.frame.UniId
import com.ws.up.frame.ErrorCodeNames
import com.ws.up.frame.TransactionQueue
import com.ws.up.frame.device.BaseDevice
import com.ws.up.frame.network.NetTrans
import com.ws.up.frame.network.NetworkConfig
import com.ws.utils.ErrorCodes
import com.ws.utils.http.HttpCallback
import com.ws.utils.http.HttpResponse
import com.ws.utils.logging.Logger

/**
 * 联动, 添加联动
 */

class TriggerEditFragment : TitleBarFragment(), ResultCallback {
    /**
     * True only when a scene extra arrived and no trigger extra did; it chooses query versus
     * request on save, hides delete, and turns on the gateway check.
     */
    private var isNew: Boolean = false
    /**
     * Times are milliseconds from midnight; the default window 0 to dayMillis is the whole day.
     */
    private var startTime = 0L
    private var allDay = false
    private var endTime = dayMillis
    /**
     * The default random ids are replaced whenever a scene extra is present.
     */
    private var sceneConfig: NetworkConfig.NetworkStatusConfig? = NetworkConfig.NetworkStatusConfig(
        UniId.randomId(), UniId.randomId(), ""
    )
    private var trigger: NetworkConfig.CreateItem = NetworkConfig.CreateItem()
    /**
     * deviceId and triggerType stay null until a device is picked or an existing trigger is
     * loaded; save refuses to run while either is null.
     */
    private var deviceId: UniId? = null
    private var triggerType: Int? = null
    private var device: BaseDevice? = null

    override fun createTitleBar(): LinearLayout = requireView().findViewById(ViewIds.llTitle)

    override fun createContentView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): LinearLayout =
            inflater.inflate(R.layout.frag_sim_edit_scene_trigger, container, false) as LinearLayout

    override fun onContentViewCreated(contentView: View?, savedInstanceState: Bundle?) {
        super.onContentViewCreated(contentView, savedInstanceState)

        requireView().findViewById<TintImageView>(ViewIds.ivBack).setOnClickListener { popBackStackSafely() }

        requireView().findViewById<LinearLayout>(ViewIds.llTime).setOnClickListener {
            showPeriodDialog()
        }

        // 场景
        val scene = Global.removeExtra(SceneDetailFragment.getActionRequest())
        // A new trigger takes its network and scene ids from the scene, so the saved trigger is
        // bound to it.
        if (scene is NetworkConfig.NetworkStatusConfig) {
            isNew = true
            sceneConfig = scene
            trigger.networkId = sceneConfig!!.networkID
            trigger.targetId = sceneConfig!!.sceneID
            trigger.targetType = "scene"
            trigger.srcType = "dev"
            requireView().findViewById<TextView>(ViewIds.tvChange).setText(R.string.click_to_select)
        }

        // 触发条件
        val t = Global.removeExtra(SceneDetailFragment.getTriggerRequest())
        // When a trigger extra is present it wins even if a scene extra was also given, because
        // isNew is reset here and trigger is replaced.
        if (t is NetworkConfig.CreateItem) {
            isNew = false
            trigger = t
            deviceId = trigger.srcId
            triggerType = trigger.srcSId
            device = network?.getDeviceOf(trigger.srcId)
            startTime = t.enableStart
            endTime = t.enableEnd
            requireView().findViewById<TextView>(ViewIds.tvAction).text =
                    SdkUtil.getStatusText(t.trigger.tagId, t.trigger.min)

            // Called only after device is set, so the icon and name reflect the loaded trigger;
            // device can still be null if the network does not know the id.
            updateSelectedView()
        }

        updateTimeText()

        // Shared by save and delete; delete is wired to it directly, so the admin and network
        // checks are repeated here rather than relying on the save handler.
        val confirmAction = View.OnClickListener { view ->
            if (!SdkUtil.checkAdminPermission(true)) {
                return@OnClickListener
            }

            // 检查网络
            if (!PermissionUtil.isNetworkAvailable(context)) {
                showNeedInternetDialog()
                return@OnClickListener
            }

            val dlg = ProgressDialog(activity)
            dlg.setMessage(UiUtils.getStringRes(R.string.saving_settings))
            dlg.setCancelable(false)
            dlg.show()
            val start = System.currentTimeMillis()
            // Save of a new trigger sends TransProcessRequest, save of an existing one sends
            // TransProcessQuery, and the delete view sends TransLongRequest with the trigger id.
            val trans: NetTrans = if (view == requireView().findViewById<TextView>(ViewIds.tvOk)) {
                if (isNew) NetTrans.TransProcessRequest(trigger) else NetTrans.TransProcessQuery(trigger)
            } else {
                NetTrans.TransLongRequest(trigger.createUtc)
            }
            // The error listener is the only completion hook and is also called with the ok code
            // on success.
            trans.setListener(object : TransactionQueue.ErrorListener<NetTrans> {
                override fun onError(transType: NetTrans?, code: Int, msg: String?) {
                    // The elapsed time since the dialog appeared is used to hold the progress
                    // dialog for a minimum time.
                    val time = System.currentTimeMillis() - start
                    // keep the progress dialog visible for at least one second
                    val delay = if (time > 1000) {
                        0L
                    } else {
                        1000 - time
                    }
                    val finishTask = Runnable {
                        if (code == ErrorCodes.CommonCodes.ok) {
                            UiUtils.showShortToastRes(R.string.operate_success)
                        } else {
                            // On failure the reachability check decides the message: a 200 or 304
                            // reply means the server answered, so the SDK error text and code are
                            // shown; anything else shows a connection error, posted only while the
                            // fragment is alive.
                            UiUtils.checkReachability(object : HttpCallback {
                                override fun onResponse(resInfo: HttpResponse) {
                                    when (resInfo.statusCode) {
                                        200, 304 -> {
                                            UiUtils.showShortToast(
                                                ErrorCodeNames.getMessage(code) + "(code: $code)"
                                            )
                                        }
                                        else -> {
                                            activity?.let {
                                                postIfAlive(Runnable { UiUtils.showConnectionError(it, resInfo, code) })
                                            }
                                        }
                                    }
                                }
                            })
                        }
                        // The dialog was made non-cancelable while saving, so this is undone
                        // before it is dismissed.
                        dlg.setCancelable(true)
                        dlg.dismiss()
                        // After a network error the screen is closed instead of leaving the user
                        // on it.
                        if (code == TransactionQueue.ERROR_NONE) {
                            popBackStackSafely()
                        }
                    }
                    postDelayedTask(finishTask, delay)
                }
            })
            SdkUtil.sendRequest(trans)
        }
        requireView().findViewById<TextView>(ViewIds.tvOk).setBackground(
            UiUtils.getTintedDrawable(R.drawable.round_rect_orange, ThemeColors.getThemeMode())
        )
        // Validates the selection, writes deviceId, triggerType and the time range into trigger,
        // then hands off to confirmAction.
        requireView().findViewById<TextView>(ViewIds.tvOk).setOnClickListener { view ->
            if (!SdkUtil.checkAdminPermission(true)) {
                return@setOnClickListener
            }

            // 检查网络
            if (!PermissionUtil.isNetworkAvailable(context)) {
                showNeedInternetDialog()
                return@setOnClickListener
            }

            // Only new triggers need an active owner; a null network makes the comparison false,
            // so the check is skipped then.
            if (isNew && network?.hasActiveOwner() == false) {
                showNoGatewayDialog()
                return@setOnClickListener
            }

            if (deviceId != null && triggerType != null) {
                // A tag range still covering all of Int means no condition was picked, since
                // picking one in the condition dialog narrows the range.
                if (trigger.trigger.min == Int.MIN_VALUE && trigger.trigger.max == Int.MAX_VALUE) {
                    UiUtils.showShortToastRes(R.string.select_trigger_action_first)
                    return@setOnClickListener
                }
                trigger.srcId = deviceId
                // triggerType was checked non-null above, so the -1 fallback is not reached here.
                trigger.srcSId = triggerType ?: -1
                trigger.setWindow(startTime, endTime)
                confirmAction.onClick(view)
            } else {
                UiUtils.showShortToastRes(R.string.select_device_trigger_first)
            }
        }

        requireView().findViewById<TextView>(ViewIds.tvDelete).visibility =
                if (isNew) View.GONE else View.VISIBLE
        requireView().findViewById<TextView>(ViewIds.tvDelete).setOnClickListener(confirmAction)

        // This fragment is stored as the request extra so that TriggerSourceFragment can return
        // the chosen device through onResult.
        requireView().findViewById<LinearLayout>(ViewIds.llLinkage).setOnClickListener {
            // 选择设备
            Global.putExtra(TriggerSourceFragment.requestKey, this)
            val argument = Bundle()
            argument.putBoolean("containsPanel", true)
            navigateTo(TriggerSourceFragment::class.java, argument)
        }

        // 显示联动条件列表
        requireView().findViewById<LinearLayout>(ViewIds.llCondition).setOnClickListener { view ->
            if (deviceId == null) {
                UiUtils.showShortToastRes(R.string.select_device_trigger_first)
                return@setOnClickListener
            }
            UiUtils.showBottomDialog(
                activity, R.layout.dialog_trigger_condition, object : UiUtils.DialogReadyListener {

                    override fun onDialogReady(dlg: Dialog, window: Window) {
                        // The mappings depend on the tag type set in onResult or loaded with the
                        // trigger.
                        var sensors = SdkUtil.getStatusMappings(trigger.trigger.tagId)
                        val type = device?.getClassId()
                        // remotes only offer as many conditions as they have keys
                        if (type != null && NetworkConfig.DeviceTypes.RemoteTypes.isRemote(type)) {
                            val sensors2 = arrayListOf<SdkUtil.StatusMapping>()
                            // For a remote, only the first remoteCount mappings are kept; for
                            // example, a count of 4 keeps indexes 0 to 3.
                            val count = NetworkConfig.DeviceTypes.RemoteTypes.indexOf(type)
                            for (i in 0 until count) {
                                sensors2.add(sensors[i])
                            }
                            sensors = sensors2
                        }

                        val rv = window.decorView?.findViewById<RecyclerView>(ViewIds.rv)
                        rv?.adapter = ConditionAdapter(
                            sensors, object : SdkResultListener {
                                // Writing the chosen range into the tag clears the full-Int-range
                                // marker that save checks for.
                                override fun onResult(constraint: SdkUtil.StatusMapping) {
                                    // 修改状态
                                    val range = constraint.range
                                    trigger.trigger.min = range.minValue
                                    trigger.trigger.max = range.maxValue
                                    requireView().findViewById<TextView>(ViewIds.tvAction)
                                        .setText(constraint.textResId)
                                    dlg.dismiss()
                                }
                            }
                        )
                        rv?.layoutManager = LinearLayoutManager(context)

                        rv?.addItemDecoration(UiUtils.createHorizontalDivider(context))

                        // A tap on the dialog's root view outside the list closes it without
                        // changing the condition.
                        window.decorView?.setOnClickListener { dlg.dismiss() }
                    }
                }
            )
        }
    }

    /**
     * Receives the device chosen in TriggerSourceFragment; a null result changes nothing and is
     * only logged.
     */
    override fun onResult(result: BaseDevice?) {
        if (result != null) {
            Logger.debug("Trigger", "Select device " + result.getModel())
            device = result
            deviceId = result.getUniId()
            // The device's short id is stored as the trigger type, and save copies it into
            // trigger.
            triggerType = result.getShortId()

            val type = result.currentConfig().getResolvedType()
            // The resolved sensor type selects the tag type: a door sensor gives 0x21, a motion
            // sensor gives 0x20, and every other type gives 0x22, which in turn selects the
            // conditions offered.
            trigger.trigger.tagId = when (type) {
                NetworkConfig.DeviceTypes.SensorTypes.door -> 0x21
                NetworkConfig.DeviceTypes.SensorTypes.pyroelectric -> 0x20
                else -> 0x22
            }
            updateSelectedView()
        } else {
            Logger.debug("Trigger", "Select a null device")
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateTimeText() {
        // When endTime equals dayMillis it is shown as the literal 24:00 rather than being
        // formatted, so a whole-day window reads 00:00 ~ 24:00.
        val time = "${TimeFormatUtil.formatHourMinute(startTime)} ~ ${if (endTime != dayMillis) {
            TimeFormatUtil.formatHourMinute(endTime)
        } else {
            "24:00"
        }}"
        requireView().findViewById<TextView>(ViewIds.tvTime).text = time
    }

    /**
     * Stateless listeners that only dismiss, so a single object serves every dialog shown.
     */
    private object NeedInternetDismissListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

    private object NoGatewayDismissListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

    /**
     * Uses App.currentActivity, while the no-gateway dialog uses the fragment's own activity;
     * either returns silently if there is none.
     */
    private fun showNeedInternetDialog() {
        MessageDialog(App.currentActivity ?: return).apply {
            setTitle(R.string.cozy_tips)
            setMessage(R.string.online_timer_action_need_internet)
            setCancelVisible(false)
            setButtonListener(NeedInternetDismissListener)
        }.show()
    }

    private fun showNoGatewayDialog() {
        MessageDialog(activity ?: return).apply {
            setTitle(R.string.cozy_tips)
            setMessage(R.string.no_reay_gateway)
            setCancelVisible(false)
            setButtonListener(NoGatewayDismissListener)
        }.show()
    }

    /**
     * Hour pickers run from 0 to 24 and always start at 0, not at the current window. A full-day
     * choice resets the window to 0 to dayMillis. Otherwise start must be strictly below end: for
     * example 8 and 18 give 28,800,000 and 64,800,000 ms, and an end of 24 equals dayMillis.
     */
    private fun showPeriodDialog() {
        val builder = AlertDialog.Builder(context ?: return)
        builder.setView(R.layout.dialog_linkage_period)
        val mDlg = builder.create()

        mDlg.setOnShowListener {
            val pickerStart = mDlg.window!!.findViewById<NumberPicker>(R.id.pickerStart)
            val pickerEnd = mDlg.window!!.findViewById<NumberPicker>(R.id.pickerEnd)
            val tvOk = mDlg.window!!.findViewById<TextView>(R.id.tvOk)
            val tvCancel = mDlg.window!!.findViewById<TextView>(R.id.tvCancel)
            val llFullDay = mDlg.window!!.findViewById<LinearLayout>(R.id.llFullDay)
            val ivFullDay = mDlg.window!!.findViewById<ImageView>(R.id.ivFullDay)
            // Blocking descendant focus keeps the picker's inner text field from taking focus, so
            // the soft keyboard is not raised.
            pickerStart.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
            pickerEnd.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
            pickerStart.minValue = 0
            pickerStart.maxValue = 24
            pickerEnd.minValue = 0
            pickerEnd.maxValue = 24

            tvOk.setOnClickListener {
                if (ivFullDay.isSelected) {
                    allDay = true
                    startTime = 0L
                    endTime = dayMillis
                    mDlg.dismiss()
                } else {
                    if (pickerStart.value < pickerEnd.value) {
                        allDay = false
                        startTime = 60 * 60 * 1000L * pickerStart.value
                        endTime = 60 * 60 * 1000L * pickerEnd.value
                        mDlg.dismiss()
                    } else {
                        UiUtils.showShortToastRes(R.string.start_must_min_than_end)
                    }
                }
            }
            tvCancel.setOnClickListener {
                mDlg.dismiss()
            }

            // Toggling full day disables both pickers, so only the full-day branch applies when OK
            // is pressed.
            llFullDay.setOnClickListener {
                ivFullDay.isSelected = !ivFullDay.isSelected
                pickerStart.isEnabled = !ivFullDay.isSelected
                pickerEnd.isEnabled = !ivFullDay.isSelected
            }
        }

        // The time text refreshes on every dismiss, including cancel, which leaves the values
        // unchanged.
        mDlg.setOnDismissListener {
            updateTimeText()
        }

        mDlg.show()
    }

    /**
     * Shows the selection block and switches the hint to "change"; with a null device the name
     * becomes null and the icon loader gets a null config.
     */
    private fun updateSelectedView() {
        requireView().findViewById<LinearLayout>(ViewIds.llSelected).visibility = View.VISIBLE
        requireView().findViewById<TextView>(ViewIds.tvChange).setText(R.string.click_to_change)

        Global.imageLoader.loadDeviceIcon(
            device?.currentConfig(), requireView().findViewById(ViewIds.ivIcon)
        )
        requireView().findViewById<TextView>(ViewIds.tvName).text = device?.currentConfig()?.deviceName
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, the end of the day and the marker for 24:00.
         */
        private const val dayMillis = 24 * 60 * 60 * 1000L
    }
}

/*
 * Shows an on-screen IR remote for one device. It reads the device short id and title from the
 * fragment arguments. It loads that device's stored TV remote config and an optional payload
 * config, then routes key presses to IR sends. Clicks, and touches on opaque pixels of the arrow
 * images, all end in onClick, which maps the view to a RemoteKey and passes it to dispatchCommand.
 * dispatchCommand chooses a target from the spinner selection, and its default path is
 * sendCommand, which prefers the payload config and falls back to the TV config.
 * onContentViewCreated must run before any key is sent, because it fills every config field that
 * the send paths read.
 */
package com.oe.platform.android.styles.sim

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.entity.Target
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.w.BooleanCallback
import com.oe.platform.android.w.IntCallback
import com.oe.platform.android.w.StringCallback
import com.oe.platform.android.white.neutral.R
import com.ws.up.frame.device.BaseDevice
import com.ws.up.frame.devices.ir.RemoteKeyMaps.NetworkKeyMapper
import com.ws.up.frame.devices.ir.RemoteKeyMaps.RemoteKey
import com.ws.up.frame.network.NetworkConfig.CommProperty.RemoteConfig
import com.ws.up.frame.network.NetworkConfig.DeviceBaseConfig
import com.ws.up.frame.network.NetworkConfig.DeviceTypes.DeviceTypeIds
import com.ws.utils.logging.Logger

/**
 * Receives clicks for all plain buttons itself; the four arrow images reach onClick only through
 * touchListener.
 */
open class SimControlFragment : TitleBarFragment(), View.OnClickListener {
    // 0: 根据IPTV/TV_BOX设备直接使用默认逻辑
    // 1: 使用TV设备
    // 2: 使用IPTV/TV_BOX设备
    private var defaultType = 0
    /**
     * Config of the device found by shortId; it stays null when the network or device is missing,
     * so remoteConfig keeps its seeded values and payloadConfig stays null.
     */
    private var device: DeviceBaseConfig? = null
    /**
     * Every IR send goes through a safe call on this, so when it is null, key presses send
     * nothing.
     */
    var remote: BaseDevice? = null
    /**
     * Copy of remoteConfig.index taken after loading; the send paths read it with a fallback of 0
     * when null.
     */
    var channelIndex: Int? = null
    /**
     * When non-null, the source selector is shown and sendCommand sends to this config before the
     * TV one.
     */
    private var payloadConfig: RemoteConfig? = null
    // 红外设备原始配置
    private var remoteConfig = RemoteConfig()
    // deviceType 由 remoteConfig.type 转换而来
    var deviceType = NetworkKeyMapper.fromNetworkKey(remoteConfig.type)
    /**
     * Holds the spinner position: 0 matches defaultType, 1 matches tvType, and any other position
     * (2) takes the payload-only branch in dispatchCommand.
     */
    var selection = defaultType
    private val tag = SimControlFragment::class.java.simpleName
    /**
     * Must equal the spinner position of the TV entry, which is the second item added to the
     * adapter.
     */
    private val tvType = 1

    override fun createTitleBar(): ViewGroup {
        val layout = requireView().findViewById<LinearLayout>(ViewIds.llTitle)
        layout.tag = true
        return layout
    }

    fun isRootPage(): Boolean {
        return false
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    fun useCustomStatusBar(): Boolean {
        return true
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_tv_control, container, false) as LinearLayout
    }

    /**
     * Sets up the configs and key listeners in order; the key listeners read fields that are
     * filled earlier in this method.
     */
    override fun onContentViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(ViewIds.ivBack).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.tvTitle).text = arguments?.getString("name", "")
        remote = network?.getDevice(arguments?.getInt("shortId", 0) ?: 0)
        device = remote?.currentConfig()
        remoteConfig.apply {
            // The index comes from the irCodeIndex property, or 0 when the device or property is
            // missing. type is forced to TV before loading, so the stored config may still
            // override both values.
            index = if (device == null) 0 else device?.getProp("irCodeIndex", 0) ?: 0
            type = DeviceTypeIds.infraRmTv
        }
        // The seeded config goes into loadRmConfig, and it is kept as is when device or
        // commProperty is null.
        remoteConfig = device?.prop?.loadRmConfig(remoteConfig) ?: remoteConfig
        channelIndex = remoteConfig.index
        // Recomputed here because the field initializer ran against a default RemoteConfig, before
        // the stored config was loaded.
        deviceType = NetworkKeyMapper.fromNetworkKey(remoteConfig.type)
        Logger.debug(tag, "RemoteConfig of ${device?.deviceName}: $remoteConfig")
        // Loaded with a null seed, so a missing payload gives null, which hides the selector and
        // makes sendCommand use the TV config only.
        payloadConfig = device?.prop?.loadRmPayloadConfig(null)
        Logger.debug(tag, "PayloadRemoteConfig of ${device?.deviceName}: $payloadConfig")
        requireView().findViewById<ImageView>(ViewIds.ivMore).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivChanelMin).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivChanelPlus).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivVolMin).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivVolPlus).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivMenu).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivSilence).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivNumber).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivControlBack).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.tvPower).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.tvOk).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.tvTip).setOnClickListener(this)
        // The drawing cache is enabled so that touchListener can copy each arrow image into a
        // bitmap for its pixel hit test.
        requireView().findViewById<ImageView>(ViewIds.ivUp).apply {
            isDrawingCacheEnabled = true
        }
        requireView().findViewById<ImageView>(ViewIds.ivUp).setOnTouchListener(touchListener)
        requireView().findViewById<ImageView>(ViewIds.ivLeft).apply {
            isDrawingCacheEnabled = true
        }
        requireView().findViewById<ImageView>(ViewIds.ivLeft).setOnTouchListener(touchListener)
        requireView().findViewById<ImageView>(ViewIds.ivDown).apply {
            isDrawingCacheEnabled = true
        }
        requireView().findViewById<ImageView>(ViewIds.ivDown).setOnTouchListener(touchListener)
        requireView().findViewById<ImageView>(ViewIds.ivRight).apply {
            isDrawingCacheEnabled = true
        }
        requireView().findViewById<ImageView>(ViewIds.ivRight).setOnTouchListener(touchListener)
        // The selector row is shown only when a payload config exists; otherwise selection never
        // leaves defaultType.
        requireView().findViewById<LinearLayout>(ViewIds.llSelect).visibility = if (payloadConfig == null) View.GONE else View.VISIBLE
        if (payloadConfig != null) {
            // Adding order fixes the positions: 0 is auto, 1 is TV (tvType), and 2 is the payload
            // device.
            val adapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_dropdown_item)
            val spinner = requireView().findViewById<Spinner>(ViewIds.spinner).apply {
                this.adapter = adapter
            }
            adapter.add(UiUtils.getStringRes(R.string.auto_choose))
            adapter.add(UiUtils.getStringRes(R.string.tv))
            // The third label is IPTV only when the payload type is IPTV_TYPE, and TV box for any
            // other type.
            adapter.add(
                UiUtils.getStringRes(
                    if (payloadConfig?.type == DeviceTypeIds.infraRmIptv) R.string.iptv else R.string.tv_box
                )
            )
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    selection = position
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    // When the spinner reports no selection, sending falls back to the default
                    // routing.
                    selection = defaultType
                }
            }
        }
    }

    /**
     * Opens a bottom sheet keypad whose keys are sent through dispatchCommand, so they follow the
     * current spinner choice.
     */
    private fun showNumberDialog() {
        UiUtils.showBottomDialog(activity, R.layout.dialog_number,
            object : UiUtils.DialogReadyListener {
                override fun onDialogReady(dialog: Dialog, window: Window) {
                    // 关闭按钮
                    window.decorView.findViewById<ImageView>(ViewIds.ivClose).setOnClickListener {
                        dialog.dismiss()
                    }
                    // Array order must match the index mapping below: digits at 0 to 9, tv_ at 10,
                    // tvAvTv at 11.
                    val numberTvIds = arrayOf<TextView>(
                        window.decorView.findViewById(ViewIds.tv0),
                        window.decorView.findViewById(ViewIds.tv1),
                        window.decorView.findViewById(ViewIds.tv2),
                        window.decorView.findViewById(ViewIds.tv3),
                        window.decorView.findViewById(ViewIds.tv4),
                        window.decorView.findViewById(ViewIds.tv5),
                        window.decorView.findViewById(ViewIds.tv6),
                        window.decorView.findViewById(ViewIds.tv7),
                        window.decorView.findViewById(ViewIds.tv8),
                        window.decorView.findViewById(ViewIds.tv9),
                        window.decorView.findViewById(ViewIds.tv_),
                        window.decorView.findViewById(ViewIds.tvAvTv)
                    )
                    val keyClickListener = View.OnClickListener { tv ->
                        UiUtils.zoomView(tv)
                        // Finds the clicked view's position in the array. Position 11 (tvAvTv)
                        // falls to the else branch and sends AV_TV.
                        val key = when (numberTvIds.indexOf(tv)) {
                            0 -> RemoteKey.KEY_0
                            1 -> RemoteKey.KEY_1
                            2 -> RemoteKey.KEY_2
                            3 -> RemoteKey.KEY_3
                            4 -> RemoteKey.KEY_4
                            5 -> RemoteKey.KEY_5
                            6 -> RemoteKey.KEY_6
                            7 -> RemoteKey.KEY_7
                            8 -> RemoteKey.KEY_8
                            9 -> RemoteKey.KEY_9
                            10 -> RemoteKey.KEY__
                            else -> RemoteKey.AV_TV
                        }
                        dispatchCommand(key)
                    }
                    numberTvIds.forEach { tv ->
                        tv.setOnClickListener(keyClickListener)
                    }
                }
            }
        )
    }

    /**
     * Default routing. Because also returns the non-null payloadConfig, the elvis TV send runs
     * only when payloadConfig is null. A payload that fails the check only logs and sends nothing.
     */
    private fun sendCommand(code: RemoteKey) {

        payloadConfig?.also {
            val ptype = NetworkKeyMapper.fromNetworkKey(it.type)
            // The payload is used only if its mapped type passes isModeKey and its index is 0 or
            // more.
            if (NetworkKeyMapper.isModeKey(ptype) && it.index >= 0) {
                // With a mapped payload type of 3, SILENCE goes to the TV config instead of the
                // payload.
                if (ptype == 3 && code == RemoteKey.SILENCE) {
                    remote?.sendIrKey(deviceType, channelIndex ?: 0, code)
                } else {
                    remote?.sendIrKey(ptype, payloadConfig!!.index, code)
                }
                // POWER is sent to both targets: the payload at once, and the TV 700 ms later on
                // the worker thread, so one press reaches both sets.
                if (code == RemoteKey.POWER) {
                    postDelayedOnWorker({
                        remote?.sendIrKey(deviceType, channelIndex ?: 0, code)
                    }, 700)
                }
                // Returns here so the error log below runs only for a payload that fails the
                // check.
                return
            }
            Logger.error(tag, "Payload remote config seems incorrect! Please check payload type or index: $payloadConfig")
        } ?: remote?.sendIrKey(deviceType, channelIndex ?: 0, code)
    }

    /**
     * Routes one key by selection. Position 1 sends straight to remoteConfig's type and index, and
     * position 2 sends to the payload only, with no POWER follow-up and no TV fallback.
     */
    private fun dispatchCommand(code: RemoteKey) {
        // The check compares the exact runtime class, so any subclass skips the spinner choice.
        if (javaClass != SimControlFragment::class.java) { // 子类始终使用默认逻辑
            sendCommand(code)
            return
        }
        when (selection) {
            defaultType -> sendCommand(code)
            tvType -> remote?.sendIrKey(NetworkKeyMapper.fromNetworkKey(remoteConfig.type), remoteConfig.index, code)
            else -> {
                // A null payload sends nothing here; this case cannot arise from the spinner,
                // because the spinner is filled only when a payload exists.
                payloadConfig?.also {
                    val ptype = NetworkKeyMapper.fromNetworkKey(it.type)
                    if (NetworkKeyMapper.isModeKey(ptype) && it.index >= 0) {
                        if (ptype == 3 && code == RemoteKey.SILENCE) {
                            remote?.sendIrKey(deviceType, channelIndex ?: 0, code)
                        } else {
                            remote?.sendIrKey(ptype, payloadConfig!!.index, code)
                        }
                        return
                    }
                    Logger.error(tag, "Payload remote config seems incorrect! Please check payload type or index: $payloadConfig")
                }
            }
        }
    }

    /**
     * Hit-tests the touch against a fresh copy of the view's drawing cache. A pixel whose color
     * int is non-zero counts as a hit, which dims the view while pressed and fires onClick on
     * ACTION_UP. The listener returns the hit flag, so touches on zero pixels or outside the
     * bitmap are not consumed.
     */
    private val touchListener = View.OnTouchListener { view, event ->
        val bitmap = Bitmap.createBitmap(view.drawingCache)
        // A negative coordinate lies outside the bitmap and is rejected rather than tested.
        val x = event.x.toInt()
        val y = event.y.toInt()
        var flag = false
        view.alpha = 1.0f
        if (event.x >= 0 && event.y >= 0 && x < bitmap.width && y < bitmap.height) {
            flag = bitmap.getPixel(x, y) != 0
            view.alpha = if (flag && event.action != MotionEvent.ACTION_UP && event.action != MotionEvent.ACTION_CANCEL) 0.5f else 1.0f
            if (flag && event.action == MotionEvent.ACTION_UP) {
                // 在这里处理点击图片区域事件
                this.onClick(view)
                Logger.debug(tag, "${view.id} perform onclick!")
            }
        }
        // The copy is made and recycled on every touch event; it is never kept between events.
        bitmap.recycle()
        flag
    }

    /**
     * Applies the status and title bar color on each resume, then sets whether the channel
     * controls are shown.
     */
    override fun onResumed() {
        super.onResumed()
        statusBarView?.setBackgroundColor(Color.parseColor("#4E9378"))
        // 修改titlebar
        requireView().findViewById<LinearLayout>(ViewIds.llTitle).setBackgroundColor(Color.parseColor("#4E9378"))
        // Controls are hidden when a payload config maps to type 2. Otherwise they are hidden only
        // when deviceType is 2. Example: no payload and deviceType 1 gives VISIBLE.
        val v = if (payloadConfig != null && NetworkKeyMapper.fromNetworkKey(payloadConfig!!.type) == 2) View.GONE else if (deviceType != 2) {
            View.VISIBLE
        } else {
            View.GONE
        }
        requireView().findViewById<LinearLayout>(ViewIds.llChanel).visibility = v
        requireView().findViewById<Space>(ViewIds.space1).visibility = v
        requireView().findViewById<Space>(ViewIds.space2).visibility = v
        requireView().findViewById<View>(ViewIds.line).visibility = v
    }

    /**
     * Matches the clicked view by identity against fresh lookups in the fragment view; any
     * unmatched view, including ivControlBack, ends in the BACK key.
     */
    override fun onClick(v: View?) {
        when (v) {
            requireView().findViewById<ImageView>(ViewIds.ivBack) -> popBackStackSafely()
            requireView().findViewById<ImageView>(ViewIds.ivMore) -> {
                device?.let { config ->
                    SdkUtil.showMoreDialog(this, Target(config), false, IntCallback { }, StringCallback { name ->
                        if (name != null) {
                            // The rename result is posted to the UI thread, and it uses the
                            // nullable view, so a callback that arrives after the view is gone
                            // does nothing.
                            runOnUiThread(Runnable {
                                view?.findViewById<TextView>(ViewIds.tvTitle)?.text = name
                            })
                        }
                    }, BooleanCallback { deleted ->
                        if (deleted) {
                            // The page closes when the settings report that the device was
                            // deleted.
                            popBackStackSafely()
                        }
                    }, null)
                }
            }
            requireView().findViewById<ImageView>(ViewIds.ivNumber) -> showNumberDialog()
            requireView().findViewById<TextView>(ViewIds.tvTip) -> {
                val activity = activity ?: return
                val builder = AlertDialog.Builder(activity)
                builder.setView(R.layout.dialog_ac_response_tip)
                val dialog = builder.create()
                // The window and its views are reached in the show listener, after show has
                // created the dialog's content; the background is set to a transparent drawable
                // there.
                dialog.setOnShowListener {
                    dialog.window!!.setBackgroundDrawable(ColorDrawable(0))
                    dialog.window!!.decorView.findViewById<TextView>(ViewIds.tvOk).setOnClickListener {
                        dialog.dismiss()
                    }
                    dialog.window!!.decorView.findViewById<TextView>(ViewIds.tvTip2).setText(R.string.tv_response_tip2)
                }
                dialog.show()
            }
            else -> {
                // Every view not handled above is turned into a key and sent; the else branch
                // makes BACK the default.
                dispatchCommand(
                    when (v) {
                        requireView().findViewById<ImageView>(ViewIds.ivUp) -> RemoteKey.UP
                        requireView().findViewById<ImageView>(ViewIds.ivDown) -> RemoteKey.DOWN
                        requireView().findViewById<ImageView>(ViewIds.ivLeft) -> RemoteKey.LEFT
                        requireView().findViewById<ImageView>(ViewIds.ivRight) -> RemoteKey.RIGHT
                        requireView().findViewById<TextView>(ViewIds.tvPower) -> RemoteKey.POWER
                        requireView().findViewById<ImageView>(ViewIds.ivChanelMin) -> RemoteKey.CH_MIN
                        requireView().findViewById<ImageView>(ViewIds.ivChanelPlus) -> RemoteKey.CH_PLUS
                        requireView().findViewById<ImageView>(ViewIds.ivVolMin) -> RemoteKey.VOL_MIN
                        requireView().findViewById<ImageView>(ViewIds.ivVolPlus) -> RemoteKey.VOL_PLUS
                        requireView().findViewById<ImageView>(ViewIds.ivMenu) -> RemoteKey.MENU
                        requireView().findViewById<ImageView>(ViewIds.ivSilence) -> RemoteKey.SILENCE
                        requireView().findViewById<TextView>(ViewIds.tvOk) -> RemoteKey.OK
                        else -> RemoteKey.BACK
                    }
                )
                // 方向键不做缩放动画
                if (!arrayOf<ImageView>(
                        requireView().findViewById(ViewIds.ivUp),
                        requireView().findViewById(ViewIds.ivDown),
                        requireView().findViewById(ViewIds.ivLeft),
                        requireView().findViewById(ViewIds.ivRight)
                    ).contains(v)
                ) {
                    // The arrow images are not zoomed, since touchListener already changes their
                    // alpha while they are pressed.
                    UiUtils.zoomView(v)
                }
            }
        }
    }
}

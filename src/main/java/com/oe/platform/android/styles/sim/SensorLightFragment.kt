/*
 * Drives a full-screen control page for a sensor light, chosen by the required "shortId" argument.
 * onViewCreated looks the device up twice: once as a BaseDevice for its class and config, and once
 * as a MessageProcessor view that may be a single device or a DeviceGroup. It then wires the
 * switch, brightness and sensor-parameter controls, and sends frame 15 with a blank DisplayState
 * to load the current settings into param. Every parameter control edits the shared param and
 * enables the OK button, and applyParams sends param back. A network listener, registered in
 * onViewCreated and removed in onViewDestroyedHook, refreshes the ambient light reading.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.CustomSeeker
import com.oe.platform.android.widget.TintImageView
import com.ws.up.base.protocol.BaseProt
import com.ws.up.base.protocol.BufProcessor
import com.ws.up.base.protocol.display.DisplayState
import com.ws.up.frame.CoreData
import com.ws.up.frame.device.BaseDevice
import com.ws.up.frame.dispatch.MessageProcessor
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetworkConfig
import com.ws.up.frame.network.NetworkEventDispatcher
import com.ws.up.frame.session.DeviceGroup
import com.ws.utils.Util
import com.ws.utils.logging.Logger

class SensorLightFragment : BaseFragment() {
    /**
     * Rate-limits brightness commands from seekBrt when the change did not come from the user;
     * user drags bypass it (see the check in onProgress).
     */
    private val throttle = Util.IdleTimer(200)
    /**
     * Set once in onViewCreated from getDeviceView. Whether it is a BaseDevice or a DeviceGroup
     * decides whether the ambient row shows and how applyParams delivers param.
     */
    private var device: MessageProcessor? = null

    /**
     * The single settings object every control writes into. The read reply replaces it wholesale,
     * so edits made before that reply arrives are dropped.
     */
    private var param = DisplayState()

    private val networkListener: NetworkEventDispatcher.NoOpNetworkListener =
        object : NetworkEventDispatcher.NoOpNetworkListener() {
            override fun onDeviceStatusChanged(
                network: GlobalNetwork?,
                config: NetworkConfig.DeviceBaseConfig?,
                op: Int
            ) {
                super.onDeviceStatusChanged(network, config, op)
                // A group view fails this cast, so for groups every device-change event is
                // ignored.
                val baseDevice = device as? BaseDevice
                // Reacts only to config changes for this fragment's own device, matched by devId
                // against uniId.
                if (baseDevice != null && config != null && config.devId == baseDevice.uniId) {
                    postIfAlive {
                        // Ambient light value, -1 when not read yet.
                        val v: Long = config.getLongTlv(80, -1L)
                        // The -1 default shows the not_read text; any other value, e.g. 350, is
                        // formatted into the n_lux string.
                        view?.findViewById<TextView>(ViewIds.tvAmbient)?.text = if (v == -1L) UiUtils.getStringRes(R.string.not_read) else UiUtils.formatString(R.string.n_lux, v)
                    }
                }
            }
        }

    override fun onViewDestroyedHook() {
        super.onViewDestroyedHook()
        // Balances the addNetworkListener call in onViewCreated; without it the listener would
        // keep posting to this fragment after release.
        CoreData.getInstance().networkListeners.remove(networkListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun isFullScreen(): Boolean {
        return true
    }

    override fun needsBottomSpace(): Boolean {
        return false
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): LinearLayout {
        // The cast requires the layout root to be a LinearLayout, as the return type promises.
        return inflater.inflate(R.layout.frag_sim_sensor_light, container, false) as LinearLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        CoreData.getInstance().networkListeners.add(networkListener)
        // Throws if the fragment was created without arguments.
        val shortId = arguments!!.getInt("shortId")
        // baseDevice is the concrete device and may be null. Then the class checks match neither
        // Dimmable nor SensorOnly, so the brightness seeker hides, device ops show, and the
        // initial read and refresh calls are skipped.
        val baseDevice: BaseDevice? = (currentNetwork ?: network)?.getDevice(shortId)
        device = (currentNetwork ?: network)?.getDeviceView(shortId)

        // The brightness seeker appears only for Dimmable devices; the on/off row hides only for
        // SensorOnly devices.
        val dimmable = baseDevice?.classId == NetworkConfig.DeviceTypes.ControllerTypes.microwaveController
        requireView().findViewById<CustomSeeker>(ViewIds.seekBrt).visibility = if (dimmable) View.VISIBLE else View.GONE
        requireView().findViewById<LinearLayout>(ViewIds.llDeviceOp).visibility = if (baseDevice?.classId == NetworkConfig.DeviceTypes.ControllerTypes.microwaver) View.GONE else View.VISIBLE
        requireView().findViewById<TextView>(ViewIds.tvLightOn).setOnClickListener { v ->
            scaleOnPress(
                v
            )
            SdkUtil.setSwitch(shortId, true)
        }
        requireView().findViewById<TextView>(ViewIds.tvLightOff).setOnClickListener { v ->
            scaleOnPress(
                v
            )
            SdkUtil.setSwitch(shortId, false)
        }
        requireView().findViewById<CustomSeeker>(ViewIds.seekBrt).setOnSeekBarChangeListener(object : CustomSeeker.ProgressListener {
            override fun onProgress(progress: Double, fromUser: Boolean) {
                // Programmatic progress changes are sent only when the throttle allows, while user
                // changes are always sent.
                if (throttle.tryAcquire() || fromUser) {
                    // The brightness goes out as the second value of setColorXy, with the first
                    // fixed at 0.0.
                    SdkUtil.setColorXy(shortId, 0.0, progress)
                }
            }
        })
        requireView().findViewById<TextView>(ViewIds.tvSensingOn).setOnClickListener { v: View ->
            scaleOnPress(
                v
            )
            val ll = requireView().findViewById<LinearLayout>(ViewIds.llParam)
            ll.visibility = View.VISIBLE
            requireView().findViewById<TextView>(ViewIds.tvOk).isEnabled = true
            // Turning sensing on only reveals the parameter panel and marks param; nothing is sent
            // until OK is pressed.
            param.isLocked = true
            v.setSelected(true)
            requireView().findViewById<TextView>(ViewIds.tvSensingOff).setSelected(false)
        }
        requireView().findViewById<TextView>(ViewIds.tvSensingOff).setOnClickListener { v: View ->
            scaleOnPress(
                v
            )
            val ll = requireView().findViewById<LinearLayout>(ViewIds.llParam)
            ll.visibility = View.GONE
            param.isLocked = false
            // Turning sensing off sends at once. Results are toasted only for a single BaseDevice,
            // because group delivery goes through ensureConnected with showResult false.
            applyParams(device, device is BaseDevice)
            v.setSelected(true)
            requireView().findViewById<TextView>(ViewIds.tvSensingOn).setSelected(false)
        }
        // 感应阈值
        requireView().findViewById<CustomSeeker>(ViewIds.seekMin).setOnSeekBarChangeListener(object : CustomSeeker.ProgressListener {
            override fun onProgress(progress: Double, fromUser: Boolean) {
                requireView().findViewById<TextView>(ViewIds.tvOk).isEnabled = true
                // Maps progress 0..1 onto 0..255 with truncation, e.g. 0.5 gives 127. Values above
                // 127 are stored as negative bytes, which is why readers mask with 0xff.
                val v = (255 * progress).toInt()
                param.saturation = v.toByte()
                requireView().findViewById<TextView>(ViewIds.tvMin).text = v.toString()
            }
        })
        requireView().findViewById<ImageView>(ViewIds.ivMinMin).setOnClickListener { v: View ->
            requireView().findViewById<TextView>(ViewIds.tvOk).setEnabled(true)
            scaleOnPress(v)
            // Reads the byte unsigned, e.g. -56 becomes 200 and is stepped to 199; at 0 the button
            // does nothing.
            if ((param.saturation.toInt() and 0xff) > 0) {
                val i: Int = (param.saturation.toInt() and 0xff) - 1
                param.saturation = i.toByte()
                requireView().findViewById<TextView>(ViewIds.tvMin).text = i.toString()
                requireView().findViewById<CustomSeeker>(ViewIds.seekMin).setUiProgress(i.toDouble() / 255)
            }
        }
        requireView().findViewById<ImageView>(ViewIds.ivMinPlus).setOnClickListener { v: View ->
            requireView().findViewById<TextView>(ViewIds.tvOk).setEnabled(true)
            scaleOnPress(v)
            // Stops at 255, so the stored byte never wraps past the unsigned range.
            if ((param.saturation.toInt() and 0xff) < 255) {
                val i: Int = (param.saturation.toInt() and 0xff) + 1
                param.saturation = i.toByte()
                requireView().findViewById<TextView>(ViewIds.tvMin).text = i.toString()
                requireView().findViewById<CustomSeeker>(ViewIds.seekMin).setUiProgress(i.toDouble() / 255)
            }
        }
        // 工作模式
        requireView().findViewById<CustomSeeker>(ViewIds.seekWork).setOnSeekBarChangeListener(object : CustomSeeker.ProgressListener {
            override fun onProgress(progress: Double, fromUser: Boolean) {
                requireView().findViewById<TextView>(ViewIds.tvOk).isEnabled = true
                val v = (255 * progress).toInt()
                // The work-mode seeker uses the same 0..255 scaling, stored in gamma.
                param.gamma = v.toByte()
                requireView().findViewById<TextView>(ViewIds.tvWork).text = v.toString()
            }
        })
        requireView().findViewById<ImageView>(ViewIds.ivMinWork).setOnClickListener { v: View ->
            requireView().findViewById<TextView>(ViewIds.tvOk).setEnabled(true)
            scaleOnPress(v)
            // Same unsigned step-down as the threshold buttons, floored at 0.
            if ((param.gamma.toInt() and 0xff) > 0) {
                val i: Int = (param.gamma.toInt() and 0xff) - 1
                param.gamma = i.toByte()
                requireView().findViewById<TextView>(ViewIds.tvWork).text = i.toString()
                requireView().findViewById<CustomSeeker>(ViewIds.seekWork).setUiProgress(i.toDouble() / 255)
            }
        }
        requireView().findViewById<ImageView>(ViewIds.ivWorkPlus).setOnClickListener { v: View ->
            requireView().findViewById<TextView>(ViewIds.tvOk).setEnabled(true)
            scaleOnPress(v)
            // Same unsigned step-up, capped at 255.
            if ((param.gamma.toInt() and 0xff) < 255) {
                val i: Int = (param.gamma.toInt() and 0xff) + 1
                param.gamma = i.toByte()
                requireView().findViewById<TextView>(ViewIds.tvWork).text = i.toString()
                requireView().findViewById<CustomSeeker>(ViewIds.seekWork).setUiProgress(i.toDouble() / 255)
            }
        }

        // The ambient row shows only for single devices, matching the only case networkListener
        // updates.
        requireView().findViewById<LinearLayout>(ViewIds.llAmbient).visibility = if (device is BaseDevice) View.VISIBLE else View.GONE
        requireView().findViewById<TintImageView>(ViewIds.ivRefresh).setOnClickListener { v: View ->
            scaleOnPress(v)
            // The new value is displayed by networkListener once a change for this device is
            // reported.
            baseDevice?.getNetworkConfig(true)
        }

        // Work time and CDS accept 0..255, sensitivity 0..100; each watcher also maps its field
        // back into param.
        requireView().findViewById<EditText>(ViewIds.etWorkTime).addTextChangedListener(
            clsLimitWatcher(
                requireView().findViewById<EditText>(ViewIds.etWorkTime),
                255
            )
        )
        requireView().findViewById<EditText>(ViewIds.etCds).addTextChangedListener(
            clsLimitWatcher(
                requireView().findViewById<EditText>(ViewIds.etCds),
                255
            )
        )
        requireView().findViewById<EditText>(ViewIds.etSensitivity)
            .addTextChangedListener(
                clsLimitWatcher(
                    requireView().findViewById<EditText>(ViewIds.etSensitivity),
                    100
                )
            )

        // fois, ivds and modes are parallel lists: index i pairs a tappable row, its indicator and
        // its DisplayState mode.
        val fois = arrayListOf(
            requireView().findViewById<LinearLayout>(ViewIds.llDay), requireView().findViewById<LinearLayout>(ViewIds.llNight), requireView().findViewById<LinearLayout>(ViewIds.llAuto)
        )
        val ivds = arrayListOf(
            requireView().findViewById<ImageView>(ViewIds.ivDay), requireView().findViewById<ImageView>(ViewIds.ivNight), requireView().findViewById<ImageView>(ViewIds.ivAuto)
        )
        val modes =
            arrayListOf(DisplayState.Mode.Day, DisplayState.Mode.Night, DisplayState.Mode.Auto)
        for (i in fois.indices) {
            fois.get(i).setOnClickListener { v: View? ->
                for (j in ivds.indices) {
                    // Only the tapped row's indicator gets the red circle and sets param.mode; the
                    // others are cleared. Padding is reapplied to all three every time.
                    if (i == j) {
                        val d = UiUtils.getTintedDrawable(R.drawable.shape_circle, UiUtils.getColor(R.color.red))
                        ivds.get(j).background = d
                        param.mode = modes.get(i)
                        requireView().findViewById<TextView>(ViewIds.tvOk).isEnabled = true
                    } else {
                        ivds.get(j).background = null
                    }
                    val padding: Int = UiUtils.dpToPx(1f)
                    ivds.get(j).setPadding(padding, padding, padding, padding)
                }
            }
        }

        requireView().findViewById<CheckBox>(ViewIds.cbGLink).setOnCheckedChangeListener { buttonView, isChecked ->
            requireView().findViewById<TextView>(ViewIds.tvOk).isEnabled = true
            // The checkbox maps straight onto isAutoMode and is sent only on OK.
            param.isAutoMode = isChecked
        }

        requireView().findViewById<TextView>(ViewIds.tvOk).setOnClickListener { v ->
            applyParams(device, device is BaseDevice)
        }

        baseDevice?.configWithoutSync
        // Read request: a blank DisplayState goes out as frame 15, and a successful reply is
        // parsed with readFields2 into a fresh DisplayState.
        baseDevice?.sendFrame(15, DisplayState(), false, true, object : BaseDevice.ReplyCallback {
            override fun onReply(s: BaseProt.SessionProt?, pce: BaseProt.ProcessCodeProt?, bp: BufProcessor?, ec: Int) {
                // On an error code or empty buffer the controls keep their layout defaults and
                // param stays blank.
                if (ec == 0 && bp != null) {
                    val ds = DisplayState()
                    ds.readFields2(bp)
                    Logger.debug("SimMwFamily", ds.toString())
                    postIfAlive {
                        // From here on, every control edits the settings reported by the device.
                        param = ds
                        val locked = param.isLocked
                        // Sensing.
                        requireView().findViewById<TextView>(ViewIds.tvSensingOn).setSelected(locked)
                        requireView().findViewById<TextView>(ViewIds.tvSensingOff).setSelected(!locked)
                        // GLinked.
                        requireView().findViewById<CheckBox>(ViewIds.cbGLink).setChecked(param.isAutoMode)
                        // Param layout.
                        val ll = requireView().findViewById<LinearLayout>(ViewIds.llParam)
                        ll.visibility = if (locked) View.VISIBLE else View.GONE
                        // Mode.
                        val modeIndex = modes.indexOf(param.mode)
                        for (i in ivds.indices) {
                            if (modeIndex == i) {
                                val d = UiUtils.getTintedDrawable(R.drawable.shape_circle, UiUtils.getColor(R.color.red))
                                ivds.get(i).background = d
                            } else {
                                ivds.get(i).background = null
                            }
                            val padding: Int = UiUtils.dpToPx(1f)
                            ivds.get(i).setPadding(padding, padding, padding, padding)
                        }

                        // work 工作模式
                        val v = param.gamma.toInt() and 0xff
                        param.gamma = v.toByte()
                        requireView().findViewById<TextView>(ViewIds.tvWork).text = v.toString()
                        val workProgress: Double = v.toDouble() / 255
                        // The text updates immediately, while the seeker progress is applied later
                        // through postDelayedTask.
                        postDelayedTask({
                            requireView().findViewById<CustomSeeker>(ViewIds.seekWork).setUiProgress(workProgress)
                        }, 200)
                        // 感应阈值
                        var i: Int = param.saturation.toInt() and 0xff
                        param.saturation = i.toByte()
                        requireView().findViewById<TextView>(ViewIds.tvMin).text = i.toString()
                        val minProgress: Double = i.toDouble() / 255
                        postDelayedTask({
                            requireView().findViewById<CustomSeeker>(ViewIds.seekMin).setUiProgress(minProgress)
                        }, 200)

                        // 工作时间
                        i = param.contrast.toInt() and 0xff
                        // setText fires the clsLimitWatcher, which stores the same value back into
                        // param and enables OK even though nothing was edited.
                        requireView().findViewById<EditText>(ViewIds.etWorkTime).setText(i.toString())

                        // 感应灵敏度 brightness
                        i = param.brightness.toInt() and 0xff
                        requireView().findViewById<EditText>(ViewIds.etSensitivity).setText(i.toString())

                        // CDS sharpness
                        i = param.sharpness.toInt() and 0xff
                        requireView().findViewById<EditText>(ViewIds.etCds).setText(i.toString())
                    }
                }
            }
        })
    }

    /**
     * showResult is true only when called directly for a single device. In that case tvOk is
     * disabled only after a successful reply, and a toast reports success or failure.
     */
    private fun applyParams(device: MessageProcessor?, showResult: Boolean) {
        if (device is BaseDevice) {
            // Group deliveries disable OK before sending and show no toast.
            if (!showResult) postIfAlive { view?.findViewById<TextView>(ViewIds.tvOk)?.isEnabled = false }
            device.sendFrame(15, param, true, true, object : BaseDevice.ReplyCallback {
                override fun onReply(s: BaseProt.SessionProt?, pce: BaseProt.ProcessCodeProt?, bp: BufProcessor?, ec: Int) {
                    if (showResult) {
                        if (ec == 0) {
                            UiUtils.showShortToastRes(R.string.operate_success)
                            postIfAlive { view?.findViewById<TextView>(ViewIds.tvOk)?.isEnabled = false }
                        } else {
                            UiUtils.showShortToastRes(R.string.operate_failed)
                        }
                    }
                }
            })
        } else if (device is DeviceGroup) {
            // The group passes a device to the consumer, which re-enters applyParams with
            // showResult false, so the BaseDevice branch does the sending.
            device.ensureConnected(DeviceGroup.DeviceConsumer { t ->
                applyParams(t, false)
            })
        }
    }

    /**
     * Which param field the watcher edits is decided by comparing who with the three EditTexts.
     * Any editor that is neither work time nor CDS maps to brightness.
     */
    private fun clsLimitWatcher(
        who: EditText,
        max: Int
    ): TextWatcher {
        return object : TextWatcher {
            var lastValue: Int = 0
            var editor: EditText = who
            var limit: Int = max

            init {
                // Seeds the fallback value from param as it stands when the watcher is built,
                // before the device reply arrives.
                lastValue = if (editor == requireView().findViewById<EditText>(ViewIds.etWorkTime)) param.contrast.toInt()
                else if (editor == requireView().findViewById<EditText>(ViewIds.etCds)) param.sharpness.toInt()
                else param.brightness.toInt()
            }

            /**
             * Records the last parseable number before each edit; non-numeric text leaves the
             * previous lastValue.
             */
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                try {
                    lastValue = s.toString().toInt()
                } catch (e: Exception) {}
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                requireView().findViewById<TextView>(ViewIds.tvOk).isEnabled = true
                // Clearing the field stores 0 and returns early, skipping the cursor move.
                if (s.isEmpty()) {
                    if (editor == requireView().findViewById<EditText>(ViewIds.etWorkTime)) param.contrast = 0
                    else if (editor == requireView().findViewById<EditText>(ViewIds.etCds)) param.sharpness = 0
                    else param.brightness = 0
                    return
                }
                try {
                    val v = s.toString().toInt()
                    // For example, with limit 100, typing 150 toasts the range and restores
                    // lastValue, say 15. That setText re-enters the watcher, which then stores 15.
                    if (v > limit) {
                        UiUtils.showShortToast(UiUtils.formatString(R.string.input_limit, 0, limit))
                        editor.setText(lastValue.toString())
                    } else {
                        // toByte keeps the low 8 bits, e.g. 200 is stored as -56 and read back as
                        // 200 via and 0xff.
                        if (editor == requireView().findViewById<EditText>(ViewIds.etWorkTime)) param.contrast = v.toByte()
                        else if (editor == requireView().findViewById<EditText>(ViewIds.etCds)) param.sharpness = v.toByte()
                        else param.brightness = v.toByte()
                    }
                } catch (e: Exception) {
                    // Text that does not parse as an Int, such as a value too long for Int, is
                    // replaced by lastValue.
                    editor.setText(lastValue.toString())
                }
                // Moves the cursor to the end after any rewrite so further typing appends.
                editor.setSelection(editor.text.length)
            }
        }
    }
}

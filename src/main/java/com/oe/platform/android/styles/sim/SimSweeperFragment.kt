/*
 * Drives a remote-control screen for one sweeper device. Taps on its buttons send raw SweeperCodec
 * commands through sendCommand and change the views straight away. statusPoller reads keys 190 and
 * 16 from the device config, parses the status, and rewrites the icons, labels and mode selection,
 * which replaces those early view changes with the reported values. deviceListener is added in
 * onViewCreated and removed in onViewDestroyedHook; it starts a poll whenever the same device on
 * the same network reports a change.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.entity.Target
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.w.BooleanCallback
import com.oe.platform.android.w.StringCallback
import com.oe.platform.android.white.neutral.R
import com.ws.up.frame.CoreData
import com.ws.up.frame.device.BaseDevice
import com.ws.up.frame.device.SweeperCodec
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetworkConfig
import com.ws.up.frame.network.NetworkEventDispatcher
import com.ws.utils.HexCodec
import android.graphics.Color
import com.ws.utils.Util
import com.ws.utils.logging.Logger

class SimSweeperFragment : BaseFragment() {
    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.frag_sim_sweeper, container, false) as LinearLayout

    /**
     * Resolves to the enclosing class's simple name, SimSweeperFragment, through an anonymous
     * object, and serves as the logging tag.
     */
    private val tag = object {}.javaClass.enclosingClass!!.simpleName

    /**
     * Set only in onViewCreated from the shortId argument, and stays null when network is null;
     * sendCommand and the More button do nothing while it is null.
     */
    var device: BaseDevice? = null
        private set

    /**
     * These fields hold the SweeperCodec arrays themselves, and updateModeSelection compares by
     * reference, so a mode shows as selected only when exactly these instances are passed.
     */
    private val autoSweepCmd = SweeperCodec.CMD_9E          // 地板清扫（自动）
    private val partialSweepCmd = SweeperCodec.CMD_9F     // 地板清扫（局扫）
    private val edgeSweepCmd = SweeperCodec.CMD_72        // 地板清扫（沿边）
    private val chargeCmd = SweeperCodec.CMD_BA
    private val leftCmd = SweeperCodec.CMD_50
    private val rightCmd = SweeperCodec.CMD_4F
    private val upCmd = SweeperCodec.CMD_52
    private val downCmd = SweeperCodec.CMD_51
    private val voiceOnCmd = SweeperCodec.CMD_03_01
    private val voiceOffCmd = SweeperCodec.CMD_03_00
    private val fanOnCmd = SweeperCodec.CMD_07_01
    private val fanOffCmd = SweeperCodec.CMD_07_00
    private val onOffCmd = SweeperCodec.CMD_8E

    /**
     * Selects at most one of the auto, partial and edge icons, whose order must match the cmds
     * array below.
     */
    fun updateModeSelection(cmd: ByteArray) {
        val views = arrayOf<View>(
            requireView().findViewById<ImageView>(ViewIds.ivAuto),
            requireView().findViewById<ImageView>(ViewIds.ivPartial),
            requireView().findViewById<ImageView>(ViewIds.ivEdge)
        )
        val cmds = arrayOf(autoSweepCmd, partialSweepCmd, edgeSweepCmd)
        for ((i, view) in views.withIndex()) {
            // This is reference equality, not content equality: a fresh byteArrayOf(0), as passed
            // by the charge button and the poller's default branch, clears all three icons.
            view.isSelected = cmd === cmds[i]
        }
    }

    /**
     * No callback is passed, so success or failure is not reported here.
     */
    fun sendCommand(cmd: ByteArray) {
        device?.sendRaw(cmd, null)
    }

    /**
     * Each run refreshes the whole status area from the device config, and trigger(0) from
     * deviceListener asks for a run without waiting.
     */
    val statusPoller = Util.Repeater<Int>(object : Util.RepeatCallback<Int> {
        override fun onRepeat(count: Long, user: Int?): Long {
            postIfAlive {
                val config = device!!.configWithoutSync
                if (config == null) return@postIfAlive
                // Long.MIN_VALUE is the not-found sentinel, so a stored value equal to it would
                // also count as missing.
                val value = config.readLong(190, Long.MIN_VALUE)
                if (value == Long.MIN_VALUE) {
                    Logger.debug(tag, "Do not find tag: ${HexCodec.toHex(byteArrayOf(190.toByte()))}")
                    return@postIfAlive
                }
                val status = SweeperCodec.parseStatus(value)
                // update UI
                val ivVoice = requireView().findViewById<ImageView>(ViewIds.ivVoice)
                ivVoice.isSelected = status.voiceOn
                val ivFan = requireView().findViewById<ImageView>(ViewIds.ivFan)
                ivFan.isSelected = status.fanOn
                val tvVoice = requireView().findViewById<TextView>(ViewIds.tvVoice)
                tvVoice.setText(if (status.voiceOn) R.string.mute else R.string.voice_mode)
                val tvFan = requireView().findViewById<TextView>(ViewIds.tvFan)
                tvFan.setText(if (status.fanOn) R.string.fan_off else R.string.fan_on)
                val tvStatus = requireView().findViewById<TextView>(ViewIds.tvStatus)
                // A non-zero error takes priority over the mode and turns the text red; codes 1,
                // 2, 3 and 5 have their own strings, and any other non-zero code, such as 4, shows
                // wheel_failure.
                if (status.error != 0) {
                    tvStatus.setTextColor(UiUtils.getColor(R.color.red))
                    tvStatus.setText(
                        UiUtils.getStringRes(
                            when (status.error) {
                                1 -> R.string.land_survey_failure
                                2 -> R.string.sweep_failure
                                3 -> R.string.low_power_warning
                                5 -> R.string.dust_box_failure
                                else -> R.string.wheel_failure
                            }
                        )
                    )
                } else {
                    // With no error the text names the mode; 0 to 8 have their own strings and any
                    // other value, such as 9, shows edge_sweep.
                    tvStatus.setTextColor(Color.parseColor("#47A09C"))
                    tvStatus.setText(
                        UiUtils.getStringRes(
                            when (status.mode) {
                                0 -> R.string.standby_mode
                                1 -> R.string.auto_sweep
                                2 -> R.string.partial_sweep
                                3 -> R.string.remote_control_mode
                                4 -> R.string.looking_for_charger
                                5 -> R.string.charging
                                6 -> R.string.sleep_mode
                                7 -> R.string.error_occur
                                8 -> R.string.time_set
                                else -> R.string.edge_sweep
                            }
                        )
                    )
                }
                val ivCharge = requireView().findViewById<ImageView>(ViewIds.ivCharge)
                // The charge icon and label follow mode 5 on their own, apart from the three mode
                // icons.
                ivCharge.isSelected = status.mode == 5
                val tvCharge = requireView().findViewById<TextView>(ViewIds.tvCharge)
                tvCharge.setText(if (5 != status.mode) R.string.charge else R.string.charging)
                // Only modes 1, 2 and 9 select an icon. For example, mode 9 selects the edge icon,
                // while mode 10 shows edge_sweep text but leaves all three icons unselected.
                updateModeSelection(
                    when (status.mode) {
                        1 -> autoSweepCmd
                        2 -> partialSweepCmd
                        9 -> edgeSweepCmd
                        else -> byteArrayOf(0)// default
                    }
                )
                // Falls back to 100 when key 16 is absent, so a missing reading shows as 100%.
                val power = config.readLong(16, 100)
                val tvPower = requireView().findViewById<TextView>(ViewIds.tvPower)
                tvPower.text = "${power}%"
                Logger.debug(tag, status.toString())
            }
            // repeat every 5 seconds
            return 5000
        }
    })

    override fun onViewDestroyedHook() {
        super.onViewDestroyedHook()
        // Undoes the addListener call in onViewCreated, so the listener stays registered only
        // while this view exists.
        CoreData.getInstance().networkListeners.remove(deviceListener)
    }

    override fun onResumed() {
        super.onResumed()
        val color = Color.parseColor("#48A09D")
        val statusBarView = getStatusBarView()
        statusBarView?.setBackgroundColor(color)
    }

    private val deviceListener = object : NetworkEventDispatcher.NoOpNetworkListener() {
        override fun onDeviceStatusChanged(network: GlobalNetwork?, config: NetworkConfig.DeviceBaseConfig?, code: Int) {
            Logger.debug(tag, "Device${config?.deviceName}(${config?.shortId})changed")
            // All four of network, this fragment's network, config and device must be non-null,
            // the network ids must match, and config.devId must equal device.uniId; any mismatch
            // only logs.
            if (network != null && this@SimSweeperFragment.network != null && config != null && device != null
                    && this@SimSweeperFragment.network!!.localId == network.localId
                    && config.devId == (device?.uniId ?: null)
            ) {
                statusPoller.trigger(0)
            } else {
                Logger.debug(tag, "DeviceChanged but not this device.")
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // arguments!! throws when the fragment has no arguments; a missing name gives an empty
        // title.
        device = network?.getDevice(arguments!!.getInt("shortId"))
        requireView().findViewById<TextView?>(ViewIds.tvTitle)?.text = arguments!!.getString("name","")
        // set click listeners
        val cmds = arrayOf(autoSweepCmd, partialSweepCmd, edgeSweepCmd)
        val views = arrayOf<LinearLayout>(
            requireView().findViewById<LinearLayout>(ViewIds.llAuto),
            requireView().findViewById<LinearLayout>(ViewIds.llPartial),
            requireView().findViewById<LinearLayout>(ViewIds.llEdge)
        )
        val texts = arrayOf(R.string.auto_sweep, R.string.partial_sweep, R.string.edge_sweep)
        for ((i, view) in views.withIndex()) {
            // Each listener gets the shared cmds and texts arrays plus its index, so views,
            // commands and labels must stay in the same order.
            view.setOnClickListener(ModeClickListener(view, i, this, cmds, texts))
        }
        requireView().findViewById<LinearLayout>(ViewIds.llVoice).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                UiUtils.zoomView(v)
                // The icon's state before the flip picks both the command and the label; the next
                // poll sets the icon again from status.voiceOn.
                val selected = requireView().findViewById<ImageView>(ViewIds.ivVoice).isSelected
                requireView().findViewById<ImageView>(ViewIds.ivVoice).isSelected = !selected
                sendCommand(if (selected) voiceOffCmd else voiceOnCmd)
                val tvVoice = requireView().findViewById<TextView>(ViewIds.tvVoice)
                tvVoice.setText(if (selected) R.string.mute else R.string.voice_mode)
            }
        })
        requireView().findViewById<LinearLayout>(ViewIds.llFan).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                UiUtils.zoomView(v)
                val selected = requireView().findViewById<ImageView>(ViewIds.ivFan).isSelected
                requireView().findViewById<ImageView>(ViewIds.ivFan).isSelected = !selected
                // As with voice, the choice depends on the icon state before the flip, and the
                // poll later resets the icon and label from status.fanOn.
                sendCommand(if (selected) fanOffCmd else fanOnCmd)
                val tvFan = requireView().findViewById<TextView>(ViewIds.tvFan)
                tvFan.setText(if (selected) R.string.fan_off else R.string.fan_on)
            }
        })
        // direction
        val cmdDirections = arrayOf(leftCmd, rightCmd, upCmd, downCmd)
        val viewDirections = arrayOf<ImageView>(
            requireView().findViewById<ImageView>(ViewIds.ivLeft),
            requireView().findViewById<ImageView>(ViewIds.ivRight),
            requireView().findViewById<ImageView>(ViewIds.ivUp),
            requireView().findViewById<ImageView>(ViewIds.ivDown)
        )
        for ((i, view) in viewDirections.withIndex()) {
            // Index i ties each arrow to the command at the same position, in left, right, up,
            // down order.
            view.setOnClickListener(DirectionClickListener(view, i, this, cmdDirections))
        }
        // on/off
        requireView().findViewById<TextView>(ViewIds.tvOnOff).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                UiUtils.zoomView(v)
                sendCommand(onOffCmd)
            }
        })
        requireView().findViewById<LinearLayout>(ViewIds.llCharge).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                UiUtils.zoomView(v)
                sendCommand(chargeCmd)
                // byteArrayOf(0) is a new array that matches no stored command by reference, so
                // all mode icons clear.
                updateModeSelection(byteArrayOf(0))
            }
        })
        requireView().findViewById<ImageView>(ViewIds.ivBack).setOnClickListener {
            popBackStackSafely()
        }
        requireView().findViewById<ImageView>(ViewIds.ivMore).setOnClickListener {
            if (device == null) return@setOnClickListener
            SdkUtil.showMoreDialog(
                this@SimSweeperFragment,
                Target(device!!.currentConfig()),
                false,
                NoOpIntListener,
                object :StringCallback{
                    override fun onText(value: String?) {
                        if(value == null) return
                        // A non-null text replaces the title; the update goes through the nullable
                        // view, so it is skipped once the view is gone.
                        postIfAlive {
                            this@SimSweeperFragment.view?.findViewById<TextView>(ViewIds.tvTitle)?.text = value
                        }
                    }
                },
                object :BooleanCallback{
                    override fun onChanged(b: Boolean) {
                        if(b){
                            popBackStackSafely()
                        }
                    }
                },null
            )
        }
        // listen for device changes
        CoreData.getInstance().networkListeners.add(deviceListener)
        runBackgroundTask {
            device?.getNetworkConfig(true)
        }
    }

}

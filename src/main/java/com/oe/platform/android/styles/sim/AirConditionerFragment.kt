/*
 * Acts as an on-screen infrared remote for an air conditioner whose whole state lives in the
 * seven-byte `order` array. Every control edits that array, stamps a button code into byte 5 and
 * sends the full array through `dbc.sendIrCode`. `onContentViewCreated` must run first: it
 * resolves the device and IR code index, loads saved arguments or defaults into `order`, and
 * paints the views from it. When the view is destroyed, `order` is written back to the device
 * properties through a modify transaction. All view lookups go through a per-id cache that
 * `onDestroyView` empties.
 */
package com.oe.platform.android.styles.sim

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.drawable.DrawableCompat

import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.entity.Target
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.ThemeColors
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.w.BooleanCallback
import com.oe.platform.android.w.StringCallback
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.SignalView
import com.peldebex.widget.wave.WaveAnimator
import com.peldebex.widget.wave.WaveView
import com.ws.up.frame.TransactionQueue
import com.ws.up.frame.device.BaseDevice
import com.ws.up.frame.network.NetTrans
import com.ws.up.frame.network.NetworkConfig
import com.ws.utils.logging.Logger

open class AirConditionerFragment : TitleBarFragment(), View.OnClickListener {
    /**
     * Created only in onContentViewCreated; onPaused and onResumed dereference it with !!, so they
     * rely on the content view having been created first.
     */
    private var waveAnimator: WaveAnimator? = null
    var dbc: BaseDevice? = null
    private var deviceConfig: NetworkConfig.DeviceBaseConfig? = null
    /**
     * Null means unresolved; sendOrder falls back to index 0 while it is null.
     */
    var irCodeIndex: Int? = null
    /**
     * Assigned in onContentViewCreated before any handler can run; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var order: ByteArray
//[0]温度; [1]风力1/2/3/4自动/弱/中/强; [2]风向1/2/3上/中/下; [3]自动风向0/1否/是; [4]开关0/1关/开; [5]按键; [6]模式1/2/3/4/5自动/制冷/除湿/送风/制热
    private var viewCache: HashMap<Int, View?>? = null
    private val TAG = AirConditionerFragment::class.java.simpleName

    @SuppressLint("SetTextI18n")
    private fun updateAirVolumeView() {
        val airVolume = findCachedViewById(ViewIds.airVolume) as SignalView
        // Byte minus Int yields an Int, so airflow 1 (auto) shows signal level 0 and airflow 4
        // shows level 3.
        airVolume.setSignal(order[1] - 1)
        val tvAirVolume = findCachedViewById(ViewIds.tvAirVolume) as TextView
        // Any value outside 1..3, including an odd value loaded from saved arguments, is labelled
        // as strong.
        val airVolumeRes = when (order[1]) {
            1.toByte() -> R.string.automatic
            2.toByte() -> R.string.weak
            3.toByte() -> R.string.common
            else -> R.string.strong
        }
        tvAirVolume.text = "${getString(R.string.air_volume)}:${getString(airVolumeRes)}"
    }

    private fun getWindDirectionText(): String {
        // The auto-swing flag in byte 3 overrides the fixed direction in byte 2; a direction other
        // than 1 or 2 is shown as down.
        val swingRes = if (order[3].toInt() == 1) R.string.automatic else when (order[2]) {
            1.toByte() -> R.string.up
            2.toByte() -> R.string.center
            else -> R.string.down
        }
        return getString(swingRes)
    }

    private fun showAirVolumeDialog() {
        // Reuses the sweep dialog layout and relabels its up, center and down rows as weak, common
        // and strong, so the rows map to airflow values 2, 3 and 4, and auto maps to 1.
        UiUtils.showBottomDialog(activity, R.layout.dialog_sweep, object : UiUtils.DialogReadyListener {
            override fun onDialogReady(dialog: Dialog, window: Window) {
                val tvAuto: TextView = window.decorView.findViewById(ViewIds.tvAuto)
                val tvUp: TextView = window.decorView.findViewById(ViewIds.tvUp)
                val tvCenter: TextView = window.decorView.findViewById(ViewIds.tvCenter)
                val tvDown: TextView = window.decorView.findViewById(ViewIds.tvDown)
                val tvCancel: TextView = window.decorView.findViewById(ViewIds.tvCancel)
                tvUp.text = getString(R.string.weak)
                tvCenter.text = getString(R.string.common)
                tvDown.text = getString(R.string.strong)
                val listener = object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        dialog.dismiss()
                        // Every tap dismisses the dialog first; cancel then returns without
                        // changing `order` or sending anything.
                        if (v == tvCancel) return
                        order[1] = when (v) {
                            tvAuto -> 1
                            tvUp -> 2
                            tvCenter -> 3
                            else -> 4
                        }
                        updateAirVolumeView()
                        sendOrder(3)
                    }
                }
                tvAuto.setOnClickListener(listener)
                tvUp.setOnClickListener(listener)
                tvCenter.setOnClickListener(listener)
                tvDown.setOnClickListener(listener)
                tvCancel.setOnClickListener(listener)
            }
        })
    }

    private fun showWindDirectionDialog() {
        UiUtils.showBottomDialog(activity, R.layout.dialog_sweep, object : UiUtils.DialogReadyListener {
            override fun onDialogReady(dialog: Dialog, window: Window) {
                val tvAuto: TextView = window.decorView.findViewById(ViewIds.tvAuto)
                val tvUp: TextView = window.decorView.findViewById(ViewIds.tvUp)
                val tvCenter: TextView = window.decorView.findViewById(ViewIds.tvCenter)
                val tvDown: TextView = window.decorView.findViewById(ViewIds.tvDown)
                val tvCancel: TextView = window.decorView.findViewById(ViewIds.tvCancel)
                val listener = object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        dialog.dismiss()
                        if (v == tvCancel) return
                        // Auto only sets the swing flag and sends button 5, leaving the stored
                        // direction in byte 2 as it was. A fixed direction clears the flag, stores
                        // 1..3 and sends button 4.
                        if (v == tvAuto) {
                            order[3] = 1
                            sendOrder(5)
                        } else {
                            order[3] = 0
                            order[2] = when (v) {
                                tvUp -> 1
                                tvCenter -> 2
                                else -> 3
                            }
                            sendOrder(4)
                        }
                        // The label is rebuilt from both bytes after sending, so it matches
                        // whichever branch ran.
                        val windDirection = findCachedViewById(ViewIds.tvWindDirection) as TextView
                        windDirection.text = "${getString(R.string.wind_direction)}:${getWindDirectionText()}"
                    }
                }
                tvAuto.setOnClickListener(listener)
                tvUp.setOnClickListener(listener)
                tvCenter.setOnClickListener(listener)
                tvDown.setOnClickListener(listener)
                tvCancel.setOnClickListener(listener)
            }
        })
    }

    private fun updateTempView() {
        val tvTempValue = findCachedViewById(ViewIds.tvTempValue) as TextView
        // The signed byte prints as a decimal number, so the value 25 shows as "25℃".
        tvTempValue.text = "${order[0]}℃"
    }

    /**
     * The button code is written into `order` even when dbc is null and nothing is sent, so byte 5
     * always holds the last button pressed.
     */
    private fun sendOrder(buttonId: Byte) {
        order[5] = buttonId
        dbc?.sendIrCode(irCodeIndex ?: 0, order)
    }

    private fun selectMode(mode: Byte, sendOrder: Boolean) {
        // Array positions follow mode values 1..5 (auto, cool, dry, air, heat), so position i
        // stands for mode i + 1.
        val modes = arrayOf(
            findCachedViewById(ViewIds.llAuto) as LinearLayout,
            findCachedViewById(ViewIds.llCool) as LinearLayout,
            findCachedViewById(ViewIds.llDry) as LinearLayout,
            findCachedViewById(ViewIds.llAir) as LinearLayout,
            findCachedViewById(ViewIds.llHeat) as LinearLayout)
        val themeColor = ThemeColors.getThemeMode()
        val quoteColor = Color.parseColor("#949494")
        modes.forEachIndexed { i, ll ->
            val iv = ll.getChildAt(0) as ImageView
            val tv = ll.getChildAt(1) as TextView
            // For mode 2, only position 1 (cool) gets the theme color. A mode outside 1..5 leaves
            // every entry gray.
            val color = if (i + 1 == mode.toInt()) themeColor else quoteColor
            tv.setTextColor(color)
            // Wraps the current drawable so it can be tinted, then sets it back on the image view.
            val drawable = DrawableCompat.wrap(iv.drawable)
            DrawableCompat.setTint(drawable, color)
            iv.setImageDrawable(drawable)
        }
        // The mode is stored even when nothing is sent, so the initial paint records the loaded
        // mode without transmitting it.
        order[6] = mode
        if (sendOrder) {
            sendOrder(2)
        }
    }

    override fun createTitleBar(): ViewGroup {
        (findCachedViewById(ViewIds.llTitle) as LinearLayout).tag = true
        return findCachedViewById(ViewIds.llTitle) as LinearLayout
    }

    override fun showsBluetoothTip() = false

    // 缓存已查找过的视图；视图尚未创建时返回 null
    fun findCachedViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            // Returns null without caching when the fragment has no view yet, so a call made after
            // creation still finds the view.
            val root = getView() ?: return null
            view = root.findViewById<View>(id)
            viewCache!![id] = view
        }
        return view
    }

    fun clearFindViewByIdCache() {
        // Only the entries are dropped; the map is kept and refilled from the next view hierarchy.
        viewCache?.clear()
    }

    /**
     * Inflated with attachToRoot false, so attaching the layout to the container is left to the
     * caller.
     */
    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.frag_sim_ac_control, container, false) as LinearLayout

    override fun onContentViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)

        waveAnimator = WaveAnimator(findCachedViewById(ViewIds.wave) as WaveView)
        (findCachedViewById(ViewIds.wave) as WaveView).setShapeType(WaveView.ShapeType.SQUARE)
        (findCachedViewById(ViewIds.wave) as WaveView).setWaveColor(Color.parseColor("#2A6B9F"), Color.parseColor("#802A6B9F"))

        (findCachedViewById(ViewIds.ivBack) as ImageView).setOnClickListener(this)
        (findCachedViewById(ViewIds.tvTitle) as TextView).text = arguments?.getString("name")
        val shortId = arguments?.getInt("shortId")
        // A missing shortId argument falls back to device 0.
        dbc = network?.getDevice(shortId ?: 0)
        deviceConfig = dbc?.currentConfig()
        // Int.MIN_VALUE is the default for an absent property; it is turned into null so the
        // remote-config fallback below runs.
        irCodeIndex = deviceConfig?.getProp("irCodeIndex", Int.MIN_VALUE)
        if (irCodeIndex != null && irCodeIndex == Int.MIN_VALUE) {
            irCodeIndex = null
        }
        if (irCodeIndex == null) {
            // Seeded with index 1. If loadRmConfig returns null or the device is missing, the seed
            // is kept, so the index ends up as 1 when nothing is stored.
            var remoteConfig = NetworkConfig.CommProperty.RemoteConfig()
            remoteConfig.index = 1
            remoteConfig = dbc?.currentConfig()?.prop?.loadRmConfig(remoteConfig) ?: remoteConfig
            irCodeIndex = remoteConfig.index
            Logger.debug(TAG, "RemoteConfig of ${dbc?.currentConfig()?.deviceName}: $remoteConfig")
        }
        (findCachedViewById(ViewIds.ivMore) as ImageView).setOnClickListener(this)
        (findCachedViewById(ViewIds.ivMinus) as ImageView).setOnClickListener(this)
        (findCachedViewById(ViewIds.ivPlus) as ImageView).setOnClickListener(this)
        (findCachedViewById(ViewIds.llSweep) as LinearLayout).setOnClickListener(this)
        (findCachedViewById(ViewIds.llAuto) as LinearLayout).setOnClickListener(this)
        (findCachedViewById(ViewIds.llCool) as LinearLayout).setOnClickListener(this)
        (findCachedViewById(ViewIds.llHeat) as LinearLayout).setOnClickListener(this)
        (findCachedViewById(ViewIds.llDry) as LinearLayout).setOnClickListener(this)
        (findCachedViewById(ViewIds.llAir) as LinearLayout).setOnClickListener(this)
        (findCachedViewById(ViewIds.llAirVolume) as LinearLayout).setOnClickListener(this)
        (findCachedViewById(ViewIds.tvOn) as TextView).setOnClickListener(this)
        (findCachedViewById(ViewIds.tvOff) as TextView).setOnClickListener(this)
        (findCachedViewById(ViewIds.tvTip) as TextView).setOnClickListener(this)
        // Default state, read through this screen's own label mappings: 25 degrees, airflow 2
        // (weak), direction 2 (center), auto swing off, power on, no button, mode 2 (cool).
        order = byteArrayOf(25, 2, 2, 0, 1, (-1).toByte(), 2)
        val acArgs = dbc?.currentConfig()?.prop?.getAcArgs(null)
        // Saved arguments are used only when they have exactly seven bytes, because handlers index
        // `order` up to byte 6.
        if (acArgs != null && acArgs.size == 7) {
            order = acArgs
        }
        val airVolumeView = findCachedViewById(ViewIds.airVolume) as SignalView
        airVolumeView.setSignalColor(ThemeColors.getThemeMode())
        val windDirection = findCachedViewById(ViewIds.tvWindDirection) as TextView
        windDirection.text = "${getString(R.string.wind_direction)}:${getWindDirectionText()}"
        updateTempView()
        updateAirVolumeView()
        // Passes false so that opening the screen paints the mode without sending a command.
        selectMode(order[6], false)
        Logger.debug(TAG, "dbc: $dbc?.DeviceConfig() ,parentId: ${dbc?.currentConfig()?.parentId}, index: $irCodeIndex")
    }

    override fun onPaused() {
        super.onPaused()
        waveAnimator!!.stop()
    }

    override fun onResumed() {
        super.onResumed()
        waveAnimator!!.start()
        val color = Color.parseColor("#333E4A")
        getStatusBarView()?.setBackgroundColor(color)
        // The title bar gets the same color as the status bar.
        findCachedViewById(ViewIds.llTitle)!!.setBackgroundColor(color)
    }

    override fun onClick(v: View?) {
        if (v == findCachedViewById(ViewIds.ivBack)) {
            popBackStackSafely()
        } else if (v == findCachedViewById(ViewIds.ivMore)) {
            deviceConfig?.apply {
                // The int callback ignores its value. The rename callback updates the title
                // through postIfAlive, and the exit callback leaves the screen when asked. Nothing
                // happens when deviceConfig is null.
                SdkUtil.showMoreDialog(this@AirConditionerFragment, Target(this), false, EmptyIntCallback, object : StringCallback { override fun onText(name: String?) {
                    if (name == null) return
                    postIfAlive {
                        val tvTitle = findCachedViewById(ViewIds.tvTitle) as TextView?
                        tvTitle?.text = name
                    }
                } }, object : BooleanCallback { override fun onChanged(shouldExit: Boolean) {
                    if (shouldExit) {
                        popBackStackSafely()
                    }
                } }, null)
            }
        } else if (v == findCachedViewById(ViewIds.llSweep)) {
            showWindDirectionDialog()
        } else if (v == findCachedViewById(ViewIds.llAuto)) {
            selectMode(1, true)
        } else if (v == findCachedViewById(ViewIds.llCool)) {
            selectMode(2, true)
        } else if (v == findCachedViewById(ViewIds.llHeat)) {
            selectMode(5, true)
        } else if (v == findCachedViewById(ViewIds.llDry)) {
            selectMode(3, true)
        } else if (v == findCachedViewById(ViewIds.llAir)) {
            selectMode(4, true)
        } else if (v == findCachedViewById(ViewIds.llAirVolume)) {
            showAirVolumeDialog()
        } else if (v == findCachedViewById(ViewIds.ivMinus) || v == findCachedViewById(ViewIds.ivPlus)) {
            UiUtils.zoomView(v)
            // Byte arithmetic is done as Int and converted back to a byte.
            order[0] = (if (v == findCachedViewById(ViewIds.ivMinus)) {
                order[0] - 1.toByte()
            } else {
                order[0] + 1.toByte()
            }).toByte()
            // Clamps the value to 19..30 after the step. For example, plus at 30 gives 31, which
            // is set back to 30 with a toast, and button 6 is still sent.
            if (order[0] > 30) {
                order[0] = 30
                UiUtils.showShortToast(getString(R.string.max_30c))
            } else if (order[0] < 19) {
                order[0] = 19
                UiUtils.showShortToast(getString(R.string.minimal_19c))
            }
            updateTempView()
            // Minus sends button 7 and plus sends button 6.
            sendOrder((if (v == findCachedViewById(ViewIds.ivMinus)) 7 else 6).toByte())
        } else if (v == findCachedViewById(ViewIds.tvOn) || v == findCachedViewById(ViewIds.tvOff)) {
            UiUtils.zoomView(v)
            // Power byte becomes 1 for on and 0 for off; both send button 1.
            order[4] = (if (v == findCachedViewById(ViewIds.tvOn)) 1 else 0).toByte()
            sendOrder(1)
        } else if (v == findCachedViewById(ViewIds.tvTip)) {
            activity?.apply {
                val builder = AlertDialog.Builder(this)
                builder.setView(R.layout.dialog_ac_response_tip)
                val dialog = builder.create()
                // The OK button is wired in the show listener because the dialog's views exist
                // only once it is shown.
                dialog.setOnShowListener(OkDismissListener(dialog))
                dialog.show()
            }
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
        clearFindViewByIdCache()
    }

    override fun onViewDestroyedHook() {
        super.onViewDestroyedHook()
        // Without a device config there is nothing to address, so the state is not saved.
        if (deviceConfig == null) return
        // Starts from an empty property object holding only the AC arguments, so the modify
        // transaction carries just those.
        val prop = NetworkConfig.CommProperty("{}")
        prop.setAcArgs(order)
        val trans: NetTrans = NetTrans.TransDeviceModify(deviceConfig!!.devId, prop.getJsonMap())
        // Failures are only logged; there is no retry or user message.
        trans.setListener(object : TransactionQueue.ErrorListener<NetTrans?> { override fun onError(trans: NetTrans?, errCode: Int, errReason: String?) {
            Logger.info(TAG, "Save air conditioning status, code: $errCode, reason: $errReason")
        } })
        // The save request goes out only when the network reports itself as self-managed;
        // otherwise the state is dropped.
        if (network?.isSelfManager == true) {
            SdkUtil.sendRequest(trans)
        }
    }
}

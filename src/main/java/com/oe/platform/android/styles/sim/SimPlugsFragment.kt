/*
 * Shows a control panel for a multi-slot switch device or a group: up to four slot buttons, all-on
 * and all-off buttons, and, for a single device, a row per slot showing the linked sub-device.
 * onViewCreated reads the shortId, isGroup and devType arguments, resolves the network and device
 * config, and wires the buttons. It then builds a StateListener that repaints button selection
 * from the device's live state, and deviceListener re-runs that listener whenever the matching
 * device changes. Commands go out through sendMultiOnOff and sendSlotOnOff, each followed by a
 * config read through scheduleRefresh. For single devices, LoadDevicesTask and SlotViewsUpdater
 * fill devicesBySlot and slotConfigs, which the rename dialog classes read and update.
 */
package com.oe.platform.android.styles.sim

import android.app.ProgressDialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.peldebex.widget.dialog.MessageDialog
import com.ws.up.frame.CoreData
import com.ws.up.frame.actions.BitCommandContext
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetworkConfig
import com.ws.up.frame.network.NetworkEventDispatcher
import com.ws.utils.Schedulers
import com.ws.utils.logging.Logger

/**
 * 联动4键的样式
 */
class SimPlugsFragment : BaseFragment() {
    /**
     * Repaints the panel from the device's current state; onViewCreated installs the only
     * implementation and calls it once before registering deviceListener.
     */
    interface StateListener {
        fun onStateChanged(on: Boolean)
    }

    /**
     * Short id of the controlled device or group, taken from the shortId argument; every command,
     * state lookup and config read uses it.
     */
    private var deviceShortId = 0
    /**
     * When true, no device config is loaded, the dashed lines and relation rows are hidden, and
     * slot buttons are toggled locally after each press.
     */
    private var isGroup = false
    /**
     * Fallback type from the devType argument, used when device is null, which is always the case
     * for groups here.
     */
    private var devType = 0
    private val tag = SimPlugsFragment::class.java.simpleName
    /**
     * ConfirmClickListener creates this once and reuses it, and ApplyResultTask or
     * ModifyResultTask dismisses it when a transaction reports back.
     */
    internal var progressDialog: ProgressDialog? = null
    /**
     * Kept here so ApplyResultTask shows every later result in the same MessageDialog instead of
     * building a new one.
     */
    internal var resultDialog: MessageDialog? = null
    private var stateListener: StateListener? = null
    /**
     * Drawables indexed by a slot config's icon value; SlotViewsUpdater replaces any out-of-range
     * value with index 0.
     */
    internal val iconResIds = intArrayOf(
            R.drawable.air_conditioning, R.drawable.coffee_machine,
            R.drawable.electric_kettle, R.drawable.exhaust_fan, R.drawable.fan, R.drawable.heater,
            R.drawable.humidifier, R.drawable.icon_light, R.drawable.oven, R.drawable.rice_cooker, R.drawable.tv,
            R.drawable.water_heater, R.drawable.projector, R.drawable.speaker, R.drawable.drinking_fountains
    )
    /**
     * Config of the controlled device, looked up only when not a group; it stays null for groups
     * or when the short id is not found.
     */
    internal var device: NetworkConfig.DeviceBaseConfig? = null
    //各从设备对应的面板槽
    internal val devicesBySlot: MutableMap<Int, NetworkConfig.DeviceBaseConfig> = HashMap()
    //槽自身的属性
    internal val slotConfigs: MutableMap<Int, NetworkConfig.CommProperty.SlotConfig> = HashMap()

    /**
     * Gives the helper classes in this package access to the base class network.
     */
    internal val globalNetwork: GlobalNetwork?
        get() = network


    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_plugs, container, false) as LinearLayout
    }

    override fun isFullScreen(): Boolean {
        return true
    }

    override fun needsBottomSpace(): Boolean {
        return false
    }

    /**
     * Removes the listener added at the end of onViewCreated, so device events stop reaching a
     * fragment whose view is gone.
     */
    override fun onViewDestroyedHook() {
        CoreData.getInstance().networkListeners.remove(deviceListener)
        super.onViewDestroyedHook()
    }

    /**
     * Every resume schedules a forced config read 200 units later on the serial pool.
     */
    override fun onResumed() {
        super.onResumed()
        //触发设备刷新
        scheduleRefresh(200)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The steps run in a fixed order: arguments and network before the device lookup, views and
     * stateListener before the first onStateChanged call, and the network listener last, so no
     * event arrives before stateListener is set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //1.读取参数
        val bundle = arguments
        if (bundle != null) {
            // Missing keys read as 0 or false, so an empty bundle targets short id 0 as a single
            // device of type 0.
            deviceShortId = bundle.getInt("shortId")
            isGroup = bundle.getBoolean("isGroup")
            devType = bundle.getInt("devType")
        }
        //2.读取network
        if (network == null) {
            // Stores currentNetwork on the fragment, so later reads of network, including
            // globalNetwork, see the same instance.
            network = currentNetwork
        }
        val net = network
        // Without a network nothing is wired up; the toast shows the error_code string with 1004
        // appended.
        if (net == null) {
            UiUtils.showShortToast(UiUtils.getStringRes(R.string.error_code) + 1004)
            return
        }
        //3.初始化设备
        if (!isGroup) {
            device = net.getConfigByShortId(deviceShortId)
        }
        //4.初始化界面
        val relay1 = view.findViewById<ImageView>(ViewIds.slot_1)
        val relay2 = view.findViewById<ImageView>(ViewIds.slot_2)
        val relay3 = view.findViewById<ImageView>(ViewIds.slot_3)
        val relay4 = view.findViewById<ImageView>(ViewIds.slot_4)
        // In each of these four arrays, index i belongs to slot i.
        val slotViews = arrayOf(relay1, relay2, relay3, relay4)
        val line1 = view.findViewById<LinearLayout>(ViewIds.line1)
        val line2 = view.findViewById<LinearLayout>(ViewIds.line2)
        val line3 = view.findViewById<LinearLayout>(ViewIds.line3)
        val line4 = view.findViewById<LinearLayout>(ViewIds.line4)
        val slotLayouts = arrayOf(line1, line2, line3, line4)
        val dash1 = view.findViewById<ImageView>(ViewIds.dash1)
        val dash2 = view.findViewById<ImageView>(ViewIds.dash2)
        val dash3 = view.findViewById<ImageView>(ViewIds.dash3)
        val dash4 = view.findViewById<ImageView>(ViewIds.dash4)
        val dashViews = arrayOf(dash1, dash2, dash3, dash4)
        val re1 = view.findViewById<LinearLayout>(ViewIds.relate1)
        val re2 = view.findViewById<LinearLayout>(ViewIds.relate2)
        val re3 = view.findViewById<LinearLayout>(ViewIds.relate3)
        val re4 = view.findViewById<LinearLayout>(ViewIds.relate4)
        val relationLayouts = arrayOf(re1, re2, re3, re4)
        //虚线分组关联绑定硬件
        for (dash in dashViews) {
            dash.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        //类型
        val resolvedType = device?.resolvedType ?: devType
        // For relay types, all four slot images become relay_switch, including slots that are
        // hidden further down.
        val isSwitch = NetworkConfig.DeviceTypes.SwitchTypes.isRelay(resolvedType)
        //设置所有按钮
        if (isSwitch) {
            for (slot in slotViews) {
                slot.setImageResource(R.drawable.relay_switch)
            }
        }
        val ivOn = view.findViewById<ImageView>(ViewIds.ivOn)
        ivOn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The all-on and all-off buttons both send mask 0xFF and differ only in sets, 0xFF
                // here and 0x0 for off.
                sendMultiOnOff(0xFF, 0xFF)
                // Button selection is set immediately; the next onStateChanged repaints it from
                // the device.
                val ivOff = requireView().findViewById<ImageView>(ViewIds.ivOff)
                ivOff.isSelected = false
                val ivOn1 = requireView().findViewById<ImageView>(ViewIds.ivOn)
                ivOn1.isSelected = true
                scaleOnPress(view)
                //组的按钮
                if (isGroup) {
                    for (slot in slotViews) {
                        slot.isSelected = true
                    }
                }
            }
        })
        val ivOff = view.findViewById<ImageView>(ViewIds.ivOff)
        ivOff.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                sendMultiOnOff(0xFF, 0x0)
                val ivOff1 = requireView().findViewById<ImageView>(ViewIds.ivOff)
                ivOff1.isSelected = true
                val ivOn1 = requireView().findViewById<ImageView>(ViewIds.ivOn)
                ivOn1.isSelected = false
                scaleOnPress(view)
                //组的按钮
                if (isGroup) {
                    for (slot in slotViews) {
                        slot.isSelected = false
                    }
                }
            }
        })
        //按键个数（只有单键设备不显示全部键开关按钮）
        val type = device?.resolvedType ?: devType
        // The slot count decides how many of the four buttons are live; for example, with 2, slots
        // 0 and 1 get click handlers and rows 2 and 3 are hidden.
        val slotCount = NetworkConfig.DeviceTypes.SwitchTypes.indexOf(type)
        //逐个设置开关
        for (i in slotViews.indices) {
            //空置不显示的开关窗口
            val view = slotViews[i]
            if (i < slotCount) {
                view.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        scaleOnPress(view)
                        // The button's current selection is read as the slot's state and the
                        // opposite is sent: a plain switch command for a single-slot device, or a
                        // per-slot BitCommandContext with index i otherwise.
                        val on = view.isSelected
                        if (slotCount == 1) {
                            SdkUtil.setSwitch(deviceShortId, !on)
                        } else {
                            sendSlotOnOff(!on, i)
                        }
                        // Only groups flip the button here; device slots wait for the state
                        // repaint.
                        if (isGroup) {
                            view.isSelected = !view.isSelected
                        }
                    }
                })
            } else {
                val ll = slotLayouts[i]
                ll.visibility = View.GONE
            }
        }
        //按钮组是否显示
        val llAll = view.findViewById<LinearLayout>(ViewIds.llAll)
        // With a single slot, the all-on and all-off row is hidden and the remaining content is
        // centred.
        llAll.visibility = if (slotCount == 1) View.GONE else View.VISIBLE
        val root = view.findViewById<RelativeLayout>(ViewIds.root)
        root.gravity = if (slotCount == 1) Gravity.CENTER else Gravity.CENTER_HORIZONTAL
        //设置监听
        stateListener = object : StateListener {
            // Reads getDeviceTime() as a bit mask of slot states and isLinked as the overall on
            // flag. If the device is missing, mask stays -1 and allOn stays true, and a -1 mask
            // leaves every slot button untouched. A slot count of 0 or less returns before
            // anything is painted.
            override fun onStateChanged(on: Boolean) {
                Logger.debug(tag, (device?.deviceName + " slotCount: " + slotCount))
                if (slotCount <= 0) {
                    return
                }
                var mask: Long = -1
                var allOn = true
                val baseDevice = network?.getDevice(deviceShortId)
                if (baseDevice != null) {
                    mask = baseDevice.getDeviceTime()
                    allOn = baseDevice.isLinked
                }
                val ivOff2 = requireView().findViewById<ImageView>(ViewIds.ivOff)
                ivOff2.isSelected = !allOn
                val ivOn2 = requireView().findViewById<ImageView>(ViewIds.ivOn)
                ivOn2.isSelected = allOn
                Logger.debug(tag, device?.deviceName + " on? " + allOn)
                Logger.debug(tag, device?.deviceName + " multi onoff: " + mask)
                //设置所有窗口
                for (i in slotViews.indices) {
                    val view = slotViews[i]
                    if (i < slotCount && mask != -1L) {
                        if (slotCount == 1) {
                            view.isSelected = allOn
                        } else {
                            // Bit i of the mask is slot i, and a slot shows as on only when allOn is
                            // also true; for example, mask 0b0101 with allOn true selects slots 0
                            // and 2, and with on1 false it selects none.
                            val selected = mask shr i and 0x1L != 0L && allOn
                            view.isSelected = selected
                        }
                    }
                }
            }
        }
        //界面数据
        if (isGroup) {
            for (line in dashViews) {
                //隐藏虚线
                line.visibility = View.GONE
            }
            for (relationLayout in relationLayouts) {
                //隐藏关联按钮
                relationLayout.visibility = View.GONE
            }
        } else {
            //加载每一个位置上的设备
            loadDevices()
        }

        //同步联动状态
        stateListener!!.onStateChanged(true)
        //绑定监听
        CoreData.getInstance().networkListeners.add(deviceListener)
    }

    /**
     * Opens the rename-and-icon dialog for the given slot index, passing that slot's sub-device
     * (null when none is linked) and its slot config. It returns without a dialog when admin
     * permission is refused or the fragment has no activity. The four icon and name views are
     * collected so the dialog classes can update the row for this slot directly.
     */
    internal fun showRenameDialog(index: Int, device: NetworkConfig.DeviceBaseConfig?, config: NetworkConfig.CommProperty.SlotConfig?) {
        val view = requireView()
        val relate1 = view.findViewById<ImageView>(ViewIds.ivIcon1)
        val relate2 = view.findViewById<ImageView>(ViewIds.ivIcon2)
        val relate3 = view.findViewById<ImageView>(ViewIds.ivIcon3)
        val relate4 = view.findViewById<ImageView>(ViewIds.ivIcon4)
        val relationIcons = arrayOf(relate1, relate2, relate3, relate4)
        val name1 = view.findViewById<TextView>(ViewIds.tvName1)
        val name2 = view.findViewById<TextView>(ViewIds.tvName2)
        val name3 = view.findViewById<TextView>(ViewIds.tvName3)
        val name4 = view.findViewById<TextView>(ViewIds.tvName4)
        val relationNames = arrayOf(name1, name2, name3, name4)
        //是否有权限修改
        if (!SdkUtil.checkAdminPermission(true)) {
            return
        }
        val activity = activity ?: return
        //弹出编辑窗口
        val builder = AlertDialog.Builder(activity)
        builder.setView(R.layout.dialog_rename_and_select_icon)
        val dialog = builder.create()
        dialog.setOnShowListener(SlotRenameDialogListener(this, device, dialog, activity, index, relationIcons, relationNames, config))
        dialog.show()
    }

    /**
     * Ignores events for other short ids and events whose device is no longer in the network;
     * otherwise it posts a repaint through postIfAlive.
     */
    private val deviceListener: NetworkEventDispatcher.NoOpNetworkListener = object : NetworkEventDispatcher.NoOpNetworkListener() {
        override fun onDeviceStatusChanged(net: GlobalNetwork, c: NetworkConfig.DeviceBaseConfig?, i: Int) {
            if (c == null || deviceShortId != c.shortId) {
                return
            }
            Logger.debug(tag, "Device " + c.deviceName + " changed!")
            val device = network?.getDevice(deviceShortId)
            if (device == null) {
                return
            }
            postIfAlive(Runnable { stateListener?.onStateChanged(true) })
        }
    }

    //加载相连接的设备
    private fun loadDevices() {
        // Child lookup runs through runInBackground; LoadDevicesTask then posts the view update
        // back with postIfAlive.
        runBackgroundTask(LoadDevicesTask(this))
    }

    /**
     * After the given delay on the serial pool, it asks the device for its config with
     * getConfig(true, true); nothing happens when SdkUtil finds no device for the short id.
     */
    private fun scheduleRefresh(delay: Int) {
        Schedulers.getSerialPool().schedule(Runnable {
            //主动读一次
            val device = SdkUtil.getNetworkDevice(deviceShortId)
            device?.getConfig(true, true)
        }, delay.toLong())
    }

    //联动控制指令
    fun sendMultiOnOff(mask: Int, sets: Int) {
        // Logs both values in hex, sends them together as one BitCommandContext, and then
        // schedules an immediate config read so a state update can follow the command.
        Logger.debug(tag, "multiOnOff, mask: " + Integer.toHexString(mask) + ", sets: " + Integer.toHexString(sets))
        SdkUtil.sendAction(deviceShortId, BitCommandContext(mask, sets))
        //触发设备刷新
        scheduleRefresh(0)
    }

    /**
     * Switches one slot by index, using the same immediate config read afterwards as
     * sendMultiOnOff.
     */
    private fun sendSlotOnOff(onoff: Boolean, index: Int) {
        Logger.debug(tag, "multiOnOff, idx: $index, onOff: $onoff")
        SdkUtil.sendAction(deviceShortId, BitCommandContext(index, onoff))
        //触发设备刷新
        scheduleRefresh(0)
    }
}

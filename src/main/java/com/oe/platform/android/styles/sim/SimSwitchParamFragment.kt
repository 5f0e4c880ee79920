/*
 * Shows and edits one device's switch parameters: sensitivity of human sensing and of light
 * sensing, trigger action and trigger time. On view creation it looks up the device by the
 * "shortId" argument, sends a query with code 5, and copies the parsed reply into sensorConfig.
 * sensorConfig is the one shared copy: updateViews draws from it, and the switches, the trigger
 * dialog and the save path write into it. The selected state of tvConfigure acts as the edit-mode
 * flag. setupListeners must run before the first updateViews and setContentVisible, which all read
 * and change the same views.
 */
package com.oe.platform.android.styles.sim

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.TintImageView
import com.ws.up.base.protocol.BaseProt
import com.ws.up.base.protocol.BufProcessor
import com.ws.up.frame.device.BaseDevice
import com.ws.up.frame.dispatch.ActionSender
import com.ws.up.frame.dispatch.MessageProcessor
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.session.DeviceGroup
import kotlin.math.abs

/**
 * 有灯的开关参数界面复用
 */
class SimSwitchParamFragment : TitleBarFragment() {
    /** 其它模式参数 */
    private var sensorConfig = BaseProt.ModeProt.SwitchParamProt()

    /* 人体感应参数配置 */
    private var sensingBackup: Byte = 0
    /**
     * These keep the last sensitivity levels, so turning a switch off and on again restores the
     * earlier level and not zero. updateViews reloads them from sensorConfig each time it runs.
     */
    private var lightSensingBackup: Byte = 0

    override fun createTitleBar(): LinearLayout {
        return requireView().findViewById(ViewIds.llTitle)
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_switch_param, container, false) as LinearLayout
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The !! throws if the fragment has no arguments. A missing "shortId" key reads as 0.
        val shortId = arguments!!.getInt("shortId")
        // With no network available it returns here, so no query is sent and no listener is set,
        // and the screen stays inert.
        val net: GlobalNetwork = network
            ?: currentNetwork
            ?: return
        // The note below says a device that is offline is not queried. In that case getDeviceView
        // gives null and everything in this block is skipped, including listener setup.
        runBackgroundTask(Runnable {
            // 查询系统参数
            net.getDeviceView(shortId)?.let { view ->// 设备不在线，不查询数据
                if (view is BaseDevice) {
                    // sensorConfig is sent with code 5 as the query. The save path sends with the
                    // same code.
                    view.sendFrame(
                        5, sensorConfig, false, true,
                        object : BaseDevice.ReplyCallback {
                            override fun onReply(
                                scp: BaseProt.SessionProt?,
                                procCode: BaseProt.ProcessCodeProt?,
                                data: BufProcessor?,
                                status: Int
                            ) {
                                // A nonzero status or a missing payload drops the reply, and the
                                // screen keeps showing its current values.
                                if (status != 0 || data == null) {
                                    return
                                }
                                // The reply is parsed into a fresh object, so sensorConfig only
                                // changes on the posted UI step below.
                                val config = BaseProt.ModeProt.SwitchParamProt()
                                config.readFields(data)
                                postIfAlive {
                                    val tvConfigure = requireView().findViewById<TextView>(ViewIds.tvConfigure)
                                    // The reply is applied only while not in edit mode, so values
                                    // the user is typing are not overwritten by a late reply.
                                    if (tvConfigure == null || !tvConfigure.isSelected) {
                                        sensorConfig = config
                                        updateViews()
                                    }
                                }
                            }
                        })
                }
                // The title shows a group's name or a single device's model.
                postIfAlive {
                    when (view) {
                        is DeviceGroup -> {
                            requireView().findViewById<TextView>(ViewIds.tvTitle)?.text = view.name
                        }
                        is BaseDevice -> {
                            requireView().findViewById<TextView>(ViewIds.tvTitle)?.text = view.model
                        }
                        else -> {}
                    }
                    // 设置事件回调
                    setupListeners(view)
                    // 更新界面显示
                    updateViews()
                    // On first display tvConfigure is not selected, so the content starts
                    // read-only.
                    requireView().run {
                        val tvConfigure = findViewById<TextView>(ViewIds.tvConfigure)
                        setContentVisible(tvConfigure.isSelected)
                    }
                }
            }
        })
    }

    /**
     * 更新界面数据显示
     */
    private fun updateViews() {
        // 人体感应开关状态
        sensingBackup = sensorConfig.sensitivity
        lightSensingBackup = sensorConfig.lightSensitivity
        // A zero byte means the feature is off, and any other byte is its level.
        var isSensingEnabled = sensorConfig.sensitivity != 0.toByte()
        // 人体感应功能
        requireView().findViewById<Switch>(ViewIds.swSensing)?.isChecked = isSensingEnabled
        requireView().findViewById<TextView>(ViewIds.tvSensing)?.setText(
            if (isSensingEnabled) R.string.function_enable else R.string.function_disable
        )
        // The field is written only when the feature is on, so an off feature keeps its old text.
        // The byte is shown unsigned: byte -56 masked with 0xFF prints "200".
        if (isSensingEnabled) {
            requireView().findViewById<EditText>(ViewIds.etSensing)?.setText(
                abs(sensorConfig.sensitivity.toInt() and 0xFF).toString(10)
            )
        }
        // This puts the caret after the text.
        requireView().findViewById<EditText>(ViewIds.etSensing)?.let {
            it.setSelection(it.text.length)
        }
        // The human-sensing settings block is visible only while its switch is on.
        requireView().findViewById<LinearLayout>(ViewIds.llSetting)?.visibility =
            if (requireView().findViewById<Switch>(ViewIds.swSensing).isChecked) View.VISIBLE else View.GONE

        // 亮度感应
        isSensingEnabled = sensorConfig.lightSensitivity != 0.toByte()
        requireView().findViewById<Switch>(ViewIds.swLightSensing)?.isChecked = isSensingEnabled
        requireView().findViewById<TextView>(ViewIds.tvLightSensing)?.setText(
            if (isSensingEnabled) R.string.function_enable else R.string.function_disable
        )
        if (isSensingEnabled) {
            requireView().findViewById<EditText>(ViewIds.etLightSensing)?.setText(
                abs(sensorConfig.lightSensitivity.toInt() and 0xFF).toString(10)
            )
        }
        requireView().findViewById<EditText>(ViewIds.etLightSensing)?.let {
            it.setSelection(it.text.length)
        }
        // The row follows only the switch. Its children need the switch on and edit mode as well.
        requireView().findViewById<LinearLayout>(ViewIds.llLightSensing)?.isEnabled =
            requireView().findViewById<Switch>(ViewIds.swLightSensing).isChecked
        val llLightSensing = requireView().findViewById<LinearLayout>(ViewIds.llLightSensing)
        for (i in 0 until llLightSensing.childCount) run {
            requireView().findViewById<LinearLayout>(ViewIds.llLightSensing)?.getChildAt(i)?.isEnabled =
                requireView().findViewById<Switch>(ViewIds.swLightSensing).isChecked
                        && requireView().findViewById<TextView>(ViewIds.tvConfigure).isSelected
        }
        // 触发动作
        requireView().findViewById<TextView>(ViewIds.tvTriggerAction).setText(
            if (sensorConfig.triggerAction == 0.toByte()) R.string.off else R.string.on
        )
        // 触发时间
        if (sensorConfig.triggerTime != 0.toByte()) {
            requireView().findViewById<EditText>(ViewIds.etTriggerTime)?.setText(
                abs(sensorConfig.triggerTime.toInt() and 0xFF).toString(10)
            )
        }
        requireView().findViewById<EditText>(ViewIds.etTriggerTime)?.let {
            it.setSelection(it.text.length)
        }
    }

    /**
     * A choice changes sensorConfig.triggerAction and the label at once, but the device only gets
     * it when the user saves. Cancel only dismisses the dialog.
     */
    private fun showTriggerDialog() {
        UiUtils.showBottomDialog(
            activity,
            R.layout.dialog_select_sensor_switch_trigger_action,
            object : UiUtils.DialogReadyListener {
                override fun onDialogReady(dialog: Dialog, window: Window?) {
                    window?.findViewById<View>(R.id.tvOn)?.setOnClickListener(
                        object : View.OnClickListener {
                            override fun onClick(v: View) {
                                dialog.dismiss()
                                sensorConfig.triggerAction = 1
                                requireView().findViewById<TextView>(ViewIds.tvTriggerAction).setText(R.string.on)
                            }
                        })
                    window?.findViewById<View>(R.id.tvOff)?.setOnClickListener(
                        object : View.OnClickListener {
                            override fun onClick(v: View) {
                                dialog.dismiss()
                                sensorConfig.triggerAction = 0
                                requireView().findViewById<TextView>(ViewIds.tvTriggerAction).setText(R.string.off)
                            }
                        })
                    window?.findViewById<View>(R.id.tvCancel)?.setOnClickListener(
                        DismissDialogClickListener(dialog)
                    )
                }
            })
    }

    /**
     * 初始化Views
     */
    private fun setupListeners(frame: MessageProcessor) {
        // frame is the device or group found in onViewCreated, and the save handler sends to it.
        requireView().findViewById<TintImageView>(ViewIds.ivBack)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    popBackStackSafely()
                }
            })
        requireView().findViewById<Switch>(ViewIds.swSensing)?.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    // Turning the switch off stores the current level as the backup and writes 0.
                    // Turning it on writes the backup back. Example: with level 40, off gives
                    // backup 40 and sensitivity 0, and on gives 40 again.
                    sensorConfig.sensitivity =
                        if (isChecked) sensingBackup else {
                            sensingBackup = sensorConfig.sensitivity
                            0
                        }
                    requireView().findViewById<LinearLayout>(ViewIds.llSetting).visibility =
                        if (isChecked) View.VISIBLE else View.GONE
                    // 更新显示
                    requireView().findViewById<TextView>(ViewIds.tvSensing)
                        .setText(if (isChecked) R.string.function_enable else R.string.function_disable)
                }
            })
        requireView().findViewById<Switch>(ViewIds.swLightSensing)?.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    sensorConfig.lightSensitivity =
                        if (isChecked) lightSensingBackup else {
                            lightSensingBackup = sensorConfig.lightSensitivity
                            0
                        }
                    // 更新显示
                    requireView().findViewById<TextView>(ViewIds.tvLightSensing)
                        .setText(if (isChecked) R.string.function_enable else R.string.function_disable)
                    val llLightSensing = requireView().findViewById<LinearLayout>(ViewIds.llLightSensing)
                    llLightSensing.isEnabled = isChecked
                    // Here the light-sensing children follow the switch alone, without checking
                    // edit mode.
                    for (i in 0 until llLightSensing.childCount) run {
                        requireView().findViewById<LinearLayout>(ViewIds.llLightSensing).getChildAt(i).isEnabled = isChecked
                    }
                }
            })
        // Tapping a row opens the keyboard on that row's field.
        requireView().findViewById<LinearLayout>(ViewIds.llSensing)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    UiUtils.showKeyboard(requireView().findViewById(ViewIds.etSensing))
                }
            })
        requireView().findViewById<LinearLayout>(ViewIds.llLightSensing)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    UiUtils.showKeyboard(requireView().findViewById(ViewIds.etLightSensing))
                }
            })
        requireView().findViewById<LinearLayout>(ViewIds.llTriggerAction)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    showTriggerDialog()
                }
            })
        requireView().findViewById<TextView>(ViewIds.tvTriggerAction)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    showTriggerDialog()
                }
            })
        requireView().findViewById<LinearLayout>(ViewIds.llTriggerTime)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    UiUtils.showKeyboard(requireView().findViewById(ViewIds.etTriggerTime))
                }
            })

        // Each click toggles edit mode. Leaving edit mode first checks the fields and sends. If a
        // check fails, it returns before the toggle, so the screen stays in edit mode.
        requireView().findViewById<TextView>(ViewIds.tvConfigure)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val tvConfigure = requireView().findViewById<TextView>(ViewIds.tvConfigure)
                    if (tvConfigure.isSelected) {
                        // 保存
                        if (requireView().findViewById<Switch>(ViewIds.swSensing).isChecked) {
                            var valueStr = requireView().findViewById<EditText>(ViewIds.etSensing).text
                                .toString().replace(" ", "")
                            // Spaces are removed before the empty check, so a field holding only
                            // spaces counts as empty.
                            if (valueStr.isEmpty()) {
                                UiUtils.showShortToastRes(R.string.input_sensitivity)
                                return
                            }

                            var enteredValue = valueStr.toIntOrNull() ?: Int.MAX_VALUE
                            // Accepted values are 1 to 255. toByte stores 200 as byte -56, which
                            // updateViews shows as 200 again.
                            if (abs(enteredValue) > 255 || abs(enteredValue) == 0) {
                                UiUtils.showShortToastRes(R.string.input_valid_sensitivity)
                                return
                            }
                            sensorConfig.sensitivity = enteredValue.toByte()

                            if (requireView().findViewById<Switch>(ViewIds.swLightSensing).isChecked) {
                                valueStr =
                                    requireView().findViewById<EditText>(ViewIds.etLightSensing).text
                                        .toString().replace(" ", "")
                                if (valueStr.isEmpty()) {
                                    UiUtils.showShortToastRes(R.string.input_light_sensitivity)
                                    return
                                }

                                enteredValue = valueStr.toIntOrNull() ?: Int.MAX_VALUE
                                if (abs(enteredValue) > 255 || abs(enteredValue) == 0) {
                                    UiUtils.showShortToastRes(R.string.input_valid_light_sensitivity)
                                    return
                                }
                                sensorConfig.lightSensitivity = enteredValue.toByte()
                            } else {
                                // When the light-sensing switch is off, light sensitivity is sent
                                // as 0.
                                sensorConfig.lightSensitivity = 0 // 关闭灯亮度感应
                            }

                            valueStr = requireView().findViewById<EditText>(ViewIds.etTriggerTime)
                                .text.toString().replace(" ", "")

                            if (valueStr.isEmpty()) {
                                UiUtils.showShortToastRes(R.string.input_trigger_time)
                                return
                            }
                            enteredValue = valueStr.toIntOrNull() ?: Int.MAX_VALUE
                            // Unlike the two sensitivities, trigger time accepts 0.
                            if (abs(enteredValue) > 255) {
                                UiUtils.showShortToastRes(R.string.input_valid_light_trigger_time)
                                return
                            }
                            sensorConfig.triggerTime = enteredValue.toByte()
                        } else { // 关闭人体感应
                            // When human sensing is off, only sensitivity is zeroed. Light
                            // sensitivity and trigger time are sent as they stand.
                            sensorConfig.sensitivity = 0
                        }
                        // A group is sent to through the connection that ensureConnected provides,
                        // inside a background task. A single device is sent to directly. Both
                        // report by toast. Any other view type sends nothing, but edit mode still
                        // toggles.
                        if (frame is DeviceGroup) {
                            // 发送到设备
                            runBackgroundTask(object : Runnable {
                                override fun run() {
                                    (frame as DeviceGroup).ensureConnected(object : DeviceGroup.DeviceConsumer {
                                        override fun accept(connection: ActionSender) {
                                            connection.sendFrame(
                                                5, sensorConfig,
                                                ToastResultNotifier
                                            )
                                        }
                                    })
                                }
                            })
                        } else if (frame is BaseDevice) {
                            frame.sendFrame(
                                5, sensorConfig,
                                ToastResultNotifierAlt
                            )
                        }
                    }

                    // While in edit mode the button reads "save settings", and otherwise
                    // "configure parameters".
                    tvConfigure.isSelected = !tvConfigure.isSelected
                    tvConfigure.setText(if (tvConfigure.isSelected) R.string.save_settings else R.string.configure_parameters)
                    setContentVisible(tvConfigure.isSelected)
                }
            })
    }

    /**
     * isEnable is the edit-mode flag. In edit mode the switches are shown and the enabled/disabled
     * labels are hidden, and out of edit mode it is the other way round. The light-sensing row
     * also needs its switch on.
     */
    private fun setContentVisible(isEnable: Boolean) {
        requireView().findViewById<LinearLayout>(ViewIds.llLightSensing).let {
            it.isEnabled = requireView().findViewById<Switch>(ViewIds.swLightSensing).isChecked == true && isEnable
            for (i in 0 until it.childCount) run {
                it.getChildAt(i).isEnabled = requireView().findViewById<Switch>(ViewIds.swLightSensing).isChecked == true
                        && isEnable
            }
        }
        arrayOf<LinearLayout>(
            requireView().findViewById(ViewIds.llSensing),
            requireView().findViewById(ViewIds.llTriggerAction),
            requireView().findViewById(ViewIds.llTriggerTime)
        ).forEach { item ->
            item.isEnabled = isEnable
            for (i in 0 until item.childCount) run {
                item.getChildAt(i).isEnabled = isEnable
            }
        }
        requireView().findViewById<TextView>(ViewIds.tvSensing).visibility =
            if (isEnable) View.GONE else View.VISIBLE
        requireView().findViewById<TextView>(ViewIds.tvLightSensing).visibility =
            if (isEnable) View.GONE else View.VISIBLE
        requireView().findViewById<Switch>(ViewIds.swSensing).visibility =
            if (isEnable) View.VISIBLE else View.GONE
        requireView().findViewById<Switch>(ViewIds.swLightSensing).visibility =
            if (isEnable) View.VISIBLE else View.GONE
    }
}

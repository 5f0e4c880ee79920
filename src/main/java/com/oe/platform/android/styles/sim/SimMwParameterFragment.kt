/*
 * Shows and edits the microwave sensing parameters of a device or group, all held in one
 * MwParamProt object, params. When the view is created, the fragment looks up the device from the
 * "shortId" argument, sets the title, binds the listeners and renders params. For a single device
 * it then requests the stored parameters and renders them again, unless the user is already
 * editing. The configure button switches between a read-only mode, which shows enable/disable
 * text, and an edit mode, which shows switches and enabled inputs. Leaving edit mode validates the
 * inputs, writes them into params and sends frame 5 to the device or group.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.ws.up.frame.session.DeviceGroup
import com.ws.utils.logging.Logger
import kotlin.math.abs
import kotlin.math.ceil

/*
 * 微波参数设置页
 */
class SimMwParameterFragment: TitleBarFragment() {
	
	/**
	 * This is the one shared state. A device reply replaces it, the switch listeners and the save
	 * handler change it, and updateViews reads it. A zero sensing or lightSensing byte means that
	 * function is off.
	 */
	private var params: BaseProt.ModeProt.MwParamProt = BaseProt.ModeProt.MwParamProt()
	/** 关闭感应开关时保存的感应灵敏度, 再次打开时恢复 */
	private var savedSensing: Byte = 0
	/** 关闭光感开关时保存的光感, 再次打开时恢复 */
	private var savedLightSensing: Byte = 0
	
	override fun createTitleBar(): LinearLayout? = view?.findViewById<LinearLayout>(ViewIds.llTitle)
	
	override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
		return inflater.inflate(R.layout.frag_sim_mw_param, container, false) as LinearLayout
	}
	
	override fun onDestroyView() {
		super.onDestroyView()
	}
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Arguments are required. Bundle.getInt returns 0 when "shortId" is absent.
		val arg = arguments!!
		val shortId = arg.getInt("shortId")
		
		// Falls back to getCurrentNetwork when this fragment has no network. With neither, nothing
		// is loaded and no listeners are bound.
		val network = this.network ?: getCurrentNetwork()
		network?.also { net ->
			runBackgroundTask {
				net.getDeviceView(shortId)?.also { dev ->
					postIfAlive {
						// Groups are titled by name and single devices by model. bindListeners
						// runs before updateViews, so the isChecked changes that updateViews makes
						// pass through the listeners and keep params in step with the switches.
						if(dev is DeviceGroup) {
							// 如果是群组, 则显示群组名
							requireView().findViewById<TextView>(ViewIds.tvTitle)?.run {
								text = dev.name
							}
						} else if(dev is BaseDevice) {
							requireView().findViewById<TextView>(ViewIds.tvTitle)?.run {
								text = dev.model
							}
						}
						// 绑定监听
						bindListeners(dev)
						// 更新视图
						updateViews()
						// 根据配置状态设置控件
						setContentVisible(requireView().findViewById<TextView>(ViewIds.tvConfigure).isSelected)
					}
					
					// 获取设备参数配置
					if(dev is BaseDevice) {
						// Only a single BaseDevice is queried. A group keeps the default
						// MwParamProt it started with. The reply is parsed into a new object, not
						// into params.
						dev.sendFrame(5, params, false, true,
							object : BaseDevice.ReplyCallback {
								override fun onReply(
									s: BaseProt.SessionProt, procCode: BaseProt.ProcessCodeProt, buf: BufProcessor?, status: Int) {
									// A nonzero status or a missing buffer leaves params and the
									// view unchanged.
									if(status == 0 && buf != null) {
										val mwParam = BaseProt.ModeProt.MwParamProt()
										mwParam.readFields(buf)
										Logger.debug("SimMwParameter", mwParam.toString())
										// 当用户没有点击配置参数按钮时才更新视图
										postIfAlive {
											// The reply is skipped while the configure button is
											// selected, so a late reply never overwrites values
											// the user is editing.
											if(requireView().findViewById<TextView>(ViewIds.tvConfigure)?.isSelected != true) {
												// 保存参数并更新视图
												params = mwParam
												// updateViews also resets savedSensing and
												// savedLightSensing from the new params.
												updateViews()
											}
										}
									}
								}
							})
					}
				}
			}
		}
	}
	
	/**
	 * Wires every control to the shared params. The switch listeners fire on user taps and also on
	 * the isChecked changes made by updateViews, but only when the checked state actually changes.
	 */
	private fun bindListeners(dev: MessageProcessor) {
		// 后退键
		requireView().findViewById<TintImageView>(ViewIds.ivBack).setOnClickListener { popBackStackSafely() }
		// 感应开关
		requireView().findViewById<Switch>(ViewIds.swSensing)?.setOnCheckedChangeListener { _, isChecked ->
			if(isChecked) {
				// Turning sensing back on restores the value saved when it was turned off. For
				// example, 120 is saved when switched off, params.sensitivity becomes 0, and switching
				// on restores 120.
				params.sensitivity = savedSensing
			} else {
				savedSensing = params.sensitivity
				params.sensitivity = 0
			}
			// 根据开关状态设置设置区域是否显示
			requireView().findViewById<LinearLayout>(ViewIds.llSetting).visibility = if(isChecked) {
				View.VISIBLE
			} else {
				View.GONE
			}
			// 设置状态文字
			requireView().findViewById<TextView>(ViewIds.tvSensing).setText(if(isChecked) {
				R.string.function_enable
			} else {
				R.string.function_disable
			})
		}
		// 光感开关
		requireView().findViewById<Switch>(ViewIds.swLightSensing)?.setOnCheckedChangeListener { _, isChecked ->
			if(isChecked) {
				// Uses the same save-and-restore scheme as sensing, with savedLightSensing.
				params.lightSensitivity = savedLightSensing
			} else {
				savedLightSensing = params.lightSensitivity
				params.lightSensitivity = 0
			}
			requireView().findViewById<TextView>(ViewIds.tvLightSensing).setText(if(isChecked) {
				R.string.function_enable
			} else {
				R.string.function_disable
			})
			// 设置光感控件是否可用
			requireView().findViewById<LinearLayout>(ViewIds.llLightSensing).isEnabled = isChecked
			// 设置光感设置区域下控件是否可用
			requireView().findViewById<LinearLayout>(ViewIds.llLightSensing).also {
				// Enables the row and each of its direct children. Deeper descendants are not
				// touched.
				val c = it.childCount
				for(i in 0 until c) {
					it.getChildAt(i).isEnabled = isChecked
				}
			}
		}
		// 联动开关
		requireView().findViewById<Switch>(ViewIds.swLinkage).setOnCheckedChangeListener { _, isChecked ->
			requireView().findViewById<TextView>(ViewIds.tvLinkage).setText(if(isChecked) {
					R.string.function_enable
				} else {
					R.string.function_disable
				})
		}
		// 点击各设置区域, 让对应的输入框获取焦点
		requireView().findViewById<LinearLayout>(ViewIds.llSensing).setOnClickListener { UiUtils.showKeyboard(requireView().findViewById(ViewIds.etSensing)) }
		// A disabled view does not receive clicks. This row is disabled while light sensing is off
		// or outside edit mode, and that is what stops it from opening the keyboard.
		requireView().findViewById<LinearLayout>(ViewIds.llLightSensing).setOnClickListener { UiUtils.showKeyboard(requireView().findViewById(ViewIds.etLightSensing)) }
		requireView().findViewById<LinearLayout>(ViewIds.llTriggerBright).setOnClickListener { UiUtils.showKeyboard(requireView().findViewById(ViewIds.etTriggerBright)) }
		requireView().findViewById<LinearLayout>(ViewIds.llTriggerTime).setOnClickListener { UiUtils.showKeyboard(requireView().findViewById(ViewIds.etTriggerTime)) }
		requireView().findViewById<LinearLayout>(ViewIds.llHoldBright).setOnClickListener { UiUtils.showKeyboard(requireView().findViewById(ViewIds.etHoldBright)) }
		requireView().findViewById<LinearLayout>(ViewIds.llHoldTime).setOnClickListener { UiUtils.showKeyboard(requireView().findViewById(ViewIds.etHoldTime)) }
		
		// 联动区域只有显示群组时显示
		requireView().findViewById<LinearLayout>(ViewIds.llLinkage).visibility = if(dev is DeviceGroup) {
			View.VISIBLE
		} else {
			View.GONE
		}
		
		// 配置参数
		requireView().findViewById<TextView>(ViewIds.tvConfigure).setOnClickListener { view ->
			if(view.isSelected) { // 点击保存设置
				// 如果感应灵敏度开关打开, 则需要验证输入的有效性
				if(requireView().findViewById<Switch>(ViewIds.swSensing).isChecked) {
					// 获取并验证输入的值
					val sensing = requireView().findViewById<EditText>(ViewIds.etSensing).text.toString().replace(" ", "")
					// Spaces are stripped first, so a field that holds only spaces counts as
					// empty.
					if(sensing.isEmpty()) {
						UiUtils.showShortToastRes(R.string.input_sensitivity)
						return@setOnClickListener
					}
					val nSensing = sensing.toIntOrNull() ?: Int.MAX_VALUE
					// Accepts magnitudes from 1 to 255. toByte keeps the low 8 bits, so 200 is
					// stored as the byte -56, and updateViews shows it as 200 again through and
					// 0xFF.
					if(abs(nSensing) > 255 || abs(nSensing)  == 0) {
						UiUtils.showShortToastRes(R.string.input_valid_sensitivity)
						return@setOnClickListener
					}
					params.sensitivity = nSensing.toByte()
					
					// 光感
					if(requireView().findViewById<Switch>(ViewIds.swLightSensing).isChecked) {
						val lightSensing = requireView().findViewById<EditText>(ViewIds.etLightSensing).text.toString().replace(" ", "")
						if(lightSensing.isEmpty()) {
							UiUtils.showShortToastRes(R.string.input_light_sensitivity)
							return@setOnClickListener
						}
						val nLightSensing = lightSensing.toIntOrNull() ?: Int.MAX_VALUE
						if(abs(nLightSensing) > 255 || abs(nLightSensing) == 0) {
							UiUtils.showShortToastRes(R.string.input_valid_light_sensitivity)
							return@setOnClickListener
						}
						params.lightSensitivity = nLightSensing.toByte()
					} else {
						// With the light sensing switch off, lightSensing is sent as 0.
						params.lightSensitivity = 0
					}
					
					// 触发亮度
					val triggerBright = requireView().findViewById<EditText>(ViewIds.etTriggerBright).text.toString().replace(" ", "")
					if(triggerBright.isEmpty()) {
						UiUtils.showShortToastRes(R.string.input_trigger_brt)
						return@setOnClickListener
					}
					val nTriggerBright = triggerBright.toIntOrNull() ?: Int.MAX_VALUE
					// Brightness is entered as a percentage from 0 to 100.
					if(abs(nTriggerBright) > 100) {
						UiUtils.showShortToastRes(R.string.input_valid_light_trigger_brt)
						return@setOnClickListener
					}
					// Scales the percentage to 0..255 and truncates. 50 gives 127.5 and is stored
					// as 127; 100 gives 255 and is stored as the byte -1. updateViews rounds back
					// up, so 127 shows as 50 again.
					params.triggerBrt = (nTriggerBright * 255 / 100).toByte()
					
					// 触发时间
					val triggerTime = requireView().findViewById<EditText>(ViewIds.etTriggerTime).text.toString().replace(" ", "")
					if(triggerTime.isEmpty()) {
						UiUtils.showShortToastRes(R.string.input_trigger_time)
						return@setOnClickListener
					}
					val nTriggerTime = triggerTime.toIntOrNull() ?: Int.MAX_VALUE
					// Times are sent as raw byte values up to 255, with no unit conversion.
					if(abs(nTriggerTime) > 255) {
						UiUtils.showShortToastRes(R.string.input_valid_light_trigger_time)
						return@setOnClickListener
					}
					params.triggerTime = nTriggerTime.toByte()
					
					// 保持亮度
					val holdBright = requireView().findViewById<EditText>(ViewIds.etHoldBright).text.toString().replace(" ", "")
					if(holdBright.isEmpty()) {
						UiUtils.showShortToastRes(R.string.input_hold_brt)
						return@setOnClickListener
					}
					val nHoldBright = holdBright.toIntOrNull() ?: Int.MAX_VALUE
					if(abs(nHoldBright) > 100) {
						UiUtils.showShortToastRes(R.string.input_valid_light_hold_brt)
						return@setOnClickListener
					}
					// Uses the same percent-to-byte scaling as trigger brightness.
					params.holdBrt = (nHoldBright * 255 / 100).toByte()
					
					// 保持时间
					val holdTime = requireView().findViewById<EditText>(ViewIds.etHoldTime).text.toString().replace(" ", "")
					if(holdTime.isEmpty()) {
						UiUtils.showShortToastRes(R.string.input_hold_time)
						return@setOnClickListener
					}
					val nHoldTime = holdTime.toIntOrNull() ?: Int.MAX_VALUE
					if(abs(nHoldTime) > 255) {
						UiUtils.showShortToastRes(R.string.input_valid_light_hold_time)
						return@setOnClickListener
					}
					params.holdTime = nHoldTime.toByte()
				} else { // 无感应
					// With sensing off, only sensing is zeroed. Light sensing, brightness and time
					// keep their earlier values in params and are sent unchanged.
					params.sensitivity = 0
				}
				// 联动
				if(dev is DeviceGroup) {
					params.standbyBrt = (if(requireView().findViewById<Switch>(ViewIds.swLinkage).isChecked) 90 else 0).toByte()
				}
				// 发送设置
				if(dev is DeviceGroup) {
					// 群组: 在后台通过群组发送
					runBackgroundTask {
						dev.ensureConnected(object : DeviceGroup.DeviceConsumer {
							override fun accept(sender: ActionSender) {
								// The group path always reports success through
								// OperateSuccessCallback, whatever the status. A single device is
								// reported by its status through OperateResultCallback.
								sender.sendFrame(5, params, OperateSuccessCallback)
							}
						})
					}
				} else if(dev is BaseDevice) {
					// 单个设备直接发送
					dev.sendFrame(5, params, OperateResultCallback)
				}
			}
			// 切换状态
			view.isSelected = !view.isSelected
			// 更新视图
			requireView().findViewById<TextView>(ViewIds.tvConfigure).setText(if(view.isSelected) {
					// The label names what the next click does: save while editing, configure
					// otherwise. The mode changes at once, without waiting for the device's reply.
					R.string.save_settings
				} else {
					R.string.configure_parameters
				})
			// 根据配置状态设置控件可用性
			setContentVisible(view.isSelected)
		}
	}
	
	/**
	 * savedSensing is set before the switch is checked, so a listener that fires on a state change
	 * restores the new value, not a stale one. Zero values leave their inputs untouched, so any
	 * earlier text stays.
	 */
	private fun updateViews() {
		val p = params
		// 感应开关
		savedSensing = p.sensitivity
		var enable = p.sensitivity != 0.toByte()
		requireView().findViewById<Switch>(ViewIds.swSensing)?.isChecked = enable
		requireView().findViewById<TextView>(ViewIds.tvSensing)?.run {
			setText(if(enable) {
				R.string.function_enable
			} else {
				R.string.function_disable
			})
		}
		// 仅当开启时才更新
		if(enable) {
			requireView().findViewById<EditText>(ViewIds.etSensing)?.run {
				// and 0xFF reads the byte as unsigned 0..255, so the byte -56 shows as 200.
				setText(abs(p.sensitivity.toInt() and 0xFF).toString(10))
			}
		}
		requireView().findViewById<EditText>(ViewIds.etSensing)?.run {
			// Moves the cursor to the end of the text.
			setSelection(text.length)
		}
		// 设置区域显示
		requireView().findViewById<LinearLayout>(ViewIds.llSetting)?.run {
			// Uses the switch state that was just set, so the settings block hides when sensing is
			// 0.
			visibility = if(requireView().findViewById<Switch>(ViewIds.swSensing).isChecked) View.VISIBLE else View.GONE
		}
		
		// 光感
		savedLightSensing = p.lightSensitivity
		enable = p.lightSensitivity != 0.toByte()
		requireView().findViewById<Switch>(ViewIds.swLightSensing)?.isChecked = enable
		requireView().findViewById<TextView>(ViewIds.tvLightSensing)?.run {
			setText(if(enable) {
				R.string.function_enable
			} else {
				R.string.function_disable
			})
		}
		// 仅当开启时才更新
		if(enable) {
			requireView().findViewById<EditText>(ViewIds.etLightSensing)?.run {
				setText(abs(p.lightSensitivity.toInt() and 0xFF).toString(10))
			}
		}
		requireView().findViewById<EditText>(ViewIds.etLightSensing)?.run {
			setSelection(text.length)
		}
		// 光感设置区域是否可用
		requireView().findViewById<LinearLayout>(ViewIds.llLightSensing).also { ll ->
			ll.isEnabled = requireView().findViewById<Switch>(ViewIds.swLightSensing).isChecked && requireView().findViewById<TextView>(ViewIds.tvConfigure).isSelected
			// Children need light sensing on and edit mode both. This undoes the enabling that the
			// light-sensing listener does without regard to mode when isChecked changed above.
			for(i in 0 until ll.childCount) {
				// 仅当光感开关打开且处于配置状态时可用
				ll.getChildAt(i).isEnabled = requireView().findViewById<Switch>(ViewIds.swLightSensing).isChecked && requireView().findViewById<TextView>(ViewIds.tvConfigure).isSelected
			}
		}
		
		// 触发亮度
		if(p.triggerBrt != 0.toByte()) {
			requireView().findViewById<EditText>(ViewIds.etTriggerBright)?.run {
				// Converts the byte back to a percentage, rounding up. 127 gives 49.8 and shows as
				// 50; 255 shows as 100. A zero byte is not written, so the field keeps its earlier
				// text.
				setText(ceil(abs(p.triggerBrt.toInt() and 0xFF) / 255.0 * 100.0).toInt().toString())
			}
		}
		// 触发时间
		if(p.triggerTime != 0.toByte()) {
			requireView().findViewById<EditText>(ViewIds.etTriggerTime)?.run {
				setText(abs(p.triggerTime.toInt() and 0xFF).toString(10))
			}
		}
		requireView().findViewById<EditText>(ViewIds.etTriggerBright)?.also {
			it.setSelection(it.text.length)
		}
		requireView().findViewById<EditText>(ViewIds.etTriggerTime)?.also {
			it.setSelection(it.text.length)
		}
		// 保持亮度
		if(p.holdBrt != 0.toByte()) {
			requireView().findViewById<EditText>(ViewIds.etHoldBright)?.run {
				// Uses the same round-up conversion as trigger brightness.
				setText(ceil(abs(p.holdBrt.toInt() and 0xFF) / 255.0 * 100.0).toInt().toString())
			}
		}
		// 保持时间
		if(p.holdTime != 0.toByte()) {
			requireView().findViewById<EditText>(ViewIds.etHoldTime)?.run {
				setText(abs(p.holdTime.toInt() and 0xFF).toString(10))
			}
		}
		requireView().findViewById<EditText>(ViewIds.etHoldBright)?.also {
			it.setSelection(it.text.length)
		}
		requireView().findViewById<EditText>(ViewIds.etHoldTime)?.also {
			it.setSelection(it.text.length)
		}
	}
	
	/**
	 * 切换配置状态: 设置各设置区域是否可用, 以及开关与状态文字的显示
	 */
	private fun setContentVisible(visible: Boolean) {
		// The light-sensing row needs edit mode and its switch on. The other rows follow edit mode
		// alone.
		requireView().findViewById<LinearLayout>(ViewIds.llLightSensing).isEnabled = requireView().findViewById<Switch>(ViewIds.swLightSensing).isChecked && visible
		requireView().findViewById<LinearLayout>(ViewIds.llLightSensing).also {
			for(i in 0 until it.childCount) {
				it.getChildAt(i).isEnabled = requireView().findViewById<Switch>(ViewIds.swLightSensing).isChecked && visible
			}
		}
		arrayOf<LinearLayout>(
			requireView().findViewById(ViewIds.llSensing),
			requireView().findViewById(ViewIds.llTriggerBright),
			requireView().findViewById(ViewIds.llTriggerTime),
			requireView().findViewById(ViewIds.llHoldBright),
			requireView().findViewById(ViewIds.llHoldTime))
			.onEach {
				// Only direct children are changed, as in the light-sensing row.
				it.isEnabled = visible
				for(i in 0 until it.childCount) {
					it.getChildAt(i).isEnabled = visible
				}
			}
		// 配置状态下显示开关, 否则显示状态文字
		val otherVisible = if(visible) View.VISIBLE else View.GONE
		val textVisible = if(visible) View.GONE else View.VISIBLE
		requireView().findViewById<TextView>(ViewIds.tvSensing).visibility = textVisible
		requireView().findViewById<TextView>(ViewIds.tvLightSensing).visibility = textVisible
		requireView().findViewById<TextView>(ViewIds.tvLinkage).visibility = textVisible
		requireView().findViewById<Switch>(ViewIds.swSensing).visibility = otherVisible
		requireView().findViewById<Switch>(ViewIds.swLightSensing).visibility = otherVisible
		requireView().findViewById<Switch>(ViewIds.swLinkage).visibility = otherVisible
	}
}

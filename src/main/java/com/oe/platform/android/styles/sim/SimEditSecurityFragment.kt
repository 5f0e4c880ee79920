/*
 * Builds the screen that creates, edits or deletes a security linkage item for one trigger device
 * within a daily time window. onContentViewCreated either starts a fresh NetworkConfig.CreateItem
 * or adopts one handed over through Global extras. It then wires the device, condition and time
 * pickers, which all write into the shared securityConfig and the startTime, period, deviceId and
 * deviceType fields. The OK button checks those fields and copies them into securityConfig, then
 * passes its click to a shared save-or-delete handler. That handler sends a create, update or
 * delete NetTrans and reports the outcome behind a progress dialog, while device choices come back
 * through onResult.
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
import com.oe.platform.android.entity.SecurityItem
import com.oe.platform.android.styles.sim.adapter.ConditionAdapter
import com.oe.platform.android.styles.sim.adapter.SdkResultListener
import com.oe.platform.android.util.AppDiagnostics
import com.oe.platform.android.util.PermissionUtil
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.ThemeColors
import com.oe.platform.android.util.TimeFormatUtil
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.TintImageView
import com.oe.platform.android.widget.replace.LinearLayoutManager
import com.peldebex.widget.dialog.MessageDialog
import com.ws.up.frame.ErrorCodeNames
import com.ws.up.frame.TransactionQueue
import com.ws.up.frame.UniId
import com.ws.up.frame.device.BaseDevice
import com.ws.up.frame.network.NetTrans
import com.ws.up.frame.network.NetworkConfig
import com.ws.utils.ErrorCodes
import com.ws.utils.http.HttpCallback
import com.ws.utils.http.HttpResponse
import com.ws.utils.logging.Logger

class SimEditSecurityFragment : TitleBarFragment(), ResultCallback
{
	companion object
	{
		// Keys into Global's extras: the select code carries an existing CreateItem to edit, and
		// the security code is read back as a SecurityItem in onContentViewCreated.
		private var SELECT_REQUEST_CODE = 107
		private var SECURITY_REQUEST_CODE = 108

		fun getSecurityRequestCode(): Int = SECURITY_REQUEST_CODE

		fun getSelectRequestCode(): Int = SELECT_REQUEST_CODE
	}

	/**
	 * 86,400,000 ms, which is also the end value that refreshTimeText labels as 24:00.
	 */
	private val oneDayMillis = 24 * 60 * 60 * 1000L

	private var fullDay = false

	private var startTime = 0L
	/**
	 * Holds the end of the window as an offset from midnight, not a length: an end hour of 18
	 * stores 64,800,000. It is passed with startTime to setTimeRange.
	 */
	private var period = oneDayMillis

	/**
	 * True when no existing item was handed in; it chooses a create over an update, hides the
	 * delete button and requires an active network owner on save.
	 */
	private var creating = false

	/**
	 * Shared draft that every picker writes into; it is replaced wholesale when an existing item
	 * is edited.
	 */
	private var securityConfig = NetworkConfig.CreateItem()

	private var deviceId: UniId? = null
	private var deviceType: Int? = null
	private var device: BaseDevice? = null

	/**
	 * Lets the user pick whole start and end hours or a full day; the results land in fullDay,
	 * startTime and period, and any dismissal redraws the time text.
	 */
	private fun showPeriodDialog()
	{
		val context = context ?: return
		val builder = AlertDialog.Builder(context)
		builder.setView(R.layout.dialog_linkage_period)
		val periodDialog = builder.create()
		periodDialog.setOnShowListener(object : DialogInterface.OnShowListener
		{
			// The views come from the layout resource and can only be found once the dialog is
			// showing, so all of the wiring happens here.
			override fun onShow(di: DialogInterface) {
				val startPicker = periodDialog.window!!.findViewById<NumberPicker>(R.id.pickerStart)
				val endPicker = periodDialog.window!!.findViewById<NumberPicker>(R.id.pickerEnd)
				val okView: TextView = periodDialog.window!!.findViewById(R.id.tvOk)
				val cancelView: TextView = periodDialog.window!!.findViewById(R.id.tvCancel)
				val llFullDay = periodDialog.window!!.findViewById<LinearLayout>(R.id.llFullDay)
				val ivFullDay = periodDialog.window!!.findViewById<ImageView>(R.id.ivFullDay)

				startPicker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
				endPicker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
				// Hours run 0..24 so the end can be midnight; a start of 24 can never pass the
				// start-before-end check.
				startPicker.minValue = 0
				startPicker.maxValue = 24
				endPicker.minValue = 0
				endPicker.maxValue = 24

				okView.setOnClickListener(object : View.OnClickListener {
					override fun onClick(v: View) {
						if (ivFullDay.isSelected) {
							fullDay = true
							startTime = 0
							period = oneDayMillis

							periodDialog.dismiss()
						} else {
							// Equal or reversed hours are rejected and the dialog stays open.
							if (startPicker.value >= endPicker.value) {
								UiUtils.showShortToastRes(R.string.start_must_min_than_end)
								return
							}

							fullDay = false
							// Hours are converted to millis: a start of 8 and an end of 18 give
							// 28,800,000 and 64,800,000.
							startTime = startPicker.value * 60 * 60 * 1000L
							period = endPicker.value * 60 * 60 * 1000L

							periodDialog.dismiss()
						}
					}
				})

				cancelView.setOnClickListener(object : View.OnClickListener {
					override fun onClick(v: View) {
						periodDialog.dismiss()
					}
				})

				llFullDay.setOnClickListener(FullDayToggleListener(ivFullDay, startPicker, endPicker))
			}
		})
		periodDialog.setOnDismissListener(object : DialogInterface.OnDismissListener
		{
			// Runs after both OK and Cancel; Cancel leaves the fields untouched, so the text just
			// redraws them.
			override fun onDismiss(di: DialogInterface) {
				refreshTimeText()
			}
		})

		periodDialog.show()
	}

	private fun refreshDeviceInfo()
	{
		// With no device chosen, the loader gets a null config and the name text is cleared.
		Global.imageLoader.loadDeviceIcon(device?.currentConfig(),
				requireView().findViewById(ViewIds.ivIcon))

		requireView().findViewById<TextView>(ViewIds.tvName).text = device?.currentConfig()?.deviceName

		requireView().findViewById<LinearLayout>(ViewIds.llSelected).visibility = View.VISIBLE
		requireView().findViewById<TextView>(ViewIds.tvChange).setText(R.string.click_to_change)
	}

	@SuppressLint("SetTextI18n")
	private fun refreshTimeText()
	{
		// An end of exactly one day is labelled 24:00 by hand instead of being passed through
		// formatHourMinute.
		val end = if (period == oneDayMillis) "24:00" else TimeFormatUtil.formatHourMinute(period)
		requireView().findViewById<TextView>(ViewIds.tvTime).text =
				TimeFormatUtil.formatHourMinute(startTime) + " ~ " + end
	}

	private fun showNoInternetTip() {
		// The tip is shown on the app's current activity, not necessarily this fragment's; nothing
		// is shown when there is none.
		val callbackActivity = App.currentActivity
		if (callbackActivity != null) {
			val tipDialog = MessageDialog(callbackActivity)
			tipDialog.setTitle(R.string.cozy_tips)
			tipDialog.setMessage(R.string.online_timer_action_need_internet)
			tipDialog.setCancelVisible(false)
			tipDialog.setButtonListener(DismissDialogListener)
			tipDialog.show()
		}
	}

	private fun showNoGatewayTip() {
		val activity = getActivity() ?: return
		val dialog = MessageDialog(activity)
		dialog.setTitle(R.string.cozy_tips)
		dialog.setMessage(R.string.no_reay_gateway)
		dialog.setCancelVisible(false)
		dialog.setButtonListener(GatewayDismissListener)
		dialog.show()
	}

	override fun createTitleBar(): LinearLayout?
	{
		return view?.findViewById(ViewIds.llTitle)
	}

	override fun createContentView(inflater: LayoutInflater, parent: ViewGroup?,
								   savedInstanceState: Bundle?): LinearLayout
	{
		return inflater.inflate(R.layout.frag_sim_edit_security, parent, false) as LinearLayout
	}

	override fun onContentViewCreated(contentView: View?, savedInstanceState: Bundle?)
	{
		super.onContentViewCreated(contentView, savedInstanceState)

		// Init views
		requireView().findViewById<TintImageView>(ViewIds.ivBack)
				.setOnClickListener(object : View.OnClickListener
				{
					override fun onClick(v: View?)
					{
						popBackStackSafely()
					}
				})
		requireView().findViewById<LinearLayout>(ViewIds.llTime).setOnClickListener(object : View.OnClickListener
		{
			override fun onClick(v: View?) {
				showPeriodDialog()
			}
		})

		// Without a network the method stops here, so the buttons and pickers below stay unwired.
		val network = this.network ?: this.currentNetwork ?: return

		val selectedCreateItem = Global.removeExtra(SELECT_REQUEST_CODE)

		// Anything other than a CreateItem, including null, means a new item is being created.
		if (selectedCreateItem !is NetworkConfig.CreateItem) {
			creating = true

			securityConfig.networkId = network.localId
			securityConfig.type = "security"
			securityConfig.srcType = "dev"

			try {
				// A failure here closes the screen.
				securityConfig.extra = NetworkConfig.ExtensionInfo().toJson()
			} catch (e: Exception) {
				e.printStackTrace()

				popBackStackSafely()
			}

			requireView().findViewById<TextView>(ViewIds.tvChange).setText(R.string.click_to_select)
		} else {
			creating = false

			securityConfig = selectedCreateItem
			deviceId = securityConfig.srcId
			deviceType = securityConfig.srcSId
			device = network.getDeviceOf(securityConfig.srcId)
			// The stored window is read back into the same start and end fields that the period
			// dialog fills.
			startTime = selectedCreateItem.enableStart
			period = selectedCreateItem.enableEnd
			requireView().findViewById<TextView>(ViewIds.tvAction).setText(
					SdkUtil.getStatusText(selectedCreateItem.trigger.tagId, selectedCreateItem.trigger.min))
			refreshDeviceInfo()
		}

		val setting = Global.removeExtra(SECURITY_REQUEST_CODE)
		// A SecurityItem carries a chosen device and trigger; it overrides the device, and the
		// range when present, set by either branch above.
		if (setting is SecurityItem) {
			onResult(network.getDeviceOf(setting.device.devId))

			if (setting.item != null) {
				requireView().findViewById<TextView>(ViewIds.tvAction).setText(
						SdkUtil.getStatusText(setting.item!!.trigger.tagId, setting.item!!.trigger.min))

				securityConfig.trigger.min = setting.item!!.trigger.min
				securityConfig.trigger.max = setting.item!!.trigger.max
			}
		}

		refreshTimeText()

		// Handles Delete directly and Save when OK forwards its click; comparing the view with
		// tvOk picks the transaction type.
		val saveOrDeleteListener = object : View.OnClickListener {
			override fun onClick(v: View) {
				// Check admin permission
				if (!SdkUtil.checkAdminPermission(true)) {
					return
				}

				if (!PermissionUtil.isNetworkAvailable(context)) {
					showNoInternetTip()
					return
				}

				val progressDialog = ProgressDialog(activity)
				progressDialog.setMessage(UiUtils.getStringRes(R.string.saving_settings))
				// The dialog cannot be cancelled until the result is handled below.
				progressDialog.setCancelable(false)
				progressDialog.show()
				// Shadows the startTime field and only times the request, so the progress dialog
				// stays up for at least one second.
				val startTime = System.currentTimeMillis()

				val trans: NetTrans
				if (v == requireView().findViewById<TextView>(ViewIds.tvOk)) {
					if (creating) {
						trans = NetTrans.TransProcessRequest(securityConfig)
					} else {
						trans = NetTrans.TransProcessQuery(securityConfig)
					}
				} else {
					trans = NetTrans.TransLongRequest(securityConfig.createUtc)
				}
				trans.setListener(object : TransactionQueue.ErrorListener<NetTrans> {
					// This also fires on success, which arrives as ErrorCodes.CommonCodes.ok.
					override fun onError(transaction: NetTrans?, errorCode: Int, message: String?) {
						// A reply after 300 ms is shown 700 ms later; a reply after 1500 ms is
						// shown at once.
						val delay = System.currentTimeMillis() - startTime

						postDelayedTask(object : Runnable {
							override fun run() {
								if (errorCode == ErrorCodes.CommonCodes.ok) {
									UiUtils.showShortToastRes(R.string.operate_success)
								} else {
									// Reachability picks the message: a 200 or 304 means the
									// server answers, so the transaction's own error code is
									// shown; otherwise the connection error is posted while the
									// fragment is still alive.
									UiUtils.checkReachability(object : HttpCallback {
										override fun onResponse(response: HttpResponse) {
											val code = response.statusCode
											if (code == 200 || code == 304) {
												UiUtils.showShortToast(ErrorCodeNames.getMessage(errorCode) + "(code: "
														+ errorCode + ")")
											} else {
												val activity = getActivity() ?: return
												postIfAlive(object : Runnable {
													override fun run() {
														UiUtils.showConnectionError(activity, response, errorCode)
													}
												})
											}
										}
									})
								}

								progressDialog.setCancelable(true)
								progressDialog.dismiss()

								// A network-level failure also closes the screen.
								if (errorCode == TransactionQueue.ERROR_NONE) {
									popBackStackSafely()
								}
							}
						}, if (delay > 1000) 0L else 1000 - delay)
					}
				})
				SdkUtil.sendRequest(trans)
			}
		}

		requireView().findViewById<TextView>(ViewIds.tvOk)
				.setBackground(UiUtils.getTintedDrawable(R.drawable.round_rect_orange, ThemeColors.getThemeMode()))
		requireView().findViewById<TextView>(ViewIds.tvOk).setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View) {
				// Check admin permission
				if (!SdkUtil.checkAdminPermission(true)) {
					return
				}

				if (!PermissionUtil.isNetworkAvailable(context)) {
					showNoInternetTip()
					return
				}

				// Only creating requires the network to have an active owner; a null network skips
				// the check.
				if (creating) {
					val activeNetwork = this@SimEditSecurityFragment.network
					if (activeNetwork != null && !activeNetwork.hasActiveOwner()) {
						showNoGatewayTip()
						return
					}
				}

				val deviceId = deviceId
				val deviceType = deviceType
				if (deviceId != null && deviceType != null) {
					// A trigger spanning the whole Int range is treated as no condition chosen
					// yet.
					if (securityConfig.trigger.min == Int.MIN_VALUE && securityConfig.trigger.max == Int.MAX_VALUE) {
						UiUtils.showShortToastRes(R.string.select_trigger_action_first)
						return
					}

					securityConfig.srcId = deviceId
					securityConfig.srcSId = deviceType
					// Uses the fields, not the handler's locals, so the window chosen in the
					// period dialog is saved.
					securityConfig.setWindow(this@SimEditSecurityFragment.startTime, this@SimEditSecurityFragment.period)

					// The click is forwarded with v still tvOk, so the shared handler builds a
					// create or update and repeats the admin and network checks.
					saveOrDeleteListener.onClick(v)
					return
				}

				UiUtils.showShortToastRes(R.string.select_device_trigger_first)
			}
		})
		// There is nothing to delete until an item exists.
		requireView().findViewById<TextView>(ViewIds.tvDelete).visibility = if (creating) View.GONE else View.VISIBLE
		requireView().findViewById<TextView>(ViewIds.tvDelete).setOnClickListener(saveOrDeleteListener)

		// Select triggers
		requireView().findViewById<LinearLayout>(ViewIds.llLinkage).setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View) {
				// Registers this fragment under TriggerSourceFragment's request code before
				// navigating.
				Global.putExtra(TriggerSourceFragment.requestKey, this@SimEditSecurityFragment)

				val args = Bundle()
				args.putBoolean("containsSpecialSensor", true)
				this@SimEditSecurityFragment.navigateTo(TriggerSourceFragment::class.java, args)
			}
		})

		// Select condition
		requireView().findViewById<LinearLayout>(ViewIds.llCondition).setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View) {
				// Conditions come from the device's status type, so a device must be chosen first.
				if (deviceId == null) {
					UiUtils.showShortToastRes(R.string.select_device_trigger_first)
					return
				}

				UiUtils.showBottomDialog(activity, R.layout.dialog_trigger_condition, object : UiUtils.DialogReadyListener {
					override fun onDialogReady(dialog: Dialog, window: Window) {
						val conditionList = SdkUtil.getStatusMappings(securityConfig.trigger.tagId)

						val dialogRecycler: RecyclerView? = window.decorView?.findViewById(ViewIds.rv)
						dialogRecycler?.adapter = ConditionAdapter(conditionList, object : SdkResultListener{
							override fun onResult(condition: SdkUtil.StatusMapping) {
								// Copying the chosen mapping's range is what lets the OK check
								// pass.
								securityConfig.trigger.min = condition.range.minValue
								securityConfig.trigger.max = condition.range.maxValue

								requireView().findViewById<TextView>(ViewIds.tvAction).setText(condition.textResId)

								dialog.dismiss()
							}
						})
						dialogRecycler?.layoutManager = LinearLayoutManager(context)
						dialogRecycler?.addItemDecoration(UiUtils.createHorizontalDivider(context))

						// Tapping outside the list dismisses the sheet.
						window.decorView?.setOnClickListener(DialogDismissListener(dialog))
					}
				})
			}
		})
	}

	/**
	 * Receives the device picked as the trigger and sets the status type that the condition dialog
	 * lists; a null result changes nothing.
	 */
	override fun onResult(result: BaseDevice?)
	{
		if (result != null)
		{
			Logger.debug("Trigger", "Select device ${result.model}")

			device = result

			deviceId = result.uniId
			// deviceType takes the device's shortId, which is later copied into securityConfig on
			// save.
			deviceType = result.shortId

			// show information
			securityConfig.trigger.tagId = AppDiagnostics.mapDeviceType(result.currentConfig().resolvedType)
			refreshDeviceInfo()
		}
		else
		{
			Logger.debug("Trigger", "Select a null device")
		}
	}
}

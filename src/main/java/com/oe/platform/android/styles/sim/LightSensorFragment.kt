/*
 * Shows and edits a light sensor's mode config (hold brightness, on/off thresholds or off) and
 * sends it to the device, showing the light it is bound to and the current brightness.
 * `onViewCreated` finds the device, fills `deviceConfig` and `editedConfig` from a cache or from
 * defaults, builds the views, binds listeners, asks for status and registers a network listener.
 * `deviceConfig` holds what the device last reported and `editedConfig` holds the user's pending
 * changes; the Set button is enabled only while the two differ. Reads of the current brightness
 * are scheduled while the fragment is resumed and paused while a config is being sent. Views are
 * looked up through a cache that is cleared when the view is destroyed.
 */
package com.oe.platform.android.styles.sim

import android.app.ProgressDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.constant.Global
import com.oe.platform.android.entity.Target
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.CustomSeeker
import com.peldebex.widget.dialog.MessageDialog
import com.ws.up.base.protocol.BaseProt
import com.ws.up.base.protocol.BufProcessor
import com.ws.up.frame.CoreData
import com.ws.up.frame.actions.ActContext
import com.ws.up.frame.device.BaseDevice
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetworkConfig
import com.ws.up.frame.network.NetworkConfig.DeviceTypes
import com.ws.up.frame.network.NetworkEventDispatcher
import com.ws.utils.HexCodec
import com.ws.utils.TaskPool
import com.ws.utils.Util
import com.ws.utils.logging.Logger

class LightSensorFragment : BaseFragment() {

    /**
     * These labels also identify the spinner entries: handlers compare `modeNames[position]`
     * against them to choose a branch.
     */
    val onOffMode = UiUtils.getStringRes(R.string.on_off_mode)
    private val offMode = UiUtils.getStringRes(R.string.off_mode)
    val holdBrightnessMode = UiUtils.getStringRes(R.string.hold_brightness_mode)

    /**
     * Last config reported by the device, updated by `statusCallback`. It is compared with
     * `editedConfig` to enable Set.
     */
    private val deviceConfig = BaseProt.ModeProt.LightSensorProt()

    /**
     * Working copy changed by the UI and sent by `sendConfig`. Device status overwrites it only
     * while `userEdited` is false.
     */
    private val editedConfig = BaseProt.ModeProt.LightSensorProt()

    private var device: BaseDevice? = null

    /**
     * Once true, incoming status no longer replaces `editedConfig` or redraws the form. Nothing in
     * this class sets it back to false.
     */
    private var userEdited = false

    /**
     * Writes the number typed into the on or off field into `editedConfig`. The field is chosen by
     * comparing `view` with `etOn`; any other view counts as the off field.
     */
    inner class BrightnessTextWatcher(private val view: TextView) : TextWatcher {

        /**
         * Last text accepted by the watcher, starting with the text at the time it was attached.
         * A parse failure puts it back, and a change equal to it is ignored.
         */
        private var lastText = view.text.toString()

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable?) {

            s?.let {
                // An empty field is skipped, so clearing it shows no toast and leaves the previous
                // value in `editedConfig`.
                if (s.isEmpty()) {
                    return
                }
                if (s.toString() != lastText) {
                    try {
                        // Non-numeric text such as "12a", or a number outside the Short range,
                        // throws here and is handled by the catch block.
                        val short = s.toString().toShort()
                        if (view == findViewById<EditText>(ViewIds.etOn)) {
                            editedConfig.setOnOffBrt(short, editedConfig.offBrt)
                        } else {
                            editedConfig.setOnOffBrt(editedConfig.onBrt, short)
                        }
                        lastText = s.toString()
                        userEdited = true
                        updateSetButton()
                    } catch (e: Exception) {
                        // Setting the text fires `afterTextChanged` again, but the text now equals
                        // `lastText`, so the check above stops it from repeating.
                        view.text = lastText
                        UiUtils.showShortToastRes(R.string.input_0_65535)
                    }
                }
            }
        }
    }

    private var progressDialog: ProgressDialog? = null

    override fun isFullScreen(): Boolean {
        return true
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {

        // The cast requires the root of the layout to be a `LinearLayout`.
        return inflater.inflate(R.layout.frag_sim_light_sensor, container, false) as LinearLayout
    }

    override fun needsBottomSpace(): Boolean {
        return false
    }

    override fun onViewDestroyedHook() {
        super.onViewDestroyedHook()
        // Pairs with the registration at the end of `onViewCreated`.
        CoreData.getInstance().networkListeners.remove(networkListener)
    }

    override fun onPaused() {
        super.onPaused()
        // Stops polling while the fragment is not resumed.
        val cancelled = TaskPool.getSerialPool().cancel(pollTask)
        Logger.d(fragmentName, "CancelCycTask: $cancelled")
    }

    override fun onResumed() {
        super.onResumed()

        // `pollTask` is scheduled here and cancelled in `onPaused` and `sendConfig`, so brightness
        // reads run only while the fragment is resumed and no send is in progress.
        TaskPool.getSerialPool().schedule(pollTask, 3000, 1000)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Without this, the cache would return views from the destroyed hierarchy after the view
        // is re-created.
        clearFindViewByIdCache()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing argument gives -1, which is passed to `getDevice` like any other id.
        val shortId = arguments?.getInt("shortId", -1) ?: -1

        // The fragment's own network is tried first, with `currentNetwork` as fallback;
        // `loadAssociation` uses the same order.
        device = (network ?: currentNetwork)?.getDevice(shortId)
        // Returning early means no listeners are bound and no status is asked for. Scheduled polls
        // then do nothing, because `device?` skips the send.
        if (device == null) {
            activity?.let {
                MessageDialog(it).apply {
                    setTitle(R.string.cozy_tips)
                    setMessage(R.string.device_not_found)
                    setCancelVisible(false)
                    setButtonListener(NotFoundDialogListener)
                    show()
                    dialog.setCancelable(false)
                }
            }
            return
        }

        // `apply` returns a non-null receiver, so the `let` branch runs only when no cached prot
        // exists. In both cases the two configs start out equal, so Set starts disabled. With no
        // cache, on is 20, off is 200 and the target is 100.
        SdkUtil.lightSensorProts[shortId]?.apply {
            copyTo(deviceConfig)
            copyTo(editedConfig)
        } ?: let {

            deviceConfig.setOnOffBrt(20, 200)
            deviceConfig.hold = 100.toShort()
            deviceConfig.copyTo(editedConfig)
        }

        // The device-operation row appears only for the GROUP and SENSOR classes. The `!!` throws
        // if the layout has no such view.
        findViewById<LinearLayout>(ViewIds.llDeviceOp)!!.setVisibility(
            when (device?.classId) {
                DeviceTypes.ControllerTypes.illuminationController,
                DeviceTypes.ControllerTypes.illuminationSensor -> {
                    View.VISIBLE
                }
                else -> View.GONE
            }
        )
        findViewById<CustomSeeker>(ViewIds.seeker)!!.let {
            it.visibility = if (device?.classId == DeviceTypes.ControllerTypes.illuminationSenseSwitch) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }

        // `updateView` selects the spinner position before `bindListeners` attaches the selection
        // listener. Spinner still reports its selection on layout, so the listener may run once
        // for that position.
        loadAssociation()

        updateView()

        bindListeners()

        requestStatus()

        CoreData.getInstance().networkListeners.add(networkListener)
    }

    /**
     * -1 means no brightness has been read yet; the text view and set-to-current both check for
     * it.
     */
    private var currentBrightness = (-1).toShort()

    var modeNames = arrayOf(onOffMode, offMode)
        private set

    private val pollTask = Runnable {
        readBrightness(null)
    }

    /**
     * Sends an empty (cleared) prot as frame 12. The optional callback gets every reply first,
     * with `reply` wrapped in a new `BufProcessor`; then this method parses `reply` itself.
     */
    fun readBrightness(callback: BaseDevice.ReplyCallback?) {
        Logger.d(fragmentName, "readBrightness....")
        val prot = BaseProt.ModeProt.LightSensorProt().apply {
            setModeSensor()
        }

        device?.sendFrame(
            12,
            prot,
            true,
            true,
            object : BaseDevice.ReplyCallback {
                override fun onReply(
                    session: BaseProt.SessionProt?,
                    resultCode: BaseProt.ProcessCodeProt?,
                    reply: BufProcessor?,
                    timeoutCount: Int
                ) {
                    callback?.onReply(session, resultCode, reply?.let { BufProcessor(it) }, timeoutCount)
                    // Only `timeoutCount == 0` with a non-null reply counts as a reply. Only type
                    // 3 replies update `currentBrightness`; the update is posted so it runs only
                    // while the fragment is alive.
                    if (timeoutCount == 0 && reply != null) {
                        val rProt = BaseProt.ModeProt.LightSensorProt().apply {
                            readFields(reply)
                        }
                        if (rProt.mode.toInt() == 3) {
                            postIfAlive {
                                currentBrightness = rProt.readBright
                                updateCurrentBrightnessText()
                            }
                        }
                    }
                }
            }
        )
    }

    /**
     * Rebuilds `modeNames` for the device class and syncs the form with `editedConfig`. The
     * adapter is created only once, so later calls change `modeNames` but not the spinner's
     * entries.
     */
    private fun updateView() {
        // Devices of this class offer no hold-brightness mode
        modeNames = if (DeviceTypes.ControllerTypes.illuminationSenseSwitch == device?.classId) {
            arrayOf(onOffMode, offMode)
        } else {
            arrayOf(holdBrightnessMode, onOffMode, offMode)
        }

        // With no context, the `return` skips the rest of this method.
        if (findViewById<Spinner>(ViewIds.spMode)?.adapter == null) {
            context?.let {
                findViewById<Spinner>(ViewIds.spMode)?.adapter =
                    ArrayAdapter(it, android.R.layout.simple_spinner_dropdown_item, modeNames)
            } ?: return
        }

        updateCurrentBrightnessText()


        // Map the configured type to a spinner position
        findViewById<Spinner>(ViewIds.spMode)?.setSelection(
            when (editedConfig.mode.toInt()) {
                0 -> {
                    modeNames.indexOf(offMode)
                }
                1 -> {
                    0
                }
                else -> {
                    modeNames.indexOf(onOffMode)
                }
            }
        )

        // Uses the position just selected to show the target-brightness row or the on/off switch
        // row.
        when (modeNames[findViewById<Spinner>(ViewIds.spMode)!!.selectedItemPosition]) {

            holdBrightnessMode -> {

                editedConfig.hold = editedConfig.hold
                findViewById<LinearLayout>(ViewIds.llTargetBrt)?.visibility =
                    View.VISIBLE
                findViewById<LinearLayout>(ViewIds.llSwitch)?.visibility =
                    View.GONE
            }

            onOffMode -> {

                editedConfig.setOnOffBrt(editedConfig.onBrt, editedConfig.offBrt)

                findViewById<LinearLayout>(ViewIds.llTargetBrt)?.visibility =
                    View.GONE
                findViewById<LinearLayout>(ViewIds.llSwitch)?.visibility =
                    View.VISIBLE
            }

            else -> {
                editedConfig.setOnOffBrt(editedConfig.onBrt, editedConfig.offBrt)

                findViewById<LinearLayout>(ViewIds.llTargetBrt)?.visibility =
                    View.GONE
                findViewById<LinearLayout>(ViewIds.llSwitch)?.visibility =
                    View.GONE
            }
        }

        // Once the watchers are bound, `setText` here runs `BrightnessTextWatcher`. A value that
        // differs from the watcher's `lastText` sets `userEdited`.
        findViewById<EditText>(ViewIds.etOn)?.setText(editedConfig.onBrt.toString())
        findViewById<EditText>(ViewIds.etOff)?.setText(editedConfig.offBrt.toString())

        // Puts the cursor at the end of each field.
        findViewById<EditText>(ViewIds.etOn)?.setSelection(findViewById<EditText>(ViewIds.etOn)!!.text.length)
        findViewById<EditText>(ViewIds.etOff)?.setSelection(findViewById<EditText>(ViewIds.etOff)!!.text.length)

        // Shows the device's target, not the edited one.
        findViewById<TextView>(ViewIds.tvTarget)?.text = UiUtils.formatString(
            R.string.target_brightness_value,
            deviceConfig.hold
        )
        updateSetButton()
    }

    /**
     * Dismisses any progress dialog and shows the failure dialog, posted so it runs only while the
     * fragment is alive.
     */
    private fun showCommFailure() {
        postIfAlive {
            progressDialog?.dismiss()
            context?.let {
                MessageDialog(it).apply {
                    setTitle(R.string.cozy_tips)
                    setMessage(R.string.communicate_failed)
                    setCancelVisible(false)
                    setButtonListener(CommFailureDialogListener)
                }.show()
            }
        }
    }

    /**
     * Reads the current brightness and sends it as the target. It makes up to three attempts:
     * failures one and two read again, failure three shows the comm-failure dialog. It returns at
     * once if a progress dialog is already showing or there is no context.
     */
    private fun requestTagList() {

        if (showProgressDialog()) {
            return
        }

        readBrightness(object : BaseDevice.ReplyCallback {

            // `readBrightness(this)` reuses this callback object, so the count survives across
            // attempts.
            private var retries = 0

            override fun onReply(session: BaseProt.SessionProt?, resultCode: BaseProt.ProcessCodeProt?, reply: BufProcessor?, timeoutCount: Int) {

                Logger.d(fragmentName, "Recived: ${HexCodec.toHex(reply?.buffer ?: ByteArray(0))}")

                var needRetry = false

                if (timeoutCount == 0 && reply != null) {
                    val prot = BaseProt.ModeProt.LightSensorProt().apply {
                        readFields(reply)
                    }
                    Logger.d(fragmentName, "Prot: $prot")
                    if (prot.mode.toInt() == 3) {
                        val brightness = prot.readBright

                        postIfAlive {

                            editedConfig.hold = brightness
                            // The dialog must be dismissed first: `sendConfig` calls
                            // `showProgressDialog`, which returns true, and so aborts, while a
                            // dialog is still showing.
                            progressDialog?.dismiss()
                            sendConfig()
                        }
                    } else {
                        Logger.e(fragmentName, "No tag list in callback!")
                        needRetry = true
                    }
                } else {
                    needRetry = true
                }

                if (needRetry) {
                    retries++
                    if (retries >= 3) {
                        showCommFailure()
                    } else {
                        readBrightness(this)
                    }
                }
            }
        })
    }

    /**
     * Sends a copy of `editedConfig` as frame 12. Polling is cancelled first so reads don't
     * overlap the send.
     */
    private fun sendConfig() {

        if (showProgressDialog()) {
            return
        }

        TaskPool.getSerialPool().cancel(pollTask)

        val prot = BaseProt.ModeProt.LightSensorProt().apply {
            editedConfig.copyTo(this)
        }

        Logger.d(fragmentName, "Send config: $prot")

        device?.sendFrame(
            12,
            prot,
            true,
            true,
            object : BaseDevice.ReplyCallback {
                override fun onReply(session: BaseProt.SessionProt?, resultCode: BaseProt.ProcessCodeProt?, reply: BufProcessor?, timeoutCount: Int) {
                    // Every reply also goes to `statusCallback`, which updates `deviceConfig` only
                    // when `timeoutCount` is 0 and the reply is non-null.
                    statusCallback.onReply(session, resultCode, reply, timeoutCount)
                    if (timeoutCount != 0) {
                        showCommFailure()
                    } else {
                        runOnUiThread {
                            progressDialog?.dismiss()
                            UiUtils.showShortToastRes(R.string.operate_success)
                        }
                    }
                    // Polling is scheduled again whether the send succeeded or failed, if the
                    // fragment is still resumed.
                    postIfAlive {
                        if (isResumed) {
                            TaskPool.getSerialPool().cancel(pollTask)
                            TaskPool.getSerialPool().schedule(pollTask, 3000, 3000)
                        }
                    }
                }
            }
        )
    }

    /**
     * Shared by `requestStatus` and `sendConfig`. It copies a reply into `deviceConfig` and caches
     * it in `SdkUtil.lightSensorProts` under the device's shortId, so the next opening starts from
     * it.
     */
    private val statusCallback = object : BaseDevice.ReplyCallback {
        override fun onReply(
            session: BaseProt.SessionProt?,
            resultCode: BaseProt.ProcessCodeProt?,
            reply: BufProcessor?,
            timeoutCount: Int
        ) {

            Logger.d(fragmentName, "Read status: $reply")

            if (timeoutCount == 0 && reply != null) {
                val prot = BaseProt.ModeProt.LightSensorProt().apply {
                    readFields(reply)
                }

                runOnUiThread {
                    prot.copyTo(deviceConfig)
                    findViewById<TextView>(ViewIds.tvTarget)?.text = UiUtils.formatString(
                        R.string.target_brightness_value,
                        deviceConfig.hold
                    )

                    Logger.d(fragmentName, "Read status: $prot")
                    if (!userEdited) {
                        prot.copyTo(editedConfig)
                        updateView()
                    }

                    updateSetButton()

                    device?.apply {
                        SdkUtil.lightSensorProts[shortId] = prot
                    }
                }
            }
        }
    }

    /**
     * Returns true when the caller must not go on: a dialog is already showing (an operation is in
     * progress) or there is no context. An existing dialog instance is reused.
     */
    private fun showProgressDialog(): Boolean {
        progressDialog?.let {
            if (it.isShowing) {
                return true
            }
        }

        context?.let {
            (progressDialog ?: ProgressDialog(it)).apply {
                this@LightSensorFragment.progressDialog = this
                setMessage(UiUtils.getStringRes(R.string.communicating_with_device))
                setCancelable(false)
                show()
            }
        } ?: return true

        return false
    }

    private fun requestStatus() {
        // Frame 15 with an empty prot; the reply is handled by `statusCallback`.
        device?.sendFrame(
            15,
            BaseProt.ModeProt.LightSensorProt(),
            false,
            true,
            statusCallback
        )
    }

    fun updateSetButton() {
        // Uses the prot's own `!=` comparison, so Set is enabled only when an edit makes the two
        // configs differ.
        findViewById<TextView>(ViewIds.tvSet)?.isEnabled = editedConfig != deviceConfig
        Logger.d(fragmentName, "Sendable: ${editedConfig != deviceConfig}")
    }

    private fun bindListeners() {
        findViewById<Spinner>(ViewIds.spMode)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                when (modeNames[position]) {
                    holdBrightnessMode -> {
                        editedConfig.hold = editedConfig.hold
                        findViewById<LinearLayout>(ViewIds.llTargetBrt)?.visibility =
                            View.VISIBLE
                        findViewById<LinearLayout>(ViewIds.llSwitch)?.visibility =
                            View.GONE
                    }
                    onOffMode -> {
                        // A zero on or off value is replaced with a default. For example, if both
                        // are 0, the fields become 10 and 100.
                        val onValue = if (editedConfig.onBrt == 0.toShort()) {
                            10.toShort()
                        } else {
                            editedConfig.onBrt
                        }
                        val offValue = if (editedConfig.offBrt == 0.toShort()) {
                            100.toShort()
                        } else {
                            editedConfig.offBrt
                        }
                        editedConfig.setOnOffBrt(onValue, offValue)

                        findViewById<EditText>(ViewIds.etOn)?.setText(editedConfig.onBrt.toString())
                        findViewById<EditText>(ViewIds.etOff)?.setText(editedConfig.offBrt.toString())

                        findViewById<EditText>(ViewIds.etOn)?.setSelection(findViewById<EditText>(ViewIds.etOn)!!.text.length)
                        findViewById<EditText>(ViewIds.etOff)?.setSelection(findViewById<EditText>(ViewIds.etOff)!!.text.length)

                        findViewById<LinearLayout>(ViewIds.llTargetBrt)?.visibility =
                            View.GONE
                        findViewById<LinearLayout>(ViewIds.llSwitch)?.visibility =
                            View.VISIBLE
                    }
                    else -> {
                        // Off mode clears `editedConfig` through `setModeOff`.
                        editedConfig.setModeOff()

                        findViewById<LinearLayout>(ViewIds.llTargetBrt)?.visibility =
                            View.GONE
                        findViewById<LinearLayout>(ViewIds.llSwitch)?.visibility =
                            View.GONE
                    }
                }
                updateSetButton()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        findViewById<TextView>(ViewIds.tvSetToCurrent)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                if (currentBrightness.toInt() == -1) {
                    UiUtils.showShortToastRes(R.string.reading_current_brightness)
                    return
                }

                // Shows the new target in `tvTarget` ahead of the device's value; the next status
                // reply shows the device's value again.
                userEdited = true
                editedConfig.hold = currentBrightness
                findViewById<TextView>(ViewIds.tvTarget)?.text = UiUtils.formatString(
                    R.string.target_brightness_value,
                    currentBrightness
                )
                updateSetButton()
            }
        })

        findViewById<TextView>(ViewIds.tvSet)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                userEdited = true
                // Type 1, the type shown as hold brightness, first reads the current brightness
                // through `requestTagList`, which then sets it as the target. That read replaces
                // any target chosen with set-to-current.
                if (editedConfig.mode.toInt() == 1) {
                    requestTagList()
                } else {
                    sendConfig()
                }
            }
        })

        // Bound after `updateView`, so the first `setText` does not trigger it; `lastText` is
        // taken now.
        findViewById<EditText>(ViewIds.etOn)?.addTextChangedListener(BrightnessTextWatcher(findViewById<EditText>(ViewIds.etOn)!!))

        findViewById<EditText>(ViewIds.etOff)?.addTextChangedListener(BrightnessTextWatcher(findViewById<EditText>(ViewIds.etOff)!!))

        findViewById<CustomSeeker>(ViewIds.seeker)?.setOnSeekBarChangeListener(object : CustomSeeker.ProgressListener {
            override fun onProgress(percent: Double, touchBegin: Boolean) {
                // Does nothing until `loadAssociation` has found a target.
                target?.let {
                    SdkUtil.sendAction(it.shortId(), ActContext.RGBCWContext(Util.CwLevel(0.0, percent)))
                }
            }
        })
    }

    private var target: Target? = null
    /**
     * On a background task, takes the first pending link for the device's `uniId` and resolves its
     * `targetId` with `getConfigByShortId`, then with `getConfigByShort`. The result is posted to
     * the UI thread to show either the bound row or the not-bound row. Both rows open
     * `SimBindTargetFragment`; a bound target also passes `old` with `isModify` set to true.
     */
    private fun loadAssociation() {

        device?.apply {
            uniId?.let { devId ->
                val shortId = this.shortId

                runBackgroundTask {
                    val d = (network ?: currentNetwork)?.run {
                        val bindLinks = getPendingLinks(devId)
                        var recs = if (bindLinks.isNullOrEmpty()) {
                            null
                        } else {
                            bindLinks.first().run {
                                val d = (network ?: currentNetwork)?.getConfigByShortId(this.shortId)
                                val g = (network ?: currentNetwork)?.getByShortId(this.shortId)

                                if (d != null) {
                                    Target(d)
                                } else if (g != null) {
                                    Target(g)
                                } else {
                                    null
                                }
                            }
                        }
                        recs
                    }

                    runOnUiThread {
                        target = d
                        if (d != null) {
                            findViewById<TextView>(ViewIds.tvName)?.text = d.name()
                            Global.imageLoader.loadTargetIcon(d, findViewById<ImageView>(ViewIds.ivIcon)!!)
                            findViewById<LinearLayout>(ViewIds.llAssociate)?.setOnClickListener(
                                object : View.OnClickListener {
                                    override fun onClick(v: View?) {
                                        val args = Bundle().apply {
                                            putInt("shortId", shortId)
                                            putInt("position", 0)
                                            putString("name", device?.model ?: "")
                                            putString("old", d.uniId().toString())
                                            putBoolean("isModify", true)
                                            putIntArray("limit", intArrayOf(
                                                DeviceTypes.lightType
                                            ))
                                        }
                                        openFragmentWith(SimBindTargetFragment::class.java, args)
                                    }
                                }
                            )

                            findViewById<LinearLayout>(ViewIds.llNotAssociate)?.visibility = View.GONE
                            findViewById<LinearLayout>(ViewIds.llAssociate)?.visibility = View.VISIBLE
                        } else {
                            findViewById<LinearLayout>(ViewIds.llNotAssociate)?.visibility = View.VISIBLE
                            findViewById<LinearLayout>(ViewIds.llAssociate)?.visibility = View.GONE
                            findViewById<TextView>(ViewIds.tvAssociate)?.setOnClickListener(object : View.OnClickListener {

                                override fun onClick(v: View?) {
                                    val args = Bundle().apply {
                                        putInt("shortId", shortId)
                                        putInt("position", 0)
                                        putString("name", device?.model ?: "")
                                        putBoolean("isModify", false)
                                        putIntArray("limit", intArrayOf(
                                            DeviceTypes.lightType
                                        ))
                                    }
                                    openFragmentWith(SimBindTargetFragment::class.java, args)
                                }

                            })
                        }
                    }
                }
            }
        }
    }

    private val networkListener = object : NetworkEventDispatcher.NoOpNetworkListener() {

        override fun onDeviceStatusChanged(network: GlobalNetwork?, config: NetworkConfig.DeviceBaseConfig?, networkType: Int) {
            super.onDeviceStatusChanged(network, config, networkType)
            config?.let { c ->
                network?.let { net ->
                    if (net.localId == this@LightSensorFragment.network?.localId && c.devId == device?.uniId) {
                        val config = device?.configWithoutSync
                        val cycTime = config?.readLong(
                            80,
                            -1L
                        ) ?: -1L
                        // -1 is the default of `readLong`, so a missing entry is ignored. Any
                        // other value is cut to a Short; for example, 70000 becomes 4464.
                        if (cycTime == -1L) {
                            return
                        }
                        postIfAlive {
                            currentBrightness = cycTime.toShort()
                            updateCurrentBrightnessText()
                        }
                    }
                }
            }
        }
    }

    private fun updateCurrentBrightnessText() {
        // -1 shows the "reading" text instead of a number.
        findViewById<TextView>(ViewIds.tvNow)?.text = if (currentBrightness.toInt() != -1) {
            UiUtils.formatString(R.string.current_brightness,
                currentBrightness
            )
        } else {
            UiUtils.getStringRes(R.string.reading_current_brightness)
        }
    }

    // Looked-up views are cached until the view is destroyed
    private var viewCache: HashMap<Int, View?>? = null

    @Suppress("UNCHECKED_CAST")
    fun <T : View> findViewById(id: Int): T? {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        var cached = cache[id]
        if (cached == null) {
            val root = view ?: return null
            cached = root.findViewById<View>(id)
            cache[id] = cached
        }
        return cached as T?
    }

    fun clearFindViewByIdCache() {
        viewCache?.clear()
    }
}

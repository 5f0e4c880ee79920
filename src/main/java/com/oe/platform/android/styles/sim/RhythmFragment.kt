/*
 * Edits a 24-row table of per-hour white levels (temperature and dimming) for one device or group,
 * and writes it to the network as "rhythm" schedule entries. onShown loads the existing rhythm
 * configs into both values and savedValues. The adapter's dialog edits only values. On save,
 * hasChanges compares the two maps. If they differ, one TransLongQuery is sent per loaded entry,
 * and responseListener calls sendSchedule once every reply is counted. A preview loop pushes
 * stored levels to the target hour by hour, and the chart button hands values to
 * RhythmChartFragment through Global.
 */
package com.oe.platform.android.styles.sim

import android.app.ProgressDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.constant.Global
import com.oe.platform.android.util.PermissionUtil
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.replace.LinearLayoutManager
import com.peldebex.widget.dialog.MessageDialog
import com.ws.up.frame.TransactionQueue
import com.ws.up.frame.UniId
import com.ws.up.frame.actions.ActContext.RGBCWContext
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetTrans
import com.ws.up.frame.network.NetworkConfig
import com.ws.up.frame.network.NetworkConfig.CreateRunItem
import com.ws.utils.TaskPool
import com.ws.utils.Util
import com.ws.utils.Util.CwLevel
import com.ws.utils.logging.Logger
import kotlin.math.roundToInt

/**
 * Needs arguments carrying the short id under "id" and optionally "isGroup"; a missing bundle
 * throws at the !! in onContentViewCreated.
 */
class RhythmFragment : TitleBarFragment() {

    // Views of frag_sim_rhythm, looked up in the current view.
    private val llTitle get() = requireView().findViewById<LinearLayout>(R.id.llTitle)
    private val ivBack get() = requireView().findViewById<View>(R.id.ivBack)
    private val tvChart get() = requireView().findViewById<TextView>(R.id.tvChart)
    private val rv get() = view?.findViewById<RecyclerView>(R.id.rv)
    private val tvDefault get() = requireView().findViewById<TextView>(R.id.tvDefault)
    private val tvPreview get() = requireView().findViewById<TextView>(R.id.tvPreview)
    private val tvOk get() = requireView().findViewById<TextView>(R.id.tvOk)

    /**
     * Created on the first save and reused after that; dismissed by the batch listener or by
     * responseListener.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Counters for one TransLongQuery round; saveSchedule resets them, and responseListener
     * changes them only inside synchronized(this@RhythmFragment).
     */
    private var failCount = 0
    private var responseCount = 0
    private var totalCount = 0
    /**
     * A short id; it goes through getIdByShortId when loading and sending, but is passed to
     * SdkUtil.setColorXy unchanged.
     */
    private var targetId = 0
    private var isGroup = false
    /**
     * The preview cursor over keys 0..23; it is kept when a preview stops, so the next preview
     * resumes from there.
     */
    private var hourIndex = 0

    override fun createTitleBar(): LinearLayout {
        return llTitle
    }

    override fun createContentView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        savedInstanceState: Bundle?
    ): LinearLayout {
        return layoutInflater.inflate(R.layout.frag_sim_rhythm, viewGroup, false) as LinearLayout
    }

    override fun onContentViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onContentViewCreated(v, savedInstanceState)
        ivBack.setOnClickListener {
            this@RhythmFragment.popBackStackSafely()
        }
        val bundle: Bundle? = getArguments()
        // Bundle.getInt returns 0 when "id" is absent.
        targetId = bundle!!.getInt("id")
        isGroup = bundle.getBoolean("isGroup", isGroup)
        rv?.adapter = RhythmAdapter()
        rv?.layoutManager = LinearLayoutManager(
            v.context
        )
        rv?.addItemDecoration(UiUtils.createHorizontalDivider(v.context))
        // firstLoad is an instance field, so recreating the view on the same fragment does not
        // reload from the network.
        if (firstLoad) {
            firstLoad = false
            onShown()
        }
        tvDefault.setOnClickListener {
            if (SdkUtil.checkAdminPermission(true)) {
                // Fills all 24 keys but leaves savedValues alone, so hasChanges reports a
                // difference unless the stored levels already match the defaults.
                values.clear()
                values.putAll(defaultValues)
                rv?.adapter?.notifyDataSetChanged()
            }
        }
        tvOk.setOnClickListener { view ->
            if (SdkUtil.checkAdminPermission(true)) {
                if (!PermissionUtil.isNetworkAvailable(view.context)) {
                    UiUtils.showShortToastRes(R.string.network_not_available)
                } else {
                    saveSchedule(view)
                }
            }
        }
        tvPreview.setOnClickListener { view ->
            view.isSelected = !view.isSelected
            tvPreview.setText(if (view.isSelected) R.string.previewing else R.string.preview)
            // previewing is the inverse of the button state; it must be false before the task
            // runs, or the task's scan loop is skipped.
            previewing = !view.isSelected
            if (view.isSelected) {
                TaskPool.getSerialPool().schedule(previewTask, delayMs, 0)
            } else {
                TaskPool.getSerialPool().cancel(previewTask)
            }
        }
        tvChart.setOnClickListener {
            // The chart reads the table from Global, so the current map has to be set before the
            // chart fragment opens.
            Global.setPendingValue(
                values
            )
            openFragment(RhythmChartFragment::class.java)
        }
    }

    /**
     * Uses map equality first, then compares temp and dim field by field. Entries whose fields
     * match therefore count as unchanged even if CwLevel equality says otherwise. Example: saved
     * {7}, edited {7, 8} gives a size mismatch, so the result is true.
     */
    private fun hasChanges(): Boolean {
        if (savedValues == values) {
            return false
        }
        if (savedValues.size != values.size) {
            return true
        }
        for ((key, value) in values) {
            val cwLevel = savedValues[key]
            if (cwLevel == null || cwLevel.temp != value.temp || cwLevel.dim != value.dim) {
                return true
            }
        }
        return false
    }

    /**
     * Builds one CreateRunItem per entry in values and sends them all in a single batch. Each item
     * gets createUtc = now + n, so the timestamps differ by 1 ms. Those values are what a later
     * TransLongQuery in saveSchedule uses to address the items.
     */
    private fun sendSchedule(globalNetwork: GlobalNetwork?, shortId: Int) {
        if (globalNetwork != null) {
            var currentTimeMillis: Long = System.currentTimeMillis()
            val items = ArrayList<CreateRunItem>()
            for ((key, value) in values) {
                val createRunItem = CreateRunItem()
                createRunItem.networkId = globalNetwork.localId
                val nextUtc: Long = currentTimeMillis + 1
                createRunItem.createUtc = currentTimeMillis
                createRunItem.targetId = globalNetwork.getIdByShortId(shortId)
                createRunItem.targetShortId = shortId
                createRunItem.targetType = (if (isGroup) "group" else "dev")
                createRunItem.category = "rhythm"
                createRunItem.action = NetworkConfig.ActionConfig.RgbcwConfig(RGBCWContext(value))
                // Each key is its row's hour; the offset is milliseconds from midnight, so key 7
                // gives 07:00, 25,200,000 ms.
                createRunItem.setWeeklyBits(0xFF.toByte(), key * 60 * 60 * 1000L)
                items.add(createRunItem)
                currentTimeMillis = nextUtc
            }
            val transBatchRequest = NetTrans.TransRunBatchRequest(items)
            transBatchRequest.setListener(object : TransactionQueue.ErrorListener<NetTrans> {
                // Whatever code the batch reports, the dialog closes and the screen is left.
                override fun onError(trans: NetTrans?, err: Int, msg: String?) {
                    postIfAlive {
                        progressDialog?.dismiss()
                        popBackStackSafely()
                    }
                }
            })
            executeAdminTrans(transBatchRequest)
        }
    }

    private fun saveSchedule(view: View) {
        val localNetwork: GlobalNetwork? = network ?: getCurrentNetwork()
        if (localNetwork != null) {
            if (hasChanges()) {
                // Reuses the dialog from an earlier save instead of stacking a new one.
                val progress: ProgressDialog = this.progressDialog ?: ProgressDialog(view.context)
                progress.setMessage(UiUtils.getStringRes(R.string.processing))
                progress.show()
                progressDialog = progress
                val network = localNetwork
                runBackgroundTask {
                    // Previously loaded entries are queried by their createUtc first. In this path
                    // sendSchedule runs from responseListener after the last reply, not here.
                    if (scheduleItems.isNotEmpty()) {
                        failCount = 0
                        responseCount = 0
                        // totalCount is set before any request is submitted, so the listener's
                        // completion check never compares against a stale total.
                        totalCount = scheduleItems.size
                        for (createRunItem in scheduleItems) {
                            val longQueryRequest = NetTrans.TransLongQuery(createRunItem.createUtc)
                            longQueryRequest.setListener(responseListener)
                            executeAdminTrans(longQueryRequest)
                        }
                        return@runBackgroundTask
                    }
                    sendSchedule(
                        network,
                        targetId
                    )
                }
            } else {
                // Nothing was edited, so no request is sent and the screen closes.
                this.popBackStackSafely()
            }
        }
    }

    override fun onShown() {
        super.onShown()
        // The network lookups run off the UI thread; only the map updates are posted back through
        // postIfAlive.
        runBackgroundTask {
            val localNetwork: GlobalNetwork? = network
            if (localNetwork != null) {
                val targetUniId: UniId? = localNetwork.getIdByShortId(targetId)
                if (targetUniId != null) {
                    // Keeps only rhythm entries that carry an RGBCW action whose first node has
                    // color or white and that start on minute 0 or 30.
                    val rhythmItems: List<CreateRunItem>? = network?.getTargetConfigs(targetUniId, null)?.filter {
                        val context = it.action.toAction()
                        it.category == "rhythm" && context is RGBCWContext &&
                            context.state.nodes.isNotEmpty() &&
                            (context.state.nodes[0].hasColor() || context.state.nodes[0].hasCoolWarm()) &&
                            (it.minute == 0 || it.minute == 30)
                    }
                    postIfAlive {
                        // values is cleared even when nothing matched, which leaves all rows
                        // blank. savedValues is only overwritten hour by hour, never cleared.
                        values.clear()
                        if (rhythmItems != null && !rhythmItems.isEmpty()) {
                            scheduleItems.clear()
                            scheduleItems.addAll(rhythmItems)
                            for (createRunItem in scheduleItems) {
                                val rgbcw = createRunItem.action.toAction() as RGBCWContext
                                val cwLevel: Util.CwLevel =
                                    rgbcw.state.nodes[0].getCoolWarm()
                                // Both maps hold the same CwLevel object. Edits replace the entry
                                // in values rather than mutating it, so savedValues keeps the
                                // loaded level.
                                values[createRunItem.hour] = cwLevel
                                savedValues[createRunItem.hour] = cwLevel
                            }
                        }
                        rv?.adapter?.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    override fun onPaused() {
        super.onPaused()
        // Setting previewing true ends any scan loop, and the pending task is cancelled so nothing
        // more is sent after hiding.
        previewing = true
        TaskPool.getSerialPool().cancel(previewTask)
    }

    inner class RhythmAdapter :
        RecyclerView.Adapter<RhythmViewHolder>() {
        /**
         * One dialog is shared by all rows and created on the first click.
         */
        private var dialog: AlertDialog? = null
        override fun onCreateViewHolder(
            viewGroup: ViewGroup,
            i: Int
        ): RhythmViewHolder {
            return RhythmViewHolder(
                LayoutInflater.from(viewGroup.context).inflate(
                    R.layout.item_rhythm,
                    viewGroup,
                    false
                )
            )
        }

        override fun onBindViewHolder(
            rhythmViewHolder: RhythmViewHolder,
            i: Int
        ) {
            // Row 7 shows "07:00" and row 13 shows "13:00"; a row with no key in values shows
            // blank levels.
            rhythmViewHolder.timeView.text = "${if (i < 10) "0" else ""}$i:00"
            val cwLevel: Util.CwLevel? = values[i]
            if (cwLevel == null) {
                rhythmViewHolder.dimView.text = ""
                rhythmViewHolder.colorTempView.text = ""
            } else {
                // dim is a fraction, so 0.5 is shown as 50.
                rhythmViewHolder.dimView.text = UiUtils.formatString(
                    R.string.dim,
                    (cwLevel.dim * 100).roundToInt()
                )
                // Maps temp 1.0 to 2700 K and 0.0 to 6000 K, rounded to 100 K. Example: temp
                // 0.6061 gives 0.3939 × 3300 = 1300, then 13 × 100 + 2700 = 4000 K.
                rhythmViewHolder.colorTempView.text = UiUtils.formatString(
                    R.string.color_temp_n_k,
                    (((1 - cwLevel.temp) * 3300) / 100.0).roundToInt() * 100 + 2700
                )
                // The temperature is hidden for rows whose dimming is exactly zero.
                rhythmViewHolder.colorTempView.visibility =
                    if (cwLevel.dim == 0.0) View.GONE else View.VISIBLE
            }
            rhythmViewHolder.itemView.setOnClickListener { view ->
                if (SdkUtil.checkAdminPermission(true)) {
                    val dialog2 = dialog ?: AlertDialog.Builder(
                        view.context
                    ).setView(R.layout.dialog_rhythm).create()
                    // The show listener is replaced on every click, so the shared dialog's OK
                    // button writes to the row clicked last.
                    dialog2.setOnShowListener { dialogInterface ->
                        val etDim: EditText? = dialog2.window?.findViewById(R.id.etDim)
                        val etColorTemp: EditText? = dialog2.window?.findViewById(R.id.etColorTemp)
                        dialog2.window?.findViewById<TextView>(R.id.tvCancel)?.setOnClickListener {
                            dialog2.dismiss()
                        }
                        dialog2.window?.findViewById<TextView>(R.id.tvOk)?.setOnClickListener(label@ {
                            val dimText: String? = etDim?.text?.toString()
                            if (TextUtils.isEmpty(dimText)) {
                                UiUtils.showShortToastRes(R.string.input_cannot_be_empty)
                                return@label
                            }
                            val colorTempText: String? = etColorTemp?.text?.toString()
                            if (TextUtils.isEmpty(colorTempText)) {
                                UiUtils.showShortToastRes(R.string.input_cannot_be_empty)
                                return@label
                            }
                            val dim: Int
                            val colorTemp: Int
                            try {
                                dim = dimText!!.toInt()
                                colorTemp = colorTempText!!.toInt()
                                // The same ranges as the display mapping: 0–100 percent and
                                // 2700–6000 K. Non-numeric input falls into the catch below.
                                if (dim < 0 || dim > 100 || colorTemp < 2700 || colorTemp > 6000) {
                                    UiUtils.showShortToastRes(R.string.rhythm_value_limit)
                                    return@label
                                }
                            } catch (e: Exception) {
                                UiUtils.showShortToastRes(R.string.rhythm_value_limit)
                                return@label
                            }
                            // This is the inverse of the display formula. Example: 4000 K and 50
                            // gives temp 1 − 1300/3300 = 0.606 and dim 0.5.
                            values[i] = CwLevel(
                                1.0 - ((colorTemp - 2700.0) / 3300.0),
                                dim / 100.0
                            )
                            dialog?.dismiss()
                            notifyItemChanged(i)
                        })
                    }
                    dialog = dialog2
                    dialog2.show()
                }
            }
        }

        override fun getItemCount(): Int {
            // Always 24 rows, one per key 0..23 of values.
            return 24
        }
    }

    /**
     * Holds the three text views of item_rhythm for each row.
     */
    inner class RhythmViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val dimView: TextView = view.findViewById(R.id.tvDim)
        val timeView: TextView = view.findViewById(R.id.tvTime)
        val colorTempView: TextView = view.findViewById(R.id.tvColorTemp)
    }

    // Default level for each hour of the day
    private val defaultValues: HashMap<Int, CwLevel> = HashMap()
    /**
     * The rhythm entries from the last load; a non-empty list makes the next save query each
     * entry's createUtc before sending.
     */
    private var scheduleItems = ArrayList<CreateRunItem>()
    /**
     * The table being edited, keyed 0..23. A missing key shows a blank row and produces no
     * schedule item.
     */
    private var values: HashMap<Int, CwLevel> = HashMap()
    /**
     * The levels as last loaded from the network; hasChanges compares values against this map.
     */
    private var savedValues: HashMap<Int, CwLevel> = HashMap()
    /**
     * The delay passed to postDelayed when a preview starts.
     */
    private var delayMs = 2000L

    // Set while no preview is running; stops the preview loop
    @Volatile
    private var previewing = true

    // Applies the next configured hour's level to the target
    private val previewTask: Runnable =
        Runnable {
            // Wraps the cursor before scanning, so the scan always starts within 0..23.
            if (hourIndex >= 24) {
                hourIndex = 0
            }
            var cwLevel: CwLevel? = null
            var scanned = 0
            // Steps forward until it finds an hour that has a level, wrapping at 24, for at most
            // one full pass. The scan stops at once if previewing becomes true.
            while (cwLevel == null && !previewing && scanned < 24) {
                cwLevel = values[hourIndex]
                hourIndex += 1
                scanned += 1
                if (hourIndex >= 24) {
                    hourIndex = 0
                }
            }
            if (cwLevel != null) {
                // Sends the found temp and dim straight to the target's short id.
                SdkUtil.setColorXy(targetId, cwLevel.temp, cwLevel.dim)
            }
        }
    /**
     * Counts the replies from the TransLongQuery round started in saveSchedule. Replies may
     * arrive on other threads, so the counters are updated under the fragment's lock.
     */
    private var responseListener: TransactionQueue.ErrorListener<NetTrans> =
        object : TransactionQueue.ErrorListener<NetTrans> {
            override fun onError(trans: NetTrans?, rspCode: Int, msg: String?) {
                synchronized(this@RhythmFragment) {
                    this@RhythmFragment.responseCount += 1
                    Logger.debug(fragmentName, "处理了$responseCount.................")
                    // Only replies whose code differs from ERROR_NONE add to failCount.
                    if (rspCode != TransactionQueue.ERROR_NONE) {
                        this@RhythmFragment.failCount += 1
                    }
                    // Acts once, when the reply count reaches the total set before submitting. If
                    // every reply failed, a dialog shows the last code. Otherwise a TransLongQuery
                    // reply triggers sendSchedule, and any other reply closes the screen.
                    if (this@RhythmFragment.responseCount >= this@RhythmFragment.totalCount) {
                        if (this@RhythmFragment.failCount == this@RhythmFragment.responseCount) {
                            runOnUiThread {
                                progressDialog?.dismiss()
                                val context = context ?: return@runOnUiThread
                                MessageDialog(context).let {
                                    it.setMessage(UiUtils.formatString(R.string.network_request_failed, rspCode))
                                    it.setCancelVisible(false)
                                    it.setButtonListener { dialog, _ -> dialog.dismiss() }
                                    it.show()
                                }
                            }
                        } else if (trans is NetTrans.TransLongQuery) {
                            sendSchedule(network, targetId)
                        } else {
                            postIfAlive {
                                popBackStackSafely()
                                progressDialog?.dismiss()
                            }
                        }
                    }
                }
            }
        }

    /**
     * The defaults follow the display formula. Temp 1.0 is 2700 K and temp 0.0 is 6000 K. Hour 9
     * is 0.606, which gives 4000 K at full dimming, and hours 0–5 and 23 are off.
     */
    init {
        defaultValues[0] = CwLevel(1.0, 0.0)
        defaultValues[1] = CwLevel(1.0, 0.0)
        defaultValues[2] = CwLevel(1.0, 0.0)
        defaultValues[3] = CwLevel(1.0, 0.0)
        defaultValues[4] = CwLevel(1.0, 0.0)
        defaultValues[5] = CwLevel(1.0, 0.0)
        defaultValues[6] = CwLevel(0.9090909090909091, 0.0)
        defaultValues[7] = CwLevel(0.8181818181818181, 0.5)
        defaultValues[8] = CwLevel(0.7272727272727273, 0.75)
        defaultValues[9] = CwLevel(0.6060606060606061, 1.0)
        defaultValues[10] = CwLevel(0.303030303030303, 1.0)
        defaultValues[11] = CwLevel(0.0, 1.0)
        defaultValues[12] = CwLevel(0.0, 1.0)
        defaultValues[13] = CwLevel(0.18181818181818177, 1.0)
        defaultValues[14] = CwLevel(0.3939393939393939, 0.75)
        defaultValues[15] = CwLevel(0.6060606060606061, 0.5)
        defaultValues[16] = CwLevel(0.7272727272727273, 0.5)
        defaultValues[17] = CwLevel(0.8181818181818181, 0.5)
        defaultValues[18] = CwLevel(0.9090909090909091, 0.5)
        defaultValues[19] = CwLevel(0.9696969696969697, 0.36)
        defaultValues[20] = CwLevel(1.0, 0.24)
        defaultValues[21] = CwLevel(1.0, 0.1)
        defaultValues[22] = CwLevel(1.0, 0.1)
        defaultValues[23] = CwLevel(1.0, 0.0)
    }

    /**
     * Cleared by the first onContentViewCreated so that onShown is triggered from there only once
     * per fragment instance.
     */
    private var firstLoad = true
}

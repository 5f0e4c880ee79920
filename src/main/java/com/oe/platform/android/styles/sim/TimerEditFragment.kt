/*
 * Adds or edits one timer. A device timer lives in a slot of the device (TimerCache, EasyTimerProt);
 * an online timer of a device, group, room or scene lives on the server (CreateRunItem). What it
 * edits comes through Global's extras: under getTimerKey() an existing TimerCache.TimerItem or
 * CreateRunItem, under getTargetKey() the Target of a new one. A new device timer also gets its
 * free slot as "usablePosition" (and "sterilization" on panels); without a slot a new timer is an
 * online one. "type" is the target's device type, which decides the actions TimerDialog offers.
 * The page picks the time, the weekdays it repeats on (none: once, at the next such time), the
 * action and, online, the timer group; save writes the timer, delete removes an existing one.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.common.TimerCache
import com.oe.platform.android.constant.Global
import com.oe.platform.android.entity.Target
import com.oe.platform.android.q.TimerDialog
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.peldebex.widget.dialog.MessageDialog
import com.ws.up.base.protocol.BaseProt
import com.ws.up.frame.ErrorCodeNames
import com.ws.up.frame.ProcCodes
import com.ws.up.frame.TransactionQueue
import com.ws.up.frame.actions.ActContext
import com.ws.up.frame.device.BaseDevice
import com.ws.up.frame.network.NetTrans
import com.ws.up.frame.network.NetworkConfig
import com.ws.utils.ErrorCodes
import com.ws.utils.Util
import java.util.Calendar

/**
 * Keeps its fields across view rebuilds, because Global's extras are removed when they are read
 * and could not be read a second time.
 */
class TimerEditFragment : TitleBarFragment() {
    private var target: Target? = null
    private var localItem: TimerCache.TimerItem? = null
    private var onlineItem: NetworkConfig.CreateRunItem? = null
    /** Slot of a device timer; -1 makes the timer an online one. */
    private var position = -1
    /**
     * The device type passed to TimerDialog; it comes from the "type" argument, falling back to
     * the target's raw type.
     */
    private var type = 0
    /**
     * Set from the "sterilization" argument; when true, the action row picks on/off and a duration
     * instead of a light action.
     */
    private var sterilization = false
    /** The chosen action: TimerDialog's mode (0 on, 1 off, 2 colour, 3 cool/warm) and state. */
    private var mode = 0
    private var state: DoubleArray? = null
    /**
     * The online action; it starts as on and is replaced by the edited item's action or by
     * pickAction.
     */
    private var onlineAction: NetworkConfig.ActionConfig = NetworkConfig.ActionConfig.OnOffConfig(true)
    private var sterilizationOn = true
    /**
     * Starts at 30 minutes, the first entry of DURATIONS.
     */
    private var sterilizationMinutes = 30
    private var firstLoad = true

    override fun createTitleBar(): RelativeLayout = requireView().findViewById(ViewIds.rlTitle)

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
            inflater.inflate(R.layout.frag_sim_edit_timer, container, false) as LinearLayout

    override fun onContentViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)
        // Only the first view creation reads the extras; later rebuilds keep the values read then.
        if (firstLoad) {
            firstLoad = false
            when (val timer = Global.removeExtra(getTimerKey())) {
                is TimerCache.TimerItem -> localItem = timer
                is NetworkConfig.CreateRunItem -> onlineItem = timer
            }
            target = Global.removeExtra(getTargetKey()) as? Target
            // An existing local timer's slot wins, then the argument, else -1, which makes the
            // timer an online one.
            position = localItem?.position ?: arguments?.getInt("usablePosition", -1) ?: -1
            type = arguments?.getInt("type", target?.rawType() ?: 0) ?: 0
            sterilization = arguments?.getBoolean("sterilization", false) ?: false
            localItem?.protocol?.let { readAction(it) }
            onlineItem?.let { onlineAction = it.action }
        }
        // Nothing to edit and no target to create a timer for, so the page closes.
        if (localItem == null && onlineItem == null && target == null) {
            popBackStackSafely()
            return
        }
        requireView().findViewById<View>(ViewIds.ivBack).setOnClickListener { popBackStackSafely() }
        target?.let { requireView().findViewById<TextView>(ViewIds.tvTitle).text = it.name() }

        val hour = requireView().findViewById<NumberPicker>(R.id.npHour)
        val minute = requireView().findViewById<NumberPicker>(R.id.npMinute)
        hour.minValue = 0
        hour.maxValue = 23
        minute.minValue = 0
        minute.maxValue = 59
        val days = BooleanArray(7)
        val now = Calendar.getInstance()
        // The pickers start at the current time; an existing timer then overwrites them below.
        hour.value = now.get(Calendar.HOUR_OF_DAY)
        minute.value = now.get(Calendar.MINUTE)
        localItem?.protocol?.let { prot ->
            if (prot.noRepeatFlag()) {
                // A one-shot device timer stores its moment in seconds, so it is multiplied by
                // 1000 before the local hour and minute are read from it.
                now.timeInMillis = prot.toLong() * 1000
                hour.value = now.get(Calendar.HOUR_OF_DAY)
                minute.value = now.get(Calendar.MINUTE)
            } else {
                hour.value = prot.hour
                minute.value = prot.minute
                // Bit i of the repeat byte checks day i; for example 0x05 sets days[0] and
                // days[2].
                for (i in 0..6) days[i] = prot.weekRepeatByte.toInt() and (1 shl i) != 0
            }
        }
        onlineItem?.let { item ->
            hour.value = item.hour
            minute.value = item.minute
            if (item.type == NetworkConfig.TimerType.WEEKLY) item.weeklyDays.copyInto(days)
        }
        val week = requireView().findViewById<LinearLayout>(R.id.llWeek)
        for (i in 0..6) (week.getChildAt(i) as CheckBox).isChecked = days[i]

        val name = requireView().findViewById<EditText>(ViewIds.etName)
        // The name field is shown only for online timers (position below 0).
        name.visibility = if (position < 0) View.VISIBLE else View.GONE
        onlineItem?.let { name.setText(it.name) }
        // A scene timer runs the scene, so there is no action to pick.
        val isScene = target?.isScene() == true || onlineItem?.targetType == "scene"
        requireView().findViewById<View>(R.id.llAction).visibility = if (isScene) View.GONE else View.VISIBLE
        requireView().findViewById<View>(R.id.llAction).setOnClickListener {
            if (sterilization) pickSterilization() else pickAction()
        }
        showAction()

        requireView().findViewById<TextView>(ViewIds.tvOk).setOnClickListener {
            if (!SdkUtil.checkAdminPermission(true)) return@setOnClickListener
            // The days are read back from the checkboxes only when saving, so earlier taps need no
            // handlers of their own.
            for (i in 0..6) days[i] = (week.getChildAt(i) as CheckBox).isChecked
            if (position >= 0) saveLocal(hour.value, minute.value, days) else saveOnline(hour.value, minute.value, days, name.text.toString())
        }
        val delete = requireView().findViewById<TextView>(ViewIds.tvDelete)
        delete.visibility = if (localItem != null || onlineItem != null) View.VISIBLE else View.GONE
        delete.setOnClickListener {
            if (!SdkUtil.checkAdminPermission(true)) return@setOnClickListener
            val dialog = MessageDialog(activity ?: return@setOnClickListener)
            dialog.setTitle(R.string.cozy_tips)
            dialog.setMessage(R.string.sure_to_delete_timer)
            dialog.setButtonListener { d, which ->
                d.dismiss()
                if (which == 1) delete()
            }
            dialog.show()
        }
        // Added on every view creation and removed in onViewDestroyedHook, so a live view holds a
        // single registration.
        TimerCache.getInstance().addListener(timerListener)
    }

    override fun onViewDestroyedHook() {
        super.onViewDestroyedHook()
        // Removed after the base teardown has run.
        TimerCache.getInstance().removeListener(timerListener)
    }

    /** The mode and state of a device timer's action byte pair. */
    private fun readAction(prot: BaseProt.ModeProt.EasyTimerProt) {
        val cmd = prot.cmd.toInt()
        // The high bit marks a sterilisation timer: bit 0x40 is on/off and the low 6 bits of cmd
        // above the 8 bits of args give the minutes; cmd 0xC1 with args 0x68 gives on for 0x168 =
        // 360 minutes.
        if (cmd and 0x80 != 0) {
            sterilizationOn = cmd and 0x40 != 0
            sterilizationMinutes = ((cmd and 0x3F) shl 8) or (prot.args.toInt() and 0xFF)
            return
        }
        // The device's command codes are swapped relative to the modes: cmd 0 (off) becomes mode 1
        // and cmd 1 (on) becomes mode 0, while 2 and 3 pass through unchanged.
        mode = when (cmd) { 0 -> 1; 1 -> 0; else -> cmd }
        // The colour modes keep their values in the same order TimerDialog hands them over, so
        // saveLocal can rebuild the UIColor or CwLevel from state.
        state = when (mode) {
            2 -> prot.color?.let { doubleArrayOf(it.hue, it.saturation, it.brightness) }
            3 -> prot.coolWarm?.let { doubleArrayOf(it.temperature, it.brightness) }
            else -> null
        }
    }

    private fun showAction() {
        val text = requireView().findViewById<TextView>(ViewIds.tvAction)
        // The sterilisation text is used on panels, or when an existing local timer's command has
        // the high bit set.
        if (sterilization || localItem?.protocol?.cmd?.toInt()?.and(0x80) == 0x80) {
            text.text = UiUtils.formatString(R.string.execute_sterilization,
                    UiUtils.getStringRes(if (sterilizationOn) R.string.open_style else R.string.close_style),
                    UiUtils.getStringRes(DURATION_TEXTS[DURATIONS.indexOfFirst { it >= sterilizationMinutes }.let { if (it < 0) DURATIONS.size - 1 else it }]))
            return
        }
        val action = onlineAction
        // Online timers describe onlineAction; device timers describe mode, where any mode above 2
        // reads as cool/warm.
        text.setText(if (position < 0) when {
            action is NetworkConfig.ActionConfig.OnOffConfig -> if (action.onOff) R.string.on else R.string.off
            action is NetworkConfig.ActionConfig.RgbcwConfig && action.rgbcw.state.nodes.firstOrNull()?.hasColor() == true -> R.string.color_light
            else -> R.string.cool_warm_light
        } else when (mode) { 0 -> R.string.on; 1 -> R.string.off; 2 -> R.string.color_light; else -> R.string.cool_warm_light })
    }

    private fun pickAction() {
        val dialog = TimerDialog(activity ?: return, type)
        target?.let { dialog.setTargetId(it.shortId()) }
        dialog.setStateListener { how, st ->
            // "None" (4) leaves the action as it was.
            if (how in 0..3 && (how < 2 || st != null)) {
                mode = how
                state = st
                // Both the device fields (mode, state) and the online action are updated,
                // whichever kind of timer this is.
                onlineAction = when (how) {
                    0, 1 -> NetworkConfig.ActionConfig.OnOffConfig(how == 0)
                    2 -> NetworkConfig.ActionConfig.RgbcwConfig(ActContext.RGBCWContext(Util.UIColor(st!![0], st[1], st[2])))
                    else -> NetworkConfig.ActionConfig.RgbcwConfig(ActContext.RGBCWContext(Util.CwLevel(st!![0], st[1])))
                }
                showAction()
            }
        }
        dialog.show()
    }

    /** Panels' sterilisation: on or off, then for how long. */
    private fun pickSterilization() {
        val context = context ?: return
        // The first choice (index 0) means on; the second list then sets the minutes from
        // DURATIONS at the same index as the picked text.
        AlertDialog.Builder(context).setItems(arrayOf(getString(R.string.open_style), getString(R.string.close_style))) { d, which ->
            d.dismiss()
            sterilizationOn = which == 0
            AlertDialog.Builder(context).setItems(DURATION_TEXTS.map { getString(it) }.toTypedArray()) { d2, i ->
                d2.dismiss()
                sterilizationMinutes = DURATIONS[i]
                showAction()
            }.show()
        }.show()
    }

    /** The next time the clock shows hour:minute, today or tomorrow. */
    private fun nextOccurrence(hour: Int, minute: Int): Long {
        val c = Calendar.getInstance()
        c.set(Calendar.HOUR_OF_DAY, hour)
        c.set(Calendar.MINUTE, minute)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        // A time that is not later than now moves to tomorrow: at 08:00:20, picking 08:00 gives
        // tomorrow at 08:00.
        if (c.timeInMillis <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_MONTH, 1)
        return c.timeInMillis
    }

    private fun device(): BaseDevice? {
        // An existing timer names its device through devId; a new one uses the target's id.
        val id = localItem?.devId ?: target?.uniId() ?: return null
        return network?.getDeviceOf(id)
    }

    private fun saveLocal(hour: Int, minute: Int, days: BooleanArray) {
        val dev = device()
        val net = network
        if (dev == null || net == null) {
            UiUtils.showShortToastRes(R.string.device_offline)
            return
        }
        // Edits a clone of the existing protocol, or a fresh one for a new timer.
        val prot = localItem?.protocol?.clone() ?: BaseProt.ModeProt.EasyTimerProt()
        // With at least one day checked, bits follow the days (days 0 and 2 give 0x05) and only
        // the clock time is stored; with none, the timer fires once at the next occurrence, given
        // in seconds.
        if (days.any { it }) {
            var bits = 0
            for (i in 0..6) if (days[i]) bits = bits or (1 shl i)
            prot.setWeekBits(bits.toByte())
            prot.setRepeatFlag(true)
            prot.setTime(hour, minute, 0)
        } else {
            prot.setFromLong(nextOccurrence(hour, minute) / 1000)
        }
        prot.setIndex(position)
        prot.setValid(true)
        // This encodes the same layout readAction decodes: 240 minutes on gives cmd 0xC0 and args
        // 0xF0.
        if (sterilization || prot.cmd.toInt() and 0x80 != 0) {
            prot.cmd = (0x80 or (if (sterilizationOn) 0x40 else 0) or ((sterilizationMinutes shr 8) and 0x3F)).toByte()
            prot.args = (sterilizationMinutes and 0xFF).toByte()
        } else {
            val st = state
            when {
                mode == 2 && st != null -> prot.setColor(Util.UIColor(st[0], st[1], st[2]))
                mode == 3 && st != null -> prot.setCoolWarm(Util.CwLevel(st[0], st[1]))
                else -> {
                    // Reverses readAction's swap: mode 1 (off) writes cmd 0, and any other mode
                    // that reaches here writes cmd 1.
                    prot.cmd = (if (mode == 1) 0 else 1).toByte()
                    prot.args = 0
                }
            }
        }
        val config = dev.currentConfig()
        // The device's answer comes back later through timerListener, which closes the page or
        // shows the error.
        TimerCache.getInstance().switchTimer(dev, TimerCache.TimerItem(net.localId, config.devId, prot, config.resolvedType))
    }

    private fun saveOnline(hour: Int, minute: Int, days: BooleanArray, groupName: String) {
        val net = network ?: return
        // A new online item takes its target id, short id and kind from the target; without a
        // target the save does nothing.
        val item = onlineItem ?: NetworkConfig.CreateRunItem(net.localId).also { item ->
            val t = target ?: return
            item.targetId = t.uniId()
            item.targetShortId = t.shortId()
            item.targetType = when {
                t.isGroup() -> "group"
                t.isTag() -> "tag"
                t.isScene() -> "scene"
                else -> "dev"
            }
        }
        item.name = groupName
        item.action = onlineAction
        // A weekly timer gets its time as milliseconds after midnight, so 07:30 gives (7·60 +
        // 30)·60 000 = 27 000 000; a one-off timer gets the absolute moment of its next
        // occurrence.
        if (days.any { it }) item.setWeekly(days, (hour * 60L + minute) * 60_000L) else item.setOnce(nextOccurrence(hour, minute))
        // A new item is sent as TransRunQuery and an existing one as TransRunRequest.
        val trans = if (onlineItem == null) NetTrans.TransRunQuery(item) else NetTrans.TransRunRequest(item)
        send(trans)
    }

    private fun delete() {
        val online = onlineItem
        val local = localItem
        if (online != null) {
            // An online timer is deleted by its createUtc; a local one goes through TimerCache,
            // and its answer arrives at timerListener.
            send(NetTrans.TransLongQuery(online.createUtc))
        } else if (local != null) {
            TimerCache.getInstance().deleteTimer(device() ?: return, local)
        }
    }

    private fun send(trans: NetTrans) {
        trans.setListener(TransactionQueue.ErrorListener { _, code, _ -> postIfAlive { done(code) } })
        SdkUtil.sendRequest(trans)
    }

    /**
     * Shared by the online transactions and the device answers: success closes the page, while a
     * failure keeps it open so the user can try again.
     */
    private fun done(code: Int) {
        if (code == ErrorCodes.CommonCodes.ok) {
            UiUtils.showShortToastRes(R.string.operate_success)
            popBackStackSafely()
        } else {
            UiUtils.showShortToast(ErrorCodeNames.getMessage(code) + ": " + code)
        }
    }

    /** The device's answer to a save (a switch that is not the list's toggle) or a delete. */
    private val timerListener = object : TimerCache.TimerListenerAdapter() {
        override fun onSwitchFailure(dev: BaseDevice?, item: TimerCache.TimerItem?, code: Int, reason: String?) {
            // The device answer is matched by slot, and the device's success code is mapped to the
            // common ok, so done closes the page.
            if (item?.position == position) postIfAlive { done(if (code == ProcCodes.SUCC) ErrorCodes.CommonCodes.ok else code) }
        }

        override fun onDeleteResult(device: BaseDevice?, item: TimerCache.TimerItem?, code: Int, reason: String?) {
            // Matched against the timer being edited; any other deletion is ignored.
            if (item == localItem) postIfAlive { done(if (code == ProcCodes.SUCC) ErrorCodes.CommonCodes.ok else code) }
        }
    }

    companion object {
        private const val TARGET_KEY = 105
        /**
         * Minutes for each sterilisation duration, index for index with DURATION_TEXTS.
         */
        private val DURATIONS = intArrayOf(30, 60, 120, 240, 360)
        private val DURATION_TEXTS = intArrayOf(R.string.half_an_hour, R.string.one_hour, R.string.two_hours,
                R.string.four_hours, R.string.six_hours)

        /** Key of the timer being edited; the scene detail page uses the same one. */
        fun getTimerKey(): Int = SceneDetailFragment.getTimerRequest()

        /** Key of the Target a new timer is for. */
        fun getTargetKey(): Int = TARGET_KEY
    }
}

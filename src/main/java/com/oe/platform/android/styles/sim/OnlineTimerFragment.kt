/*
 * Shows the network's timers that share one group name as a list, where each row shows the target,
 * time, repeat, action and an enable switch. onContentViewCreated reads the "name" argument, sets
 * the title and calls loadTasks. loadTasks fetches the matching timers, resolves each distinct
 * target into the shared targets map, and then, on the UI thread, replaces tasks and attaches a
 * new TaskAdapter. The adapter reads tasks and targets by position. Toggling a switch flips the
 * task's disabled flag and sends an update through sendCommand, and an error reply flips the flag
 * back. Tapping a row passes the task through Global and opens TimerEditFragment.
 */
package com.oe.platform.android.styles.sim

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.App
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.constant.Global
import com.oe.platform.android.entity.Target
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
import com.ws.up.frame.CoreData
import com.ws.up.frame.network.NetTrans
import com.ws.up.frame.network.NetworkConfig
import com.ws.utils.ErrorCodes
import com.ws.utils.logging.Logger
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

/**
 * OnlineTimerFragment
 *
 * A fragment that displays online timers grouped by their names.
 * It allows users to view and manage timers that are set on the network.
 */

class OnlineTimerFragment : TitleBarFragment() {

    /**
     * Log tag for the debug and error messages written by this fragment and its adapter.
     */
    private val tag = OnlineTimerFragment::class.java.simpleName
    /**
     * Rows shown by TaskAdapter, where the adapter position is the index. Only loadTasks replaces
     * the list, on the UI thread, and the switch listener changes the disabled flag of these same
     * objects.
     */
    private val tasks = ArrayList<NetworkConfig.CreateRunItem>()

    // Map to hold targets and their corresponding information, such as names and types.
    private val targets = HashMap<UniId, Target>()

    /**
     * Loads tasks from the network configuration based on the provided name.
     *
     * @param name The name associated with the tasks to load.
     */
    private fun loadTasks(name: String) {
        // The fragment's own network is used first, then the current one. If both are null,
        // nothing is loaded and the list stays empty.
        val network = this.network ?: getCurrentNetwork()
        network?.let {
            // The lookups below run inside runBackgroundTask, and only the final list swap is
            // posted back through runOnUiThread.
            runBackgroundTask {
                // Retrieve tasks from the network configuration based on the name.
                val result = it.findOnlineTimersByName(name)
                // Timers are sorted by time of day only, because the remainder modulo one day
                // drops the date: 90,000,000 ms (one day plus 3,600,000) sorts as 3,600,000, ahead
                // of a timer whose remainder is 7,200,000. Lists of zero or one item skip the
                // sort.
                if (result.size > 1) {
                    result.sortBy { item -> item.localTime % DateUtils.DAY_IN_MILLIS }
                }
                for (item in result) {
                    // A target is resolved once even if several timers point at it. The map is
                    // never cleared, so entries stay for the life of the fragment.
                    if (targets.containsKey(item.targetId)) {
                        continue
                    }
                    // targetType chooses the lookup. An unknown type, or a lookup that returns
                    // null, leaves the target out of the map, and the row then shows the unknown
                    // label.
                    when (item.targetType) {
                        "dev" -> {
                            val config = it.getConfigOrLocal(item.targetId) ?: continue
                            targets[item.targetId] = Target(config)
                        }
                        "tag" -> {
                            val profile = it.getProfile(item.targetId) ?: continue
                            targets[item.targetId] = Target(profile)
                        }
                        "group" -> {
                            val config = it.getNodeConfig(item.targetId) ?: continue
                            targets[item.targetId] = Target(config)
                        }
                        "scene" -> {
                            val record = it.getSceneConfig(item.targetId) ?: continue
                            targets[item.targetId] = Target(record)
                        }
                        else -> {
                            continue
                        }
                    }
                }
                // Update UI with the loaded tasks.
                runOnUiThread {
                    // The list is cleared and refilled on the UI thread, so the adapter never
                    // reads it half-built.
                    tasks.clear()
                    tasks.addAll(result)
                    // Each load attaches a fresh adapter and then sets the divider and layout
                    // manager on the same RecyclerView.
                    view?.findViewById<RecyclerView>(ViewIds.rv)?.adapter = TaskAdapter()
                    view?.findViewById<RecyclerView>(ViewIds.rv)?.addItemDecoration(
                        UiUtils.createHorizontalDivider(context)
                    )
                    view?.findViewById<RecyclerView>(ViewIds.rv)?.layoutManager =
                        LinearLayoutManager(context)
                }
            }
        }
    }

    /**
     * The title bar is taken from the inflated content view, so this is null until that view
     * exists.
     */
    override fun createTitleBar(): RelativeLayout? {
        return view?.findViewById<RelativeLayout>(ViewIds.rlTitle)
    }

    /**
     * The cast requires frag_sim_task_line to have a LinearLayout as its root.
     */
    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): LinearLayout? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.frag_sim_task_line, container, false) as LinearLayout
    }

    override fun onContentViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)
        // Retrieve the name argument passed to this fragment for filtering tasks.
        val simName = arguments!!.getString("name")!!
        // An empty name stands for ungrouped timers. The title then shows the localized ungrouped
        // label, but loadTasks still receives the raw empty string.
        val name = simName.ifEmpty {
            UiUtils.getStringRes(R.string.ungrouped)
        }
        // Loading starts before the back button and title are set up, and its results arrive later
        // through the UI-thread post.
        loadTasks(simName)
        // Set up the back button to navigate back when clicked.
        this.view?.findViewById<TintImageView>(ViewIds.ivBack)?.setOnClickListener {
            // The back button only pops this fragment off the stack.
            popBackStackSafely()
        }
        // Set the title of the fragment to the provided name.
        this.view?.findViewById<TextView>(ViewIds.tvTitle)?.text = name
    }

    /**
     * Adapter for displaying timer tasks in a RecyclerView.
     */
    inner class TaskAdapter : RecyclerView.Adapter<TaskViewHolder>() {

        // Date format for displaying task times.
        private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

        // Progress dialog shown during action execution
        var progressDialog: ProgressDialog? = null
            /**
             * Only the adapter assigns this field. It is created once and then reused for every
             * command.
             */
            private set

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskViewHolder {
            // The row is inflated against the parent for its layout params but not attached,
            // because RecyclerView attaches it itself.
            val view = layoutInflater.inflate(R.layout.item_timer_task, parent, false)
            return TaskViewHolder(view)
        }

        /**
         * The lint warning is suppressed because the row name is built by string concatenation.
         */
        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: TaskViewHolder, position: Int) {
            // The position indexes tasks directly, so the list must only change together with a
            // new adapter or a notify call.
            val task = tasks[position]
            // After logging, the row is tagged with createUtc, so that a late network reply can
            // check whether this holder still shows the same task.
            Logger.debug(tag, "Bind online timer: $task")
            // Update UI elements with task information.
            holder.itemView.tag = task.createUtc
            // Set the name of the task based on the target information.
            val target = targets[task.targetId]
            // A resolved target shows as its name followed by its type label in parentheses.
            if (target != null) {
                val typeName = UiUtils.getStringRes(target.typeName())
                holder.getNameView().text = "${target.name()}($typeName)"
            } else {
                holder.getNameView().setText(R.string.unknown)
            }

            // Set the time and repeat information based on the task's timer type.
            val valid: Boolean
            // A WEEKLY timer shows hour and minute plus its weekdays, and always counts as valid.
            // Any other type shows a date and counts as valid only while localTime is still in the
            // future.
            if (task.type == NetworkConfig.TimerType.WEEKLY) {
                holder.getTimeView().text = TimeFormatUtil.formatHourMinute(task.localTime)
                holder.getRepeatView().text = UiUtils.formatWeekdays(task.weeklyDays)
                holder.getInvalidView().visibility = View.GONE
                valid = true
            } else {
                // Other types use timeFormat, which is HH:mm in the default locale.
                holder.getTimeView().text = timeFormat.format(task.localTime)
                holder.getRepeatView().text = UiUtils.formatDate(task.localTime)
                valid = task.localTime > System.currentTimeMillis()
                // A past timer shows the invalid label, and further down its switch is disabled.
                holder.getInvalidView().visibility = if (valid) View.GONE else View.VISIBLE
            }

            // Only the first colour node of an RGBCW action decides the text and the swatch. A
            // colour node takes precedence over a cool/warm node.
            holder.getExecuteView().text = ""
            holder.getColorView().visibility = View.GONE
            when (val action = task.action) {
                is NetworkConfig.ActionConfig.RgbcwConfig -> {
                    val rgbcw = action.rgbcw
                    val configId = rgbcw.state.nodes
                    if (configId.isNotEmpty()) {
                        val color = configId[0]
                        when {
                            color.hasColor() -> {
                                val rbg = color.color
                                holder.getExecuteView().setText(R.string.execute_rgb)
                                holder.getColorView().visibility = View.VISIBLE
                                holder.getColorView().setImageDrawable(UiUtils.getTintedDrawable(R.drawable.shape_circle, rbg.toArgb()))
                            }
                            color.hasCoolWarm() -> {
                                val cw = color.coolWarm
                                holder.getExecuteView().setText(R.string.execute_cw)
                                holder.getColorView().visibility = View.VISIBLE
                                // The swatch is orange, as opaque as the CW level is bright.
                                holder.getColorView().setImageDrawable(UiUtils.getTintedDrawable(R.drawable.shape_circle, ThemeColors.orangeWithAlpha(cw.level / 255.0)))
                            }
                            else -> {
                                // A node that is neither RGB nor CW keeps the RGB text but hides
                                // the swatch.
                                holder.getExecuteView().setText(R.string.execute_rgb)
                                holder.getColorView().visibility = View.GONE
                            }
                        }
                    }
                }
                is NetworkConfig.ActionConfig.OnOffConfig -> {
                    // An on/off action shows only its text, with no swatch.
                    val onOffText = if (action.onOff) { R.string.execute_on } else { R.string.execute_off }
                    holder.getExecuteView().setText(onOffText)
                    holder.getColorView().visibility = View.GONE
                }
                else ->{}
            }

            // Set the state of the switch based on whether the task is disabled or not.
            // The listener of a recycled holder is dropped first so that it does not see this change.
            holder.getSwitch().setOnCheckedChangeListener(null)
            // The switch shows enabled when the task is not disabled. The listener was removed
            // above, so setting it here triggers nothing.
            holder.getSwitch().isChecked = !task.disabled
            // An expired dated timer cannot be toggled.
            holder.getSwitch().isEnabled = valid
            // Handle switch state changes to update the task's disabled status and report it to the network.
            holder.getSwitch().setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked == !task.disabled) {
                    // A callback where the switch already matches the task is ignored. This covers
                    // the callbacks caused by the reverts below.
                    return@setOnCheckedChangeListener
                }
                // Offline, the switch is flipped back and nothing is sent. The resulting callback
                // then stops at the guard above, because the task did not change.
                if (!PermissionUtil.isNetworkAvailable(buttonView.context)){
                    promptNetwork()
                    holder.getSwitch().isChecked = !isChecked
                    return@setOnCheckedChangeListener
                }
                // The flag is flipped before the request, so the update carries the new state,
                // and an error reply flips it back.
                task.disabled = !task.disabled
                val request = NetTrans.TransRunRequest(task)
                // sendCommand keeps this listener as its raw callback and calls it after its own
                // toast handling.
                request.setListener(object : TransactionQueue.ErrorListener<NetTrans>{
                    override fun onError(obj: NetTrans?, error: Int, message: String?) {
                        // The reply is handled through postIfAlive, on the fragment's side.
                        postIfAlive {
                            if (error != ErrorCodes.CommonCodes.ok) {
                                // Update failed, switch back to the previous state.
                                task.disabled = !task.disabled
                                // If the holder still shows this task, only its switch is reset,
                                // and the resulting callback stops at the guard. If the holder has
                                // been reused for another row, a full rebind redraws the restored
                                // task wherever it now appears.
                                if (holder.itemView.tag == task.createUtc) {
                                    holder.getSwitch().isChecked = !task.disabled
                                } else {
                                    notifyDataSetChanged()
                                }
                            }
                        }
                    }
                })
                // Send the updated task to the network to reflect the enable/disable change.
                sendCommand(request)
            }
            // Set up the click listener for the item view to handle user interactions.
            holder.itemView.setOnClickListener {
                // The target is resolved again at click time from CoreData's network. A missing
                // lookup or an unknown type makes the click do nothing.
                val network = CoreData.getInstance().getCurrentNetwork()
                network?.let {
                    val target = when (task.targetType) {
                        "dev" -> {
                            val device = it.getDeviceOf(task.targetId) ?: return@setOnClickListener
                            val config = device.currentConfig() ?: return@setOnClickListener
                            Target(config)
                        }
                        "tag" -> {
                            val profile = it.getProfile(task.targetId) ?: return@setOnClickListener
                            Target(profile)
                        }
                        "group" -> {
                            val config = it.getNodeConfig(task.targetId) ?: return@setOnClickListener
                            Target(config)
                        }
                        "scene" -> {
                            val record = it.getSceneConfig(task.targetId) ?: return@setOnClickListener
                            Target(record)
                        }
                        else -> {
                            return@setOnClickListener
                        }
                    }
                    // The network check runs only after the target has resolved.
                    if (!PermissionUtil.isNetworkAvailable(UiUtils.getContext())) {
                        promptNetwork()
                        return@setOnClickListener
                    }

                    // The editor is opened from the activity's current fragment. Without one, the
                    // click is logged and dropped.
                    val f = App.currentActivity?.currentFragment
                    if (f == null) {
                        Logger.error(tag, "Get current fragment is null!")
                        return@setOnClickListener
                    }

                    // The task object itself goes through Global under TimerEditFragment's timer key,
                    // and the bundle carries only the target's raw type.
                    Global.putExtra(TimerEditFragment.getTimerKey(), task)
                    val b = Bundle()
                    b.putInt("type", target.rawType())
                    f.openFragmentWith(TimerEditFragment::class.java, b)
                }
            }
        }

        /**
         * Shows a dialog indicating that the user needs to connect to the network to perform the action on device.
         */
        private fun promptNetwork(){
            // This single-button message dialog is shown on the current activity and closes itself
            // when its button is pressed.
            val dialog = MessageDialog(App.currentActivity)
            dialog.setTitle(R.string.cozy_tips)
            dialog.setMessage(R.string.online_timer_action_need_internet)
            dialog.setCancelVisible(false)
            dialog.setButtonListener { dialog1, _ ->
                dialog1.dismiss()
            }
            dialog.show()
        }

        /**
         * Sends a command to the network.
         *
         * @param command The command to send, which is a NetTrans transaction.
         */
        private fun sendCommand(command: NetTrans) {
            // With no current activity, nothing is shown and the command is not sent.
            val activity = App.currentActivity ?: return
            if (progressDialog == null) {
                progressDialog = ProgressDialog(activity)
            }
            progressDialog!!.setMessage(UiUtils.getStringRes(R.string.processing))
            progressDialog!!.setCancelable(false)
            progressDialog!!.show()
            // The send time is kept so the progress dialog can stay visible for at least one
            // second.
            val callbackTime = System.currentTimeMillis()
            // Set up a listener to handle the response from the network after sending the command.
            val rawCallback = command.getListener()
            command.setListener(object : TransactionQueue.ErrorListener<NetTrans> {
                override fun onError(obj: NetTrans?, error: Int, message: String?) {
                    val currTime = System.currentTimeMillis()
                    postDelayedTask({
                        if (error == ErrorCodes.CommonCodes.ok) {
                            UiUtils.showShortToastRes(R.string.operate_success)
                        } else {
                            UiUtils.showShortToast("${ErrorCodeNames.getMessage(error)}: $error")
                        }
                        progressDialog!!.setCancelable(true)
                        progressDialog!!.dismiss()
                    }, if ((currTime - callbackTime) < 1000) (1000 - (currTime - callbackTime)) else 0L)
                    // The saved callback runs at once, not after the delay.
                    rawCallback?.onError(obj, error, message)
                }
            })
            // Send the request using the SDK utility.
            SdkUtil.sendRequest(command)
        }

        /**
         * The count follows tasks, which is empty until loadTasks finishes.
         */
        override fun getItemCount(): Int = tasks.size
    }

    /**
     * ViewHolder class for holding references to the views in each RecyclerView item.
     */
    class TaskViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // UI elements for displaying task information.
        private val tvTime: TextView = itemView.findViewById(R.id.tvTime)
        private val tvName: TextView = itemView.findViewById(R.id.tvName)
        private val tvInvalid: TextView = itemView.findViewById(R.id.tvInvalid)
        private val tvExecute: TextView = itemView.findViewById(R.id.tvExecute)
        private val tvRepeat: TextView = itemView.findViewById(R.id.tvRepeat)
        private val ivColor: ImageView = itemView.findViewById(R.id.ivColor)
        /**
         * Each view is looked up once when the holder is built, and the getters below return these
         * stored references.
         */
        private val switchView: Switch = itemView.findViewById(R.id.sw)

        fun getColorView(): ImageView = ivColor

        fun getSwitch(): Switch = switchView

        fun getExecuteView() = tvExecute

        fun getInvalidView() = tvInvalid

        fun getNameView() = tvName

        fun getRepeatView() = tvRepeat

        fun getTimeView() = tvTime
    }
}

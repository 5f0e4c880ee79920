/*
 * Shows one scene's detail screen: a header row that can run or edit the scene, then a timer
 * section and a trigger section, each ending in an add row. On the first view creation the scene
 * is taken from the Global extras, and refreshItemsList rebuilds one flat list of mixed items (Int
 * markers, String titles, timer and trigger configs). A MultiTypeAdapter sends each item to a
 * binder by its class. Edit and add actions first require network, then hand a config to the next
 * fragment through Global extras. Delete and toggle actions send a NetTrans through sendRequest,
 * which shows a shared progress dialog and forwards the result to the listener set beforehand.
 */
package com.oe.platform.android.styles.sim

import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.App
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.common.RecentTargets
import com.oe.platform.android.constant.Global
import com.oe.platform.android.entity.Target
import com.oe.platform.android.styles.sim.adapter.SpaceBinder
import com.oe.platform.android.util.PermissionUtil
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.TimeFormatUtil
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.widget.replace.LinearLayoutManager
import com.oe.platform.android.white.neutral.R
import com.peldebex.widget.dialog.MessageDialog
import com.ws.up.frame.ErrorCodeNames
import com.ws.up.frame.ProcCodes
import com.ws.up.frame.TransactionQueue
import com.ws.up.frame.UniId
import com.ws.up.frame.network.NetTrans
import com.ws.up.frame.network.NetworkConfig
import com.ws.utils.ErrorCodes
import com.ws.utils.logging.Logger
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.MultiTypeAdapter
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

class SceneDetailFragment : TitleBarFragment() {
    /**
     * Created by the first sendRequest and reused by every later one, so at most one progress
     * dialog exists per fragment.
     */
    private var progressDialog: ProgressDialog? = null
    private val tag = SceneDetailFragment::class.java.simpleName
    /**
     * Int markers placed in items and told apart by value: sceneHeaderType is the header,
     * timerHeaderType is the spacer used before both sections, and addTimerType and addTriggerType
     * are the two add rows.
     */
    private var sceneHeaderType = 0
    private val addTimerType = 1
    private val addTriggerType = 2
    private val timerHeaderType = 3
    private val timerHeaderTitle = UiUtils.getStringRes(R.string.scene_timer_actions)
    private val triggerHeaderTitle = UiUtils.getStringRes(R.string.scene_trigger_actions)
    /**
     * Flat list shown by the adapter; the delete callbacks remove single entries from it, while
     * refreshItemsList clears and rebuilds it.
     */
    private val items = ArrayList<Any>()
    /**
     * Filled only by refreshItemsList and then copied into items; deletions change items but not
     * these lists.
     */
    private val timers = ArrayList<NetworkConfig.CreateRunItem>()
    private val triggers = ArrayList<NetworkConfig.CreateItem>()
    private val adapter = MultiTypeAdapter()
    /**
     * Placeholder until the first onContentViewCreated replaces it with the scene taken from the
     * extras.
     */
    private var scene = NetworkConfig.NetworkStatusConfig(UniId(0L, 0L), UniId(0L, 0L), "")
    /**
     * Guards the one-time read of the extra. The extra is removed when read, so on a later view
     * recreation the kept scene is reused instead of the screen closing.
     */
    private var firstLoad = true

    override fun createTitleBar(): RelativeLayout {
        return requireView().findViewById(ViewIds.rlTitle)
    }

    override fun createContentView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.frag_sim_scene_detail, container, false) as LinearLayout

    override fun onContentViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)

        requireView().findViewById<View>(ViewIds.ivBack).setOnClickListener {//关闭
            popBackStackSafely()
        }
        if (firstLoad) {
            //take the pendingValue
            val pendingValue = Global.removeExtra(SCENE_REQUEST)
            // Anything other than a scene under SCENE_REQUEST, including nothing, closes the
            // screen before any view setup.
            if (pendingValue !is NetworkConfig.NetworkStatusConfig) {
                popBackStackSafely()
                return
            }
            //load data to UI
            scene = pendingValue
            firstLoad = false
            // Set only once, before the adapter is first attached; RecyclerView rejects changing
            // stable ids while the adapter has observers.
            adapter.setHasStableIds(true)
        }
        //设置标题
        requireView().findViewById<TextView>(ViewIds.tvTitle).text = scene.name

        val rv = requireView().findViewById<RecyclerView>(ViewIds.rv)
        rv.layoutManager = LinearLayoutManager(context)
        rv.addItemDecoration(UiUtils.createHorizontalDivider(context))
        // All Int items share one class, so the linker picks a binder by value: sceneHeaderType
        // goes to HeaderAdapter, timerHeaderType to SpaceBinder, and every other Int
        // (addTimerType, addTriggerType) to AddAdapter.
        adapter.register(
                Int::class.javaObjectType
        ).to(
                HeaderAdapter(), SpaceBinder(), AddAdapter()
        ).withClassLinker { _, item: Int ->
            when (item) {
                sceneHeaderType -> HeaderAdapter::class.java
                timerHeaderType -> SpaceBinder::class.java
                else -> AddAdapter::class.java
            }
        }
        // Section titles are plain Strings, so every String in items is drawn by
        // SceneActionCategoryBinder.
        adapter.register(String::class.java, SceneActionCategoryBinder())
        adapter.register(NetworkConfig.CreateRunItem::class.java, TimerAdapter())
        adapter.register(NetworkConfig.CreateItem::class.java, TriggerAdapter())
        rv.adapter = adapter
        refreshItemsList()
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Single-button notice shown by every network-gated action; DismissListener only closes it.
     */
    private fun showNoInternetDialog() {
        val alertDialog = MessageDialog(App.currentActivity)
        alertDialog.setTitle(R.string.cozy_tips)
        alertDialog.setMessage(R.string.online_timer_action_need_internet)
        alertDialog.setCancelVisible(false)
        alertDialog.setButtonListener(DismissListener)
        alertDialog.show()
    }

    /**
     * Asks for confirmation and, when the listener gets button index 1, sends a delete for the
     * timer id. The listener must be set before sendRequest, because sendRequest reads it back as
     * the callback to forward to. On ok only the row in items is removed; timers keeps the entry
     * until the next refreshItemsList.
     */
    private fun confirmDeleteTimer(item: NetworkConfig.CreateRunItem) {
        val dialog = MessageDialog(App.currentActivity)
        dialog.setTitle(R.string.cozy_tips)
        dialog.setMessage(R.string.sure_to_delete_timer)
        dialog.setButtonListener({ dialog, which ->
            dialog.dismiss()
            if (which == 1) {
                val trans = NetTrans.TransLongQuery(item.createUtc)
                trans.setListener(object : TransactionQueue.ErrorListener<NetTrans> {
                    override fun onError(response: NetTrans?, code: Int, message: String?) {
                        runOnUiThread {
                            if (code == ErrorCodes.CommonCodes.ok) {
                                items.remove(item)
                                adapter.notifyDataSetChanged()
                            }
                        }
                    }
                })
                sendRequest(trans)
            }
        })
        dialog.show()
    }

    /**
     * Same flow as confirmDeleteTimer for a trigger id.
     */
    private fun confirmDeleteTrigger(item: NetworkConfig.CreateItem) {
        val dialog = MessageDialog(App.currentActivity)
        dialog.setTitle(R.string.cozy_tips)
        dialog.setMessage(R.string.sure_to_delete_trigger)
        dialog.setButtonListener({ dialog, which ->
            dialog.dismiss()
            if (which == 1) {
                val trans = NetTrans.TransLongRequest(item.createUtc)
                trans.setListener(object : TransactionQueue.ErrorListener<NetTrans> {
                    override fun onError(response: NetTrans?, code: Int, message: String?) {
                        runOnUiThread {
                            if (code == ErrorCodes.CommonCodes.ok) {
                                items.remove(item)
                                adapter.notifyDataSetChanged()
                            }
                        }
                    }
                })
                sendRequest(trans)
            }
        })
        dialog.show()
    }

    /**
     * Requires network and a current fragment. Only then is the timer stored under TIMER_REQUEST
     * and TimerEditFragment opened from the activity's current fragment; if either check fails,
     * nothing is stored.
     */
    private fun editTimer(item: NetworkConfig.CreateRunItem) {
        if (!PermissionUtil.isNetworkAvailable(context))
        {
            showNoInternetDialog()
            return
        }
        val fragment = App.currentActivity?.currentFragment
        if (fragment == null) {
            Logger.error(tag, "Get current fragment is null!")
            return
        }
        Global.putExtra(TIMER_REQUEST, item)
        fragment.openFragment(TimerEditFragment::class.java)
    }

    /**
     * Same checks as editTimer; the trigger is stored under TRIGGER_REQUEST for
     * TriggerEditFragment.
     */
    private fun editTrigger(item: NetworkConfig.CreateItem) {
        if (!PermissionUtil.isNetworkAvailable(context))
        {
            showNoInternetDialog()
            return
        }
        val fragment = App.currentActivity?.currentFragment
        if (fragment == null) {
            Logger.error(tag, "Get current fragment is null!")
            return
        }
        Global.putExtra(TRIGGER_REQUEST, item)
        fragment.openFragment(TriggerEditFragment::class.java)
    }
    /**
     * Shows the shared dialog, replaces the request's listener with a wrapper and sends the
     * request. The wrapper toasts success, or the error name with its code, and closes the dialog
     * no sooner than one second after sending. The original callback is forwarded at once, so it
     * may run before the dialog closes. With no current activity the method returns before
     * sending, and the request's callback never runs.
     */
    private fun sendRequest(request: NetTrans) {
        val activity = App.currentActivity ?: return
        val processingDialog = progressDialog ?: ProgressDialog(activity).also { progressDialog = it}

        processingDialog.setMessage(UiUtils.getStringRes(R.string.processing))
        // The dialog cannot be cancelled until the result arrives; the posted task makes it
        // cancelable again before dismissing it.
        processingDialog.setCancelable(false)
        processingDialog.show()

        // Keep the dialog visible for at least one second
        val start = System.currentTimeMillis()
        // Captured before setListener replaces it; this is how the caller's listener survives the
        // wrapping.
        val callback = request.getListener()
        request.setListener(object : TransactionQueue.ErrorListener<NetTrans> {
            override fun onError(response: NetTrans?, code: Int, message: String?) {
                // The posted delay tops the dialog up to one second. A result after 300 ms waits
                // 700 ms more; a result after 1500 ms is posted with no delay.
                val duration = System.currentTimeMillis() - start
                postDelayedTask(Runnable {
                    if (code == ErrorCodes.CommonCodes.ok)
                        UiUtils.showShortToastRes(R.string.operate_success)
                    else
                        UiUtils.showShortToast(ErrorCodeNames.getMessage(code) + ": " + code)
                    processingDialog.setCancelable(true)
                    processingDialog.dismiss()
                }, if (duration < 1000) 1000 - duration else 0)
                callback?.onError(response, code, message)
            }
        })
        SdkUtil.sendRequest(request)
    }

    /**
     * Queries the network for the scene's two lists on the calling thread, then rebuilds items on
     * the UI thread in a fixed order: header, spacer, timer title, timers, add-timer row, spacer,
     * trigger title, triggers, add-trigger row. The seven marker and title rows are always
     * present, even when network is null. A scene with two timers and one trigger gives ten rows.
     */
    fun refreshItemsList() {
        // The scene's online timers fill the timer section and its online triggers fill the
        // trigger section.
        val sceneTimers = network?.getTargetConfigs(scene.sceneID, "scene")
        val sceneTriggers = network?.getDestConfigs(scene.sceneID, null, "scene")
        runOnUiThread {
            items.clear()
            timers.clear()
            triggers.clear()
            items.add(sceneHeaderType)
            items.add(timerHeaderType)
            items.add(timerHeaderTitle)
            sceneTimers?.apply { timers.addAll(sceneTimers) }
            items.addAll(timers)
            items.add(addTimerType)

            items.add(timerHeaderType)
            items.add(triggerHeaderTitle)
            sceneTriggers?.apply { triggers.addAll(sceneTriggers) }
            items.addAll(triggers)
            items.add(addTriggerType)
            adapter.items = items

            adapter.notifyDataSetChanged()
        }

    }


    /**
     * Button listener that only dismisses, whichever button was pressed.
     */
    object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Binds the single header row. Its id is this binder's hashCode plus the Int marker, so marker
     * 0 gives the hashCode itself. The parameter named position receives the marker value, not an
     * adapter position.
     */
    inner class HeaderAdapter : ItemViewBinder<Int, HeaderViewHolder>() {
        override fun getItemId(item: Int): Long {
            return getStableId(item)
        }

        fun getStableId(position: Int): Long {
            return hashCode().toLong() + position
        }

        override fun onCreateViewHolder(
                inflater: LayoutInflater,
                parent: ViewGroup
        ) = HeaderViewHolder(
                inflater.inflate(
                        R.layout.header_scene_detail,
                        parent,
                        false
                )
        )

        override fun onBindViewHolder(holder: HeaderViewHolder, item: Int) {
            Global.imageLoader.loadSceneIcon(scene, holder.icon)
            val id = getStableId(item)
            // The tag records which row this holder shows, so the asynchronous execute result can
            // tell whether the holder was rebound meanwhile.
            holder.itemView.tag = id

            holder.name.text = scene.name

            holder.edit.visibility = View.GONE
            holder.execute.setOnClickListener {
                UiUtils.zoomView(it)
                // Without a network the click does nothing, and the button stays enabled.
                if (network == null) return@setOnClickListener
                holder.execute.isEnabled = false
                holder.execute.setText(R.string.executing)
                // The controller is looked up inside the posted task; if getSceneOf
                // returns null, execute is not called.
                UiUtils.runOnMainThread(Runnable {
                    val controller = network!!.getSceneOf(scene.sceneID)
                    if (controller == null) {
                        holder.execute.isEnabled = true
                        holder.execute.setText(R.string.execute)
                    }
                    controller?.execute(object : ProcCodes.StatusCallback {
                        // Runs for any status code: neither the log line nor the finish toast
                        // looks at code.
                        override fun onStatus(code: Int, msg: String?) {
                            Logger.info(tag, "Perform scene react success.")
                            runOnUiThread {
                                UiUtils.showShortToastRes(R.string.execution_finish)
                                val itemTag = holder.itemView.tag
                                // Re-enables the button only when the holder still carries this
                                // header's id; a holder rebound to another row is left to its new
                                // binding.
                                if (itemTag != null && itemTag is Long && itemTag == id) {
                                    holder.execute.isEnabled = true
                                    holder.execute.setText(R.string.execute)
                                } else {
                                    Logger.info(tag, "Item view tag changed.")
                                }
                            }
                        }
                    })
                })

                // The scene is recorded as a recent target right on click, before any status
                // arrives.
                RecentTargets.pushRecent(Target(scene),null)
            }
            holder.settings.setOnClickListener {
                UiUtils.zoomView(it)
                val fragment = App.currentActivity?.currentFragment
                if (fragment == null) {
                    Logger.error(tag, "Get current fragment is null!")
                    return@setOnClickListener
                }

                // SceneEditFragment receives the scene through setPendingValue, not through the
                // keyed extras used elsewhere in this fragment.
                Global.setPendingValue(scene)
                fragment.navigateToFragmentEx(
                        SceneEditFragment::class.java,
                        null,
                        true,
                        false
                )
            }
        }
    }

    /**
     * Binds one timer row, keyed by the timer's own id. That id is also stored as the view tag so
     * TimerToggleRunnable can check that the holder still shows the same timer.
     */
    inner class TimerAdapter : ItemViewBinder<NetworkConfig.CreateRunItem, TimeSwitchViewHolder>() {
        /**
         * 24-hour hours and minutes in the default locale, used only for timers that do not repeat
         * weekly.
         */
        private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

        override fun getItemId(item: NetworkConfig.CreateRunItem) = item.createUtc

        override fun onCreateViewHolder(
                inflater: LayoutInflater,
                parent: ViewGroup
        ) = TimeSwitchViewHolder(
                inflater.inflate(
                        R.layout.item_scene_timer,
                        parent,
                        false
                )
        )

        override fun onBindViewHolder(
                holder: TimeSwitchViewHolder,
                item: NetworkConfig.CreateRunItem
        ) {
            holder.itemView.tag = getItemId(item)
            Logger.info(tag, "Bind timer item: $item")
            // Weekly timers show a clock time plus their repeat weekdays; all others show the
            // start time plus a calendar date.
            if (item.type == NetworkConfig.TimerType.WEEKLY) {//每周
                holder.time.text = TimeFormatUtil.formatHourMinute(item.localTime)
                holder.date.text = UiUtils.formatWeekdays(item.weeklyDays)
            } else {//非每周
                holder.time.text = timeFormat.format(item.localTime)
                holder.date.text = UiUtils.formatDate(item.localTime)
            }
            // The toggle is checked when the timer is enabled.
            holder.toggle.isChecked = !item.disabled
            holder.toggle.setOnCheckedChangeListener(TimerCheckedListener(this, item, holder))
            holder.itemView.setOnClickListener { editTimer(item) }
            holder.itemView.setOnLongClickListener(TimerLongClickListener(item))
        }

        /**
         * Opens the munu_timer bottom menu. Returning true consumes the long press, so the row's
         * click handler, which edits the timer, does not also run.
         */
        inner class TimerLongClickListener(
                private val item: NetworkConfig.CreateRunItem
        ) : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                //显示自定义底部数据
                App.currentActivity?.let {
                    UiUtils.showBottomDialog(it,
                            R.layout.munu_timer,
                            TimerMenuInitializer(this)
                    )
                }
                return true
            }

            /**
             * Wires the menu's two entries. Edit relies on editTimer's own network check, while
             * delete checks network here before asking for confirmation.
             */
            inner class TimerMenuInitializer(private val owner: TimerLongClickListener) :
                    UiUtils.DialogReadyListener {
                override fun onDialogReady(dialog: Dialog, dialogWindow: Window) {
                    dialogWindow.findViewById<View>(R.id.tvEdit).setOnClickListener {
                        dialog.dismiss()
                        editTimer(owner.item)
                    }
                    dialogWindow.findViewById<View>(R.id.tvDelete).setOnClickListener {
                        dialog.dismiss()
                        if (!PermissionUtil.isNetworkAvailable(UiUtils.getContext())) {
                            showNoInternetDialog()
                        } else
                            confirmDeleteTimer(owner.item)
                    }
                }
            }
        }

        inner class TimerCheckedListener(
                private val owner: TimerAdapter,
                private val item: NetworkConfig.CreateRunItem,
                private val holder: TimeSwitchViewHolder
        ) : CompoundButton.OnCheckedChangeListener {
            /**
             * Ignores changes that already match the item, which stops the listener's own reverts
             * from looping. Example with no network: toggling an enabled timer off (isChecked
             * false, disabled false) sets the toggle back to checked. The listener then fires with
             * isChecked true, which equals !disabled, so it returns.
             */
            override fun onCheckedChanged(
                    buttonView: CompoundButton,
                    isChecked: Boolean
            ) {
                //If did not change;
                if (isChecked == !item.disabled) return
                //Check for internet availability, if false show tips;
                if (!PermissionUtil.isNetworkAvailable(context)) {
                    showNoInternetDialog()
                    //Revert check state
                    holder.toggle.isChecked = !isChecked
                    return
                }
                //Mutable item state, avoid UI update latency;
                item.disabled = !item.disabled
                //Send network request;
                val request = NetTrans.TransRunRequest(item)
                // sendRequest reads this listener back and calls it after scheduling its own toast
                // and dialog dismissal.
                request.setListener(TimerToggleCallback(this))
                sendRequest(request)
            }

            /**
             * Network results may arrive off the main thread, so the result is handed to the UI
             * thread before any view is touched.
             */
            inner class TimerToggleCallback(val owner: TimerCheckedListener) :
                    TransactionQueue.ErrorListener<NetTrans> {
                override fun onError(response: NetTrans?, code: Int, message: String?) {
                    runOnUiThread(TimerToggleRunnable(code, this))
                }
            }

            inner class TimerToggleRunnable(
                    private val code: Int,
                    private val callback: TimerToggleCallback
            ) : Runnable {
                /**
                 * On any code other than ok, flips disabled back. If the holder's tag still equals
                 * the timer id, it also sets the toggle to match; that change equals the item's
                 * state, so TimerCheckedListener returns early instead of sending again. A rebound
                 * holder is left alone.
                 */
                override fun run() {
                    if (code != ErrorCodes.CommonCodes.ok) {
                        //Revert item state;
                        callback.owner.item.disabled = !callback.owner.item.disabled
                        //Check with tag, is it the same item?;
                        val tag = callback.owner.holder.itemView.tag
                        if (tag == callback.owner.owner.getItemId(callback.owner.item))
                        //Revert check state
                            callback.owner.holder.toggle.isChecked = !callback.owner.item.disabled
                    }
                }
            }
        }
    }

    /**
     * Binds one trigger row, keyed by the trigger's id. Unlike timer rows, no view tag is set.
     */
    inner class TriggerAdapter : ItemViewBinder<NetworkConfig.CreateItem, TriggerViewHolder>() {
        override fun getItemId(item: NetworkConfig.CreateItem) = item.createUtc

        override fun onCreateViewHolder(
                inflater: LayoutInflater,
                parent: ViewGroup
        ) = TriggerViewHolder(
                inflater.inflate(
                        R.layout.item_scene_trigger,
                        parent,
                        false
                )
        )

        override fun onBindViewHolder(
                holder: TriggerViewHolder,
                item: NetworkConfig.CreateItem
        ) {
            //Look up the device whose status triggers this action
            val device = network?.getDevice(item.srcId)
            // With network null or no matching device, config is null, so the name text is set to
            // null and the image loader is given null.
            val config = device?.currentConfig()
            holder.name.text = config?.deviceName
            Global.imageLoader.loadDeviceIcon(config, holder.icon)

            Logger.info("Trigger", item.toString())
            Logger.info("Trigger", "${item.enableStart} ~ ${item.enableEnd}")
            holder.period.text = UiUtils.formatString(
                    R.string.effective_period,
                    TimeFormatUtil.formatHourMinute(item.enableStart),
                    TimeFormatUtil.formatHourMinute(item.enableEnd)
            )
            // The condition's status tag and value are turned into readable text by SdkUtil.
            val status = item.trigger
            holder.trigger.text = UiUtils.formatString(
                    R.string.triggering_condition,
                    SdkUtil.getStatusText(status.tagId, status.min)
            )
            holder.itemView.setOnClickListener {
                //This need internet availability, check if there is internet, if not show tips;
                editTrigger(item)
            }
            holder.itemView.setOnLongClickListener(TriggerLongClickListener(item))
        }

        /**
         * Reuses the timer menu layout; TriggerMenuInitializer relabels both entries for triggers.
         */
        inner class TriggerLongClickListener(
                private val item: NetworkConfig.CreateItem
        ) : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                //Show bottom sheet.
                UiUtils.showBottomDialog(App.currentActivity,
                        R.layout.munu_timer,
                        TriggerMenuInitializer(this)
                )
                return true
            }

            inner class TriggerMenuInitializer(private val owner: TriggerLongClickListener) :
                    UiUtils.DialogReadyListener {
                /**
                 * Both entries are cast to TextView so their labels can be replaced before the
                 * click handlers are attached.
                 */
                override fun onDialogReady(dialog: Dialog, dialogWindow: Window) {
                    (dialogWindow.findViewById<View>(R.id.tvEdit) as TextView).apply {
                        setText(R.string.edit_trigger)
                        setOnClickListener {
                            dialog.dismiss()
                            editTrigger(owner.item)
                        }

                    }
                    (dialogWindow.findViewById<View>(R.id.tvDelete) as TextView).apply {
                        setText(R.string.delete_triggering)
                        setOnClickListener {
                            dialog.dismiss()
                            if (!PermissionUtil.isNetworkAvailable(UiUtils.getContext())) {
                                showNoInternetDialog()
                            } else
                                confirmDeleteTrigger(owner.item)
                        }

                    }
                }
            }
        }
    }

    /**
     * Binds the add-timer and add-trigger rows, told apart by marker: addTimerType gives the timer
     * label and destination, and any other marker gives the trigger ones. Ids are this binder's
     * hashCode plus the marker, so the two rows get hashCode + 1 and hashCode + 2.
     */
    inner class AddAdapter : ItemViewBinder<Int, AddViewHolder>() {
        override fun getItemId(item: Int): Long {
            return getStableId(item)
        }

        fun getStableId(position: Int): Long {
            return hashCode().toLong() + position
        }

        override fun onCreateViewHolder(
                inflater: LayoutInflater,
                parent: ViewGroup
        ) = AddViewHolder(
                inflater.inflate(R.layout.item_scene_action_add, parent, false)
        )

        override fun onBindViewHolder(
                holder: AddViewHolder,
                item: Int
        ) {
            holder.textView.setText(if (item == addTimerType) R.string.add_timer else R.string.add_linkage_triggering)
            holder.itemView.setOnClickListener {
                if (!PermissionUtil.isNetworkAvailable(context)) {
                    showNoInternetDialog()
                    return@setOnClickListener
                }
                val fragment = App.currentActivity?.currentFragment
                if (fragment == null) {
                    Logger.error(tag, "Get current fragment is null!")
                    return@setOnClickListener
                }
                // The timer editor receives a Target that wraps the scene, under
                // TimerEditFragment's own key. The trigger editor receives the bare scene under
                // ACTION_REQUEST.
                val toFragment =
                        if (item == addTimerType) {
                            //Pass the scene as the timer's target
                            Global.putExtra(TimerEditFragment.getTargetKey(), Target(scene))
                            TimerEditFragment::class.java
                        } else {
                            Global.putExtra(getActionRequest(), scene)
                            TriggerEditFragment::class.java
                        }
                fragment.openFragment(toFragment)
            }
        }
    }

    /**
     * Keys into Global's extras. SCENE_REQUEST is read and removed when this fragment first builds
     * its view. TIMER_REQUEST and TRIGGER_REQUEST carry a config to the edit screens, and
     * ACTION_REQUEST carries the scene when a trigger is added. The getters expose these keys to
     * other classes.
     */
    companion object {
        private var SCENE_REQUEST = 101
        private var ACTION_REQUEST = 102
        private var TIMER_REQUEST = 103
        private var TRIGGER_REQUEST = 104
        fun getSceneRequest(): Int {
            return SCENE_REQUEST
        }

        fun getActionRequest(): Int {
            return ACTION_REQUEST
        }

        fun getTimerRequest(): Int {
            return TIMER_REQUEST
        }

        fun getTriggerRequest(): Int {
            return TRIGGER_REQUEST
        }
    }
}

/*
 * Lets the user choose a device, group or scene to bind to one slot of the device given by
 * shortId, then sends the bind or unbind transaction. onShown reads the arguments and loads the
 * candidate lists on a background thread. It then posts back to fill the three lists and retitle
 * the tabs. Each ViewPager page hosts a RecyclerView backed by one of three TargetListAdapter
 * fields, all sharing the newTarget selection. onClick checks the state and then either runs
 * BindTargetTask behind a low-power dialog, with retries, or sends one transaction behind a
 * progress dialog.
 */
package com.oe.platform.android.styles.sim

import android.app.ProgressDialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.google.android.material.tabs.TabLayout
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.constant.Global
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.ThemeColors
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.widget.TintImageView
import com.oe.platform.android.widget.replace.StableIdAdapter
import com.oe.platform.android.white.neutral.R
import com.peldebex.widget.dialog.MessageDialog
import com.ws.up.frame.TransactionQueue
import com.ws.up.frame.UniId
import com.ws.up.frame.network.NetTrans
import com.ws.up.frame.network.NetworkConfig
import com.ws.utils.ErrorCodes
import com.ws.utils.Schedulers
import com.ws.utils.logging.Logger

import java.lang.ref.WeakReference

class SimBindTargetFragment : TitleBarFragment(), View.OnClickListener {

    /**
     * Short id of the device being configured, read from the arguments; it resolves boundTarget
     * and is left out of the device list.
     */
    private var shortId: Int? = null
    /**
     * Slot index passed to every TransGroupItemAdd and TransGroupItemDel.
     */
    private var position: Int = 0
    /**
     * Target currently bound, parsed from the "old" argument; null means nothing is bound yet, and
     * it is updated after successful transactions.
     */
    private var oldTarget: UniId? = null
    /**
     * The user's current pick; it starts equal to oldTarget, so confirming without a change shows
     * same_target.
     */
    private var newTarget: UniId? = null
    /**
     * Id resolved from shortId on the background thread; while null, onClick returns without doing
     * anything.
     */
    private var boundTarget: UniId? = null

    /**
     * When true, BindTargetTask sends a delete before an add.
     */
    private var isModify = false
    /**
     * Chooses the low-power dialog with retries over the single progress-dialog request; set from
     * the device class in onShown.
     */
    private var useLowPowerDialog = true
    /**
     * Allowed target types; when non-null, scenes are not loaded and devices and groups are
     * filtered by type.
     */
    private var limit: IntArray? = null

    /**
     * Backing lists for the three adapters, filled only on the UI thread by the runnable that
     * onShown posts.
     */
    private val devices = ArrayList<NetworkConfig.DeviceBaseConfig>()
    private val groups = ArrayList<NetworkConfig.ContentTrans>()
    private val scenes = ArrayList<NetworkConfig.NetworkStatusConfig>()

    /**
     * Adapter types 0, 1 and 2 match pager pages 0, 1 and 2.
     */
    private val devicesAdapter = TargetListAdapter(0)
    private val groupsAdapter = TargetListAdapter(1)
    private val scenesAdapter = TargetListAdapter(2)
    private var sceneSupport: Boolean = false

    override fun createTitleBar(): RelativeLayout? {
        return view?.findViewById(ViewIds.rlTitle)
    }

    /**
     * Cleared before BindTargetTask starts; once set, retries stop and delete loops end.
     */
    private var cancelled = false

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_bind_target, container, false) as LinearLayout
    }

    override fun onContentViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)
        this.onShown()
        this.view?.findViewById<TintImageView>(ViewIds.ivBack)?.setOnClickListener {
            popBackStackSafely()
        }
        this.view?.findViewById<Button>(ViewIds.btnConfirm)?.setOnClickListener(this)
        this.view?.findViewById<Button>(ViewIds.btnCancel)?.setOnClickListener(this)
        this.view?.findViewById<TabLayout>(ViewIds.tabLayout)?.setupWithViewPager(this.view?.findViewById(ViewIds.pager))
        with(requireView().findViewById<androidx.viewpager.widget.ViewPager>(ViewIds.pager)) {
            adapter = object : androidx.viewpager.widget.PagerAdapter() {
                // The scenes page exists only when there is no type limit and the arguments allow
                // scenes; otherwise scenes are never shown, even if loaded.
                override fun getCount() = if (limit == null && sceneSupport) 3 else 2

                // A new RecyclerView is built for each page, but the adapters are fragment fields,
                // so their data survives when the page is destroyed.
                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    val recyclerView = RecyclerView(container.context)
                    recyclerView.layoutManager = LinearLayoutManager(container.context)
                    when (position) {
                        0 -> { // Device
                            recyclerView.adapter = devicesAdapter
                        }
                        1 -> { // Group
                            recyclerView.adapter = groupsAdapter
                        }
                        else -> {
                            recyclerView.adapter = scenesAdapter
                        }
                    }
                    val animator = recyclerView.itemAnimator as? SimpleItemAnimator
                    animator?.supportsChangeAnimations = false
                    container.addView(recyclerView)
                    return recyclerView
                }

                // Titles include counts, for example four devices format device_count_brackets
                // with 4; they read 0 until onShown's posted runnable retitles the tabs.
                override fun getPageTitle(position: Int): CharSequence? {
                    val count = when (position) {
                        0 -> devices.size // Device
                        1 -> groups.size // Group
                        else -> scenes.size
                    }
                    return UiUtils.formatString(when (position) {
                        0 -> R.string.device_count_brackets
                        1 -> R.string.group_count_brackets
                        else -> R.string.scene_count_brackets
                    }, count)
                }

                override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                    container.removeView(`object` as View)
                }

                // Pages are matched by identity, because instantiateItem returns the RecyclerView
                // itself.
                override fun isViewFromObject(view: View, `object`: Any): Boolean {
                    return view == `object`
                }
            }
        }
        // Both buttons are given the same tinted drawable instance.
        val background = UiUtils.getTintedDrawable(R.drawable.round_rect_white, ThemeColors.getThemeMode())
        requireView().findViewById<Button>(ViewIds.btnConfirm).background = background
        requireView().findViewById<Button>(ViewIds.btnCancel).background = background
    }

    /**
     * Called from onContentViewCreated, so it reads the arguments and starts loading only after
     * the pager and adapters are in place.
     */
    override fun onShown() {
        super.onShown()
        val args = arguments
        if (args != null) {
            shortId = args.getInt("shortId", 0)
            position = args.getInt("position", 0)
            args.getString("name", "")
            isModify = args.getBoolean("isModify", false)
            sceneSupport = args.getBoolean("sceneSupport", false)
            // Falls back to the Default remote class when there is no network or device, and that
            // class decides useLowPowerDialog.
            val type = network?.getDevice(shortId ?: 0)?.classId
                ?: NetworkConfig.DeviceTypes.remoteType
            useLowPowerDialog = SdkUtil.hasLowBatteryTip(type)
            val old = args.getString("old", "")
            limit = args.getIntArray("limit")
            // An empty or missing "old" leaves oldTarget null, which the cancel button treats as
            // nothing bound.
            if (!TextUtils.isEmpty(old)) {
                oldTarget = UniId(old)
            }
            newTarget = oldTarget
            // Runs on a background thread and fetches the current network lazily if none is set
            // yet.
            runBackgroundTask(Runnable {
                if (network == null) {
                    network = getCurrentNetwork()
                }
                val network = network ?: return@Runnable
                // shortId is assigned from the arguments just above, with a default of 0, so it is
                // non-null here.
                boundTarget = network.getIdByShortId(shortId!!)
                val devicesList = network.getAllConfigs()
                val groupsList = network.getAllNodes()
                // Scenes are only offered when the target types are not limited
                val scenesList = if (limit == null) {
                    ArrayList<NetworkConfig.NetworkStatusConfig>().apply {
                        for (record in network.getAllRecords()) {
                            if (record.isValidShortId()) {
                                add(record)
                            }
                        }
                    }
                } else {
                    null
                }
                // Devices whose resolved type is not in limit are dropped. Groups with type 0 or
                // below are always kept. For example, with limit [5] a group of type 3 is removed
                // but a group of type 0 stays.
                if (limit != null) {
                    with(devicesList) {
                        val toRemove = ArrayList<NetworkConfig.DeviceBaseConfig>()
                        for (device in this) {
                            if (device.getResolvedType() !in limit!!) {
                                toRemove.add(device)
                            }
                        }
                        removeAll(toRemove)
                    }
                    with(groupsList) {
                        val toRemove = ArrayList<NetworkConfig.ContentTrans>()
                        for (group in this) {
                            if (group.type > 0 && group.type !in limit!!) {
                                toRemove.add(group)
                            }
                        }
                        removeAll(toRemove)
                    }
                }
                // Back on the UI thread, and only while the fragment is alive; devices, groups and
                // scenes replace their lists.
                this.postIfAlive {
                    if (devicesList != null && devicesList.isNotEmpty()) {
                        devices.clear()
                        for (i: Int in 0 until devicesList.size) {
                            val next = devicesList[i]
                            val id = next.shortId
                            // Skips the device being configured and keeps only sensor types that
                            // either have a unit index or are not sub-devices.
                            if (shortId == null || (id != shortId)) {
                                if ((next.hasUnitIndex() || !next.isSubDevice()) && SdkUtil.isSensorType(next.getResolvedType())) {
                                    devices.add(next)
                                }
                            }
                        }
                        devicesAdapter.notifyDataSetChanged()
                    }
                    if (groupsList != null) {
                        groups.clear()
                        groups.addAll(groupsList)
                        groupsAdapter.notifyDataSetChanged()
                    }
                    if (scenesList != null) {
                        scenes.clear()
                        scenes.addAll(scenesList)
                        scenesAdapter.notifyDataSetChanged()
                    }
                    // setupWithViewPager took its titles when the lists were empty, so each tab is
                    // retitled from the adapter now that the counts are known.
                    val count = view?.findViewById<TabLayout>(ViewIds.tabLayout)?.tabCount ?: 0
                    for (index in 0 until count) {
                        view?.findViewById<TabLayout>(ViewIds.tabLayout)?.getTabAt(index)
                            ?.let {
                                val pagerAdapter = view?.findViewById<androidx.viewpager.widget.ViewPager>(ViewIds.pager)?.adapter
                                it.text = pagerAdapter?.getPageTitle(index)
                            }
                    }
                }
            })
        }
    }

    /**
     * Every call sets cancelled, so a pending BindTargetTask stops rescheduling at its next
     * failure, then defers to the base class.
     */
    override fun isNestedActive(): Boolean {
        if (!cancelled) {
            cancelled = true
        }
        return super.isNestedActive()
    }

    /**
     * Checks run in order: nothing to unbind, ids not ready, unchanged pick, empty lists, not the
     * manager. Only after all pass is a request sent.
     */
    override fun onClick(view: View?) {
        // The cancel button removes the current binding
        val chooseOne = view === this.view?.findViewById<Button>(ViewIds.btnCancel)
        if (chooseOne && oldTarget == null) {
            UiUtils.showShortToast(getString(R.string.no_device_bound_yet))
            return
        }
        if (boundTarget == null || newTarget == null) {
            return
        }
        if (!chooseOne && newTarget == oldTarget) {
            UiUtils.showToastText(getString(R.string.same_target), false)
            return
        }
        // Scenes are not counted here, so a list with only scenes still aborts.
        if (devices.isEmpty() && groups.isEmpty()) {
            Logger.warn(fragmentName, "No device and no group to bind, abort likes a error.")
            UiUtils.showToastRes(R.string.no_target, false)
            return
        }
        if (!chooseOne && newTarget == null) {
            UiUtils.showToastText(getString(R.string.please_choose_target_to_bind), false)
            return
        }
        // Only the network manager may change bindings; network is set by onShown's background
        // task.
        if (!network!!.isSelfManager()) {
            UiUtils.showToastRes(R.string.not_admin, false)
            return
        }
        if (useLowPowerDialog) {
            setContentVisible(chooseOne)
        } else {
            sendBindRequest(chooseOne)
        }
    }

    /**
     * Shows the low-power dialog and starts BindTargetTask. The dialog's text view and button are
     * held only weakly, so later callbacks find null once the dialog is gone.
     */
    private fun setContentVisible(chooseOne: Boolean) {
        val activity = activity ?: return
        val alertDialog = AlertDialog.Builder(activity).setView(R.layout.dialog_low_power_tip).create()
        val refs = arrayOfNulls<WeakReference<View>>(2)
        alertDialog.setOnShowListener {
            val window = alertDialog.window
            if (window == null) {
                alertDialog.dismiss()
            }
            // Clears the window background so the layout's own shape shows.
            window!!.setBackgroundDrawable(ColorDrawable(0))
            val view1 = window.findViewById<View>(R.id.tv_waiting) as TextView
            val icon = window.findViewById<View>(R.id.iv_icon) as ImageView
            Global.imageLoader.loadDeviceIconById(boundTarget!!, icon)
            val cancel = window.findViewById<View>(R.id.btn_cancel) as Button
            refs[0] = WeakReference(view1)
            refs[1] = WeakReference(cancel)
            view1.setTextColor(ThemeColors.getThemeMode())
            // Setting cancelled does not stop a transaction already in flight; it only prevents
            // the next retry or loop pass.
            cancel.setOnClickListener {
                cancelled = true
                alertDialog.dismiss()
            }
        }
        alertDialog.show()
        // Reset after show so that a cancel from an earlier dialog does not stop this run.
        cancelled = false
        runBackgroundTask(BindTargetTask(chooseOne, refs))
    }

    private fun sendBindRequest(chooseOne: Boolean) {
        val activity = activity ?: return
        val dialog = ProgressDialog(activity)
        dialog.setMessage(UiUtils.getStringRes(R.string.communicating_with_device))
        dialog.setCancelable(false)
        dialog.show()
        // Unbind deletes the slot entry with the flag set; bind adds newTarget to boundTarget at
        // position.
        val trans: NetTrans = if (chooseOne) {
            NetTrans.TransGroupItemDel(boundTarget, position, true)
        } else {
            NetTrans.TransGroupItemAdd(newTarget, boundTarget, position)
        }
        trans.setListener { _, rc, _ ->
            postIfAlive {
                dialog.dismiss()
                val context = context ?: return@postIfAlive
                if (rc == ErrorCodes.CommonCodes.ok) {
                    // Only an OK result changes oldTarget; a failure keeps the previous binding
                    // and shows communicate_failed.
                    oldTarget = if (chooseOne) null else newTarget
                }
                val builder = MessageDialog(context)
                builder.setTitle(R.string.cozy_tips)
                builder.setMessage(if (rc == ErrorCodes.CommonCodes.ok) R.string.operate_success else R.string.communicate_failed)
                builder.setCancelVisible(false)
                builder.setButtonListener(DismissClickListener)
                builder.show()
            }
        }
        executeAdminTrans(trans)
    }

    /**
     * Stateless, so one object serves every result dialog.
     */
    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Runs off the UI thread and reschedules itself. In the delete branch, DeleteTargetCallback
     * reruns the task until the queue reports ERROR_CANCELLED (the transactionError code). That
     * error clears oldTarget and isModify, so for a bind the next run adds. Failed adds retry
     * every 3 s until cancelled.
     */
    private inner class BindTargetTask(val chooseOne: Boolean, val refs: Array<WeakReference<View>?>) : Runnable {
        override fun run() {
            Logger.debug(fragmentName, "oldId == null? ${oldTarget == null}")
            val trans: NetTrans
            val errorListener: TransactionQueue.ErrorListener<NetTrans>
            if (isModify || chooseOne) {
                // With nothing recorded as bound, no transaction is sent and the dialog keeps its
                // waiting text.
                if (oldTarget == null) {
                    Logger.warn(fragmentName, "The old target is not found, may be config is error: ")
                    return
                }
                trans = NetTrans.TransGroupItemDel(boundTarget, position, chooseOne)
                errorListener = DeleteTargetCallback()
            } else {
                trans = NetTrans.TransGroupItemAdd(newTarget, boundTarget, position)
                errorListener = AddTargetCallback()
            }
            trans.setListener(errorListener)
            executeAdminTrans(trans)
        }

        private inner class AddTargetCallback : TransactionQueue.ErrorListener<NetTrans> {
            /**
             * Called for every result, including OK, so rc decides between success and retry.
             */
            override fun onError(trans: NetTrans, rc: Int, reason: String?) {
                if (rc == ErrorCodes.CommonCodes.ok) {
                    Logger.info(fragmentName, "TransGroupItemAdd success!")
                    // After a successful add, a later run of the task deletes this target first.
                    isModify = true
                    oldTarget = newTarget
                    postIfAlive(ShowSuccessRunnable())
                } else if (!cancelled) {
                    // Retry until the user cancels
                    Schedulers.io().postDelayed(this@BindTargetTask, 3000L)
                }
            }

            /**
             * Changes the waiting text to success and the cancel button to OK; each view is
             * skipped if it has already been collected.
             */
            private inner class ShowSuccessRunnable : Runnable {
                override fun run() {
                    val view = refs[0]?.get() as? TextView
                    view?.setText(R.string.operate_success)
                    val del = refs[1]?.get() as? Button
                    del?.setText(android.R.string.ok)
                }
            }
        }

        private inner class DeleteTargetCallback : TransactionQueue.ErrorListener<NetTrans> {
            override fun onError(trans: NetTrans, rc: Int, reason: String?) {
                Logger.debug(fragmentName, "Delete group item, rspCode:  $rc, reason: $reason")
                // Any code other than ERROR_CANCELLED keeps isModify true, so the next run
                // deletes again.
                isModify = rc != TransactionQueue.ERROR_CANCELLED
                if (rc == TransactionQueue.ERROR_CANCELLED) {
                    oldTarget = null
                }
                // Reads as cancelled OR (unbinding AND ERROR_CANCELLED); in that case the loop
                // ends, and an unbind also updates the dialog.
                if (cancelled || chooseOne && rc == TransactionQueue.ERROR_CANCELLED) {
                    if (chooseOne) {
                        postIfAlive(ClearTargetRunnable())
                    }
                } else {
                    this@BindTargetTask.run()
                }
            }

            /**
             * Runs on the UI thread, so oldTarget is cleared there as well for unbinds.
             */
            private inner class ClearTargetRunnable : Runnable {
                override fun run() {
                    val view = refs[0]?.get() as? TextView
                    view?.setText(R.string.operate_success)
                    val del = refs[1]?.get() as? Button
                    del?.setText(android.R.string.ok)
                    oldTarget = null
                }
            }
        }
    }

    /**
     * type picks the backing list: 0 devices, 1 groups, anything else scenes.
     */
    private inner class TargetListAdapter(private val type: Int) : StableIdAdapter<TargetViewHolder>() {
        init {
            setHasStableIds(true)
        }
        override fun onBindViewHolder(holder: TargetViewHolder, i: Int) {
            val id: UniId
            val itemViewId: Int
            when (type) {
                0 -> {
                    val info = devices[i]
                    // Short id used by the locate button; scenes use 0 and hide that button.
                    itemViewId = info.shortId
                    holder.nameText.text = info.deviceName
                    loadTargetImage(info.devId, holder.icon, false)
                    holder.locateIcon.visibility = View.VISIBLE
                    id = info.devId
                }
                1 -> {
                    val info = groups[i]
                    itemViewId = info.shortId
                    holder.nameText.text = info.name
                    loadTargetImage(info.groupId, holder.icon, true)
                    holder.locateIcon.visibility = View.VISIBLE
                    id = info.groupId
                }
                else -> {
                    val info = scenes[i]
                    itemViewId = 0
                    holder.nameText.text = info.name
                    Global.imageLoader.loadSceneIconById(info.sceneID, holder.icon)
                    holder.locateIcon.visibility = View.GONE
                    id = info.sceneID
                }
            }
            // The check mark follows newTarget. A click sets it and refreshes all three adapters,
            // so only one item across all tabs stays checked.
            holder.chooseIcon.isSelected = id == newTarget
            holder.itemView.setOnClickListener {
                holder.chooseIcon.isSelected = true
                newTarget = id
                devicesAdapter.notifyDataSetChanged()
                groupsAdapter.notifyDataSetChanged()
                scenesAdapter.notifyDataSetChanged()
            }
            // Blinks the target so the user can find it
            holder.locateIcon.setOnClickListener {
                SdkUtil.setSwitch(itemViewId, true)
                postDelayedTask({ SdkUtil.setSwitch(itemViewId, false) }, 500L)
                postDelayedTask({ SdkUtil.setSwitch(itemViewId, true) }, 1000L)
            }
        }

        override fun getItemCount() = when (type) {
            0 -> devices.size
            1 -> groups.size
            else -> scenes.size
        }

        /**
         * Positions at or beyond the item count return the position itself; otherwise the config's
         * key serves as the stable id.
         */
        override fun getItemId(position: Int): Long {
            if (itemCount <= position) {
                return position.toLong()
            }
            return when (type) {
                0 -> devices[position].compositeKey
                1 -> groups[position].hashKey()
                else -> scenes[position].hashKey()
            }
        }

        /**
         * Inflates with the fragment's context rather than the parent's.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TargetViewHolder(LayoutInflater.from(context).inflate(R.layout.item_choose_target, parent, false))
    }

    /**
     * Caches the four row views that onBindViewHolder fills on every bind.
     */
    private inner class TargetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.iv_icon)
        val nameText: TextView = itemView.findViewById(R.id.tv_device_name)
        val locateIcon: ImageView = itemView.findViewById(R.id.iv_locate)
        val chooseIcon: ImageView = itemView.findViewById(R.id.iv_choose)
    }

}

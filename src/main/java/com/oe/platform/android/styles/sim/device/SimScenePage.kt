/*
 * Shows the current network's scenes as one flat RecyclerView list with two collapsible groups:
 * custom scenes first, then a fixed set of preset auto scenes. loadScenes reads the network's
 * scenes in a runnable handed to UiUtils.runOnMainThread. It then posts a rebuild to handler that
 * fills customScenes, targetMap and the items list the adapter shows. A network listener reloads
 * everything when the network changes and patches the lists when a single scene is added,
 * removed or renamed. Inner binders turn each item type into a row, and header clicks add or
 * remove a group's rows from items. stop must be called to unregister the listener.
 */
package com.oe.platform.android.styles.sim.device

import android.os.Bundle
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.App
import com.oe.platform.android.ViewIds
import com.oe.platform.android.activity.MainActivity
import com.oe.platform.android.constant.Global
import com.oe.platform.android.constant.IconResIds
import com.oe.platform.android.entity.Target
import com.oe.platform.android.styles.sim.SceneDetailFragment
import com.oe.platform.android.styles.sim.SceneEditFragment
import com.oe.platform.android.styles.sim.adapter.AdapterHelper
import com.oe.platform.android.styles.sim.adapter.SpaceBinder
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.v.MainThreadTask
import com.oe.platform.android.white.neutral.R
import com.ws.up.frame.CoreData
import com.ws.up.frame.ErrorCodeNames
import com.ws.up.frame.TransactionQueue
import com.ws.up.frame.UniId
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetTrans
import com.ws.up.frame.network.NetworkConfig
import com.ws.up.frame.network.NetworkEventDispatcher
import com.ws.up.frame.scene.AutoSceneManager
import com.ws.up.frame.scene.AutoSceneManager.AutoScene
import com.ws.utils.ErrorCodes
import com.ws.utils.logging.Logger
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.MultiTypeAdapter
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.atomic.AtomicInteger

/**
 * Holds several linked collections. customScenes and autoScenes are the group contents. targetMap
 * maps preset auto-scene ids to the Target saved on the gateway. items is the flattened list the
 * adapter renders, so any change to it must be followed by an adapter notify.
 */
class SimScenePage(private val layoutInflater: LayoutInflater, parent: ViewGroup?) : MainThreadTask() {
    private val rootView: View
    /**
     * The posted rebuild in loadScenes reads this first and skips the rebuild when the reference
     * has been cleared.
     */
    private val weakSelf: WeakReference<SimScenePage> = WeakReference(this)
    private val customScenes: MutableList<Target> = ArrayList()
    /**
     * Fixed for the page's lifetime. A scene's position here is the index AutoSceneBinder uses for
     * its name, icon and rule arrays, so this order must line up with those arrays.
     */
    private val autoScenes: List<AutoScene> = AutoScene.values().toList()
    /**
     * Replaced as a whole by the posted rebuild in loadScenes, then patched entry by entry by
     * onSceneChanged.
     */
    private var targetMap: HashMap<UniId, Target> = HashMap()
    /**
     * With two custom scenes the rebuilt list is [customHeader, c1, c2, idCounter, 0, autoHeader,
     * every AutoScene]. Each element's class selects its binder.
     */
    private val items: MutableList<Any> = ArrayList()
    private val adapter: MultiTypeAdapter = MultiTypeAdapter(items)
    private val customHeader: DeviceGroup
    private val autoHeader: DeviceGroup
    /**
     * A boxed Int item in items, rendered by SpaceBinder because that binder is registered for the
     * Integer class.
     */
    private val sceneCount = 0
    /**
     * Acts as the marker item for the create-scene row. AddActionBinder binds it and adds its
     * value into the row's stable id.
     */
    private val idCounter: AtomicInteger = AtomicInteger(1)
    private val networkListener: NetworkEventDispatcher.NoOpNetworkListener = object : NetworkEventDispatcher.NoOpNetworkListener() {
        override fun onNetworkReplaced(oldNetwork: GlobalNetwork?, newNetwork: GlobalNetwork?) {
            super.onNetworkReplaced(oldNetwork, newNetwork)
            // Reloads only when the new network is non-null and its localId differs from the old
            // one. Switching to no network leaves the current list in place.
            if (newNetwork != null && (oldNetwork == null || newNetwork.localId != oldNetwork.localId)) {
                loadScenes()
            }
        }

        // The type codes used below come from the existing comment in the posted runnable: 1 means
        // removed and 0 means added. Other values (a changed scene) rename the listed scene.
        override fun onStatusConfigChanged(network: GlobalNetwork?, statusConfig: NetworkConfig.NetworkStatusConfig?, type: Int) {
            if (network == null || statusConfig == null) {
                return
            }
            val currentNetwork = CoreData.getInstance().getCurrentNetwork()
            if (currentNetwork != null) {
                // Events for any network other than the current one are dropped.
                if (currentNetwork.localId != network.localId) {
                    return
                }
                // A fresh Target is built here, so the remove and contains calls below match
                // existing entries only through Target's equals, not by identity.
                val target = Target(statusConfig)
                handler.post(object : Runnable {
                    override fun run() {
                        // type 1: scene removed, type 0: scene added
                        if (type == 1) {
                            customScenes.remove(target)
                            targetMap.remove(target.uniId())
                            items.remove(target)
                        } else if (type == 0) {
                            // Preset ids are recorded in targetMap only, which marks that auto
                            // scene as customised. Other scenes go to the front of customScenes,
                            // and duplicates are skipped.
                            if (AutoScene.isPresetId(target.uniId())) {
                                targetMap[target.uniId()] = target
                            } else if (!customScenes.contains(target)) {
                                customScenes.add(0, target)
                            }
                            if (!AutoScene.isPresetId(target.uniId()) && !items.contains(target) && customHeader.isExpanded) {
                                // Inserts right after the header, matching the front position
                                // given in customScenes. When the group is collapsed, items is
                                // left alone and the scene appears on the next expand.
                                items.add(items.indexOf(customHeader) + 1, target)
                            }
                        } else {
                            customScenes.find { it == target }?.rename(target.name())
                        }
                        // A full refresh is used because positions after the insert or removal
                        // have shifted.
                        adapter.notifyDataSetChanged()
                    }
                })
            }
        }
    }

    /**
     * Both headers must exist before loadScenes, because its posted rebuild adds them to items.
     * Registering binders after the loadScenes call still comes before that rebuild runs, since
     * the rebuild goes through handler.post.
     */
    init {
        rootView = layoutInflater.inflate(R.layout.page_sim_scene, parent, false)
        customHeader = DeviceGroup(UiUtils.getStringRes(R.string.cust_scene), customScenes, true)
        autoHeader = DeviceGroup(UiUtils.getStringRes(R.string.auto_scene), autoScenes, true)
        loadScenes()
        AdapterHelper.registerBinders(adapter)
        adapter.register(DeviceGroup::class.java, SceneHeaderBinder())
        // The boxed class is needed because items holds sceneCount as a java.lang.Integer, not a
        // primitive.
        adapter.register(Int::class.javaObjectType, SpaceBinder())
        adapter.register(AtomicInteger::class.java, AddActionBinder())
        adapter.register(AutoSceneManager.AutoScene::class.java, AutoSceneBinder())
        // Stable ids depend on the getItemId override in every binder registered here.
        adapter.setHasStableIds(true)
        CoreData.getInstance().networkListeners.add(networkListener)
    }

    override fun getView(): View {
        return rootView
    }

    /**
     * Works in two phases. The network's scenes are read and split into local collections first,
     * and only the posted runnable touches the page's fields and the RecyclerView.
     */
    private fun loadScenes() {
        UiUtils.runOnMainThread(object : Runnable {
            override fun run() {
                var gatewayConfigs: Iterable<NetworkConfig.NetworkStatusConfig>?
                val network: GlobalNetwork?
                val list: MutableList<Target> = ArrayList()
                val hashMap: HashMap<UniId, Target> = HashMap()
                // With no current network, list and hashMap stay empty. The rebuild still runs and
                // shows both headers with an empty custom group.
                network = CoreData.getInstance().getCurrentNetwork()
                if (network != null) {
                    gatewayConfigs = network.getOneOffConfigs(true)
                    if (gatewayConfigs == null) {
                        // A null scene set returns before anything is posted, so the page keeps
                        // whatever it showed before.
                        return
                    }
                    // preset auto scenes are kept apart from the custom list
                    for (config: NetworkConfig.NetworkStatusConfig in gatewayConfigs!!) {
                        val target: Target = Target(config)
                        if (AutoScene.isPresetId(config.sceneID)) {
                            hashMap[config.sceneID] = target
                        } else {
                            list.add(target)
                        }
                    }
                }
                handler.post(object : Runnable {
                    override fun run() {
                        val simScenePage: SimScenePage? = weakSelf.get()
                        if (simScenePage == null) {
                            return
                        }
                        // Rebuilds items from scratch in display order: custom header and scenes,
                        // the add row, the spacer, then the auto header and every preset scene.
                        customScenes.clear()
                        customScenes.addAll(list)
                        items.clear()
                        items.add(customHeader)
                        if (customHeader.isExpanded) {
                            items.addAll(customScenes)
                        }
                        items.add(idCounter)
                        items.add(sceneCount)
                        targetMap = hashMap
                        items.add(autoHeader)
                        if (autoHeader.isExpanded) {
                            items.addAll(autoScenes)
                        }
                        // The RecyclerView is found by ViewIds.rv on each rebuild, and the adapter
                        // and layout manager are set again each time.
                        rootView.findViewById<RecyclerView>(ViewIds.rv).setAdapter(adapter)
                        rootView.findViewById<RecyclerView>(ViewIds.rv).setLayoutManager(LinearLayoutManager(rootView.context))
                        if (rootView.findViewById<RecyclerView>(ViewIds.rv).itemDecorationCount == 0) {
                            rootView.findViewById<RecyclerView>(ViewIds.rv).addItemDecoration(UiUtils.createHorizontalDivider(rootView.context))
                        }
                        adapter.notifyDataSetChanged()
                    }
                })
            }
        })
    }

    /**
     * Unregistering stops the listener from patching this page's lists after the page is stopped.
     */
    public override fun stop() {
        super.stop()
        CoreData.getInstance().networkListeners.remove(networkListener)
    }

    /**
     * Renders the create-scene row for the idCounter item.
     */
    internal inner class AddActionBinder : ItemViewBinder<AtomicInteger, AddViewHolder>() {
        protected override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): AddViewHolder {
            val view = inflater.inflate(R.layout.item_scene_action_add, parent, false)
            return AddViewHolder(view)
        }

        protected override fun onBindViewHolder(holder: AddViewHolder, item: AtomicInteger) {
            holder.addView.setText(R.string.create_scene)
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val currentNetwork = CoreData.getInstance().getCurrentNetwork()
                    if (currentNetwork != null) {
                        // The dialog's callback stores the new scene as the pending value and then
                        // opens SceneEditFragment from the activity's current fragment. With no
                        // current fragment it only logs an error.
                        SdkUtil.showCreateSceneDialog(currentNetwork, object : SdkUtil.SceneResultCallback {
                            override fun onResult(newScene: NetworkConfig.NetworkStatusConfig?) {
                                val fragment = App.currentActivity?.getCurrentFragment()
                                if (fragment == null) {
                                    Logger.error(this@AddActionBinder.javaClass.getSimpleName(), "Get current fragment is null!")
                                    return
                                }
                                Global.setPendingValue(newScene)
                                fragment.openFragment(SceneEditFragment::class.java)
                            }
                        })
                    }
                }
            })
        }

        protected override fun getItemId(item: AtomicInteger): Long {
            // The unqualified hashCode() here is this binder's own. For example, a binder hash of
            // 1000 plus a counter value of 1 gives id 1001.
            return (hashCode() + item.toLong());
        }
    }

    /**
     * Binds the preset auto-scene rows. The dialog and its views are created on the first row
     * click and cached in these fields, so one dialog is shared by every row and rewired each time
     * it opens.
     */
    internal inner class AutoSceneBinder : ItemViewBinder<AutoScene, ExecuteViewHolder>() {
        var iconView: ImageView? = null
        var dialog: AlertDialog? = null
        var okView: TextView? = null
        var customView: TextView? = null
        var titleView: TextView? = null
        var ruleView: TextView? = null
        /**
         * Guards the custom action: while true, a new creation attempt is refused with a toast.
         * It is set when a scene-add request is sent and cleared when that request completes.
         */
        private var expanded = false
        /**
         * Looked up by each scene's position in autoScenes. This array, the icon array and
         * ruleTextIds must each have at least as many entries as AutoScene has values, or binding
         * throws an index error.
         */
        private val sceneNameIds: IntArray = intArrayOf(R.string.default_scene, R.string.come_home, R.string.go_out, R.string.sleep, R.string.get_up, R.string.night_up, R.string.dinner, R.string.bath, R.string.party, R.string.video, R.string.date, R.string.read, R.string.work, R.string.thinking)
        private val sceneIconIds: IntArray = IconResIds.sensorIcons
        val ruleTextIds: IntArray = intArrayOf(R.string.scene_rule_default, R.string.scene_rule_home, R.string.scene_rule_leave, R.string.scene_rule_sleep, R.string.scene_rule_up, R.string.scene_rule_night_up, R.string.scene_rule_dinner, R.string.scene_rule_bath, R.string.scene_rule_party, R.string.scene_rule_video, R.string.scene_rule_date, R.string.scene_rule_read, R.string.scene_rule_work, R.string.scene_rule_think)

        protected override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ExecuteViewHolder {
            val view = inflater.inflate(R.layout.item_auto_scene, parent, false)
            return ExecuteViewHolder(view)
        }

        protected override fun onBindViewHolder(holder: ExecuteViewHolder, scene: AutoScene) {
            // The index comes from list order. For example, the third AutoScene value gets index 2
            // and so the third name, icon and rule.
            val index = autoScenes.indexOf(scene)
            holder.iconView.setImageResource(sceneIconIds.get(index))
            holder.nameView.setText(sceneNameIds.get(index))
            holder.executeView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    UiUtils.zoomView(v)
                    // the tag lets the callback tell whether the holder was rebound meanwhile
                    holder.itemView.setTag(scene)
                    // The result is returned at once, and the callback fires later when execution
                    // finishes.
                    val result: AutoSceneManager.ExecuteResult? = AutoSceneManager.INSTANCE.execute(scene, object : AutoSceneManager.ResultCallback {
                        override fun onResult(targets: HashSet<AutoSceneManager.SceneTarget>) {
                            handler.post(object : Runnable {
                                override fun run() {
                                    // Identity check on the tag: the button is reset only if this
                                    // holder still shows the same scene. A recycled holder keeps
                                    // its new state.
                                    if (holder.itemView.getTag() === scene) {
                                        holder.executeView.setEnabled(true)
                                        holder.executeView.setText(R.string.execute)
                                        UiUtils.showShortToastRes(R.string.operate_success)
                                    }
                                }
                            })
                        }
                    })
                    if (result != null) {
                        when (result) {
                            AutoSceneManager.ExecuteResult.SUCCESS -> {
                                // The button stays disabled with the executing label until the
                                // callback above re-enables it.
                                holder.executeView.setEnabled(false)
                                holder.executeView.setText(R.string.executing)
                                return
                            }

                            AutoSceneManager.ExecuteResult.LIMIT -> UiUtils.showShortToastRes(R.string.auto_scene_limit)
                            // Shows the error-code label with a fixed code appended, rather than a
                            // message resource.
                            AutoSceneManager.ExecuteResult.NETNULL -> UiUtils.showShortToast(UiUtils.getStringRes(R.string.error_code) + "1004")
                            AutoSceneManager.ExecuteResult.EXECUTING -> UiUtils.showShortToastRes(R.string.wait_for_previous_auto_scene)
                            else -> {
                            }
                        }
                        return
                    }
                }
            })
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // A non-null target means the gateway already stores this preset scene, so the
                    // row counts as customised. It is read at click time, so it reflects later
                    // listener updates.
                    val target = targetMap.get(scene.id)
                    val activity = App.currentActivity
                    if (activity != null) {
                        if (dialog == null) {
                            // Built with the activity current at the first click. Later clicks
                            // reuse this dialog even if the activity has changed.
                            val viewRoot: View? = LayoutInflater.from(activity).inflate(R.layout.dialog_auto_scene, null, false)
                            val builder = AlertDialog.Builder(activity)
                            builder.setView(viewRoot)
                            dialog = builder.create()
                            okView = viewRoot!!.findViewById<View>(R.id.tvOk) as TextView
                            customView = viewRoot.findViewById<View>(R.id.tvCustom) as TextView
                            titleView = viewRoot.findViewById<View>(R.id.tvTitle) as TextView
                            ruleView = viewRoot.findViewById<View>(R.id.tvRule) as TextView
                            iconView = viewRoot.findViewById<View>(R.id.ivIcon) as ImageView
                            dialog!!.getWindow()!!.setBackgroundDrawable(ColorDrawable(0))
                        }
                        // Reassigned on every open so the listener captures this row's scene,
                        // target and holder instead of those from an earlier click.
                        customView!!.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                if (expanded) {
                                    UiUtils.showShortToastRes(R.string.wait_for_previous_creation)
                                    return
                                } else {
                                    dialog!!.dismiss()
                                    if (target == null) {
                                        var network = CoreData.getInstance().getCurrentNetwork() ?: return
                                        // A new scene config uses the preset scene's id and the
                                        // name currently shown on the row.
                                        var config: NetworkConfig.NetworkStatusConfig = NetworkConfig.NetworkStatusConfig(network.localId, scene.id, holder.nameView.getText().toString())
                                        var trans: NetTrans = NetTrans.TransSceneAdd(config)
                                        trans.setListener(object : TransactionQueue.ErrorListener<NetTrans?> {
                                            override fun onError(trans: NetTrans?, code: Int, codeStr: String?) {
                                                // Any code other than ok shows the error message
                                                // followed by the code and clears expanded.
                                                if (code != ErrorCodes.CommonCodes.ok) {
                                                    UiUtils.showToastText(ErrorCodeNames.getMessage(code) + ": " + code, false)
                                                    handler.post { expanded = false }
                                                }
                                                // On ok, work is posted to the main handler. It
                                                // resets expanded, stores the config as the
                                                // pending value and opens SceneEditFragment.
                                                if (code == ErrorCodes.CommonCodes.ok) {
                                                    handler.post(object : Runnable {
                                                        override fun run() {
                                                            expanded = false
                                                            var arguments: Bundle = Bundle()
                                                            arguments.putString("uniId", config.sceneID.toString())
                                                            arguments.putBoolean("renameable", false)
                                                            Global.setPendingValue(config)
                                                            var activity: MainActivity? = App.currentActivity
                                                            if (activity != null) {
                                                                var fragment = activity.getCurrentFragment()
                                                                if (fragment != null) {
                                                                    fragment.openFragmentWith(SceneEditFragment::class.java, arguments)
                                                                }
                                                            }
                                                        }
                                                    })
                                                }
                                            }
                                        })
                                        expanded = true
                                        SdkUtil.sendRequest(trans)
                                    } else {
                                        // A saved target is passed on under extra key 101 before
                                        // SceneDetailFragment opens, so the detail page reads the
                                        // stored scene rather than the preset.
                                        Global.putExtra(101, target.subject)
                                        val activity: MainActivity? = App.currentActivity
                                        if (activity != null) {
                                            val fragment = activity.getCurrentFragment()
                                            if (fragment != null) {
                                                fragment.openFragment(SceneDetailFragment::class.java)
                                            }
                                        }
                                    }
                                }
                            }
                        })
                        // Uses the index captured when the clicked row was bound.
                        ruleView!!.setText(ruleTextIds.get(index))
                        iconView!!.setImageDrawable(holder.iconView.getDrawable())
                        // Uses the rules title with the scene name when nothing is saved, or the
                        // already-customised text when a target exists.
                        titleView!!.setText(if (target == null) UiUtils.formatString(R.string.auto_scene_rules, holder.nameView.getText()) else UiUtils.getStringRes(R.string.scene_has_been_custom)
                        )
                        // For a customised scene, OK becomes reset-to-default. It sends
                        // TransSceneDel, and once the network reports a type-1 scene change, the
                        // listener removes the entry from targetMap.
                        okView!!.setText(if (target == null) android.R.string.ok else R.string.reset_defualt)
                        okView!!.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                dialog!!.dismiss()
                                if (target != null) {
                                    val config: NetworkConfig.NetworkStatusConfig = target.subject as NetworkConfig.NetworkStatusConfig
                                    SdkUtil.sendRequest(NetTrans.TransSceneDel(config))
                                }
                            }
                        })
                        // The rule text is only shown for scenes that have not been customised.
                        ruleView!!.setVisibility(if (target != null) View.GONE else View.VISIBLE)
                        dialog!!.show()
                    }
                }
            })
        }

        protected override fun getItemId(item: AutoScene): Long {
            // Combines the enum's hash with its ordinal. For example, hash 7 and ordinal 2 give 7
            // * 31 + 2 = 219.
            return item.hashCode().toLong() * 31 + item.ordinal
        }
    }

    /**
     * Binds the two group headers and toggles their rows in and out of items.
     */
    internal inner class SceneHeaderBinder : ItemViewBinder<DeviceGroup, TipViewHolder>() {
        protected override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): TipViewHolder {
            val view = inflater.inflate(R.layout.item_scene_header, parent, false)
            return TipViewHolder(view)
        }

        protected override fun onBindViewHolder(holder: TipViewHolder, item: DeviceGroup) {
            holder.titleView.setText(item.title)
            // The arrow is rotated 180 degrees while expanded and 0 degrees while collapsed. It is
            // set again on click so it updates without waiting for a rebind.
            holder.arrowView.setRotation(if (item.isExpanded) 180f else 0f)
            // The tip is hidden for the custom header and shown for the auto header, using
            // DeviceGroup's equality.
            holder.tipView.setVisibility(if (item == customHeader) View.GONE else View.VISIBLE)
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    item.isExpanded = !item.isExpanded
                    holder.arrowView.setRotation(if (item.isExpanded) 180f else 0f)
                    if (item.isExpanded) {
                        // Expanding inserts the group's current items directly after its header.
                        // For example, a header at index 0 with two scenes puts them at indexes 1
                        // and 2.
                        items.addAll(items.indexOf(item) + 1, item.items)
                    } else {
                        // Collapsing removes every element equal to one of the group's items.
                        items.removeAll(item.items)
                    }
                    // getAdapter() returns the adapter this binder is registered with, which is
                    // the page's MultiTypeAdapter.
                    getAdapter().notifyDataSetChanged()
                }
            })
        }

        protected override fun getItemId(item: DeviceGroup): Long {
            // The id comes from DeviceGroup's hashCode, so the two headers must hash differently
            // to keep their ids distinct.
            return item.hashCode().toLong()
        }
    }
}

/*
 * Edits what a scene does: one row per scene item (a device or group and the action the scene sets
 * it to), then an add row. The scene comes as Global's pending value, or as its id under the
 * "uniId" argument. Adding picks a device or group, then the action with TimerDialog (on, off, a
 * colour or cool/warm light), and stores a new scene item; a long press on a row removes that item.
 * Unless "renameable" is false, tapping the title renames the scene. The list is read again
 * whenever the network reports a change to this scene's items.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.constant.Global
import com.oe.platform.android.entity.Target
import com.oe.platform.android.q.TimerDialog
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.peldebex.widget.dialog.EditTextDialog
import com.peldebex.widget.dialog.MessageDialog
import com.ws.up.frame.CoreData
import com.ws.up.frame.ErrorCodeNames
import com.ws.up.frame.TransactionQueue
import com.ws.up.frame.UniId
import com.ws.up.frame.actions.ActContext
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetTrans
import com.ws.up.frame.network.NetworkConfig
import com.ws.up.frame.network.NetworkEventDispatcher
import com.ws.utils.ErrorCodes
import com.ws.utils.Util

/**
 * Keeps its state across view rebuilds: scene is resolved only while it is still null, so a
 * recreated view reuses the scene it already found instead of reading Global or the arguments
 * again.
 */
class SceneEditFragment : TitleBarFragment() {
    private var scene: NetworkConfig.NetworkStatusConfig? = null
    /**
     * Mirrors the scene's items as last read by refresh; it is replaced wholesale and only inside
     * postIfAlive, so the adapter sees it change only on the main thread.
     */
    private val items = ArrayList<NetworkConfig.NetworkLinkConfig>()
    /**
     * Built with the fragment, so every view created for this page shares the same adapter and the
     * same items list.
     */
    private val adapter = ActionAdapter()

    override fun createTitleBar(): RelativeLayout = requireView().findViewById(ViewIds.rlTitle)

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
            inflater.inflate(R.layout.frag_sim_edit_scene, container, false) as LinearLayout

    override fun onContentViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)
        // The pending value wins; if it is absent or not a NetworkStatusConfig, the safe cast
        // gives null and the "uniId" argument is looked up in the current network instead.
        if (scene == null) {
            scene = Global.takePendingValue() as? NetworkConfig.NetworkStatusConfig
                    ?: arguments?.getString("uniId")?.let { network?.getSceneConfig(UniId(it)) }
        }
        // A local copy of the mutable property, so the code below can use it as non-null.
        val scene = scene
        // Neither source gave a scene, so there is nothing to edit and the page closes.
        if (scene == null) {
            popBackStackSafely()
            return
        }
        requireView().findViewById<View>(ViewIds.ivBack).setOnClickListener { popBackStackSafely() }
        val title = requireView().findViewById<TextView>(ViewIds.tvTitle)
        title.text = scene.name
        // getBoolean's default is true and a missing arguments bundle gives null, which is also
        // not false, so renaming is allowed unless the caller explicitly passes false.
        if (arguments?.getBoolean("renameable", true) != false) title.setOnClickListener { rename(scene, title) }
        val rv = requireView().findViewById<RecyclerView>(ViewIds.rv)
        rv.adapter = adapter
        rv.addItemDecoration(UiUtils.createHorizontalDivider(context))
        // Registered on every view creation and removed in onViewDestroyedHook, so there is at
        // most one registration per live view.
        CoreData.getInstance().networkListeners.add(itemListener)
        refresh()
    }

    override fun onViewDestroyedHook() {
        // Removed before the base teardown, so no link change can reach refresh while the view is
        // going away.
        CoreData.getInstance().networkListeners.remove(itemListener)
        super.onViewDestroyedHook()
    }

    /** Reads the scene's items off the main thread and shows them. */
    private fun refresh() {
        val scene = scene ?: return
        // A zero delay still moves the network read onto the worker; postIfAlive drops the result
        // if the page has gone in the meantime.
        postDelayedOnWorker(Runnable {
            // With no network the list becomes empty, which leaves only the add row on screen.
            val list = network?.getLinks(scene.sceneID) ?: emptyList()
            postIfAlive {
                items.clear()
                items.addAll(list)
                adapter.notifyDataSetChanged()
            }
        }, 0)
    }

    private val itemListener = object : NetworkEventDispatcher.NoOpNetworkListener() {
        override fun onLinkChanged(network: GlobalNetwork?, link: NetworkConfig.NetworkLinkConfig?, change: Int) {
            // Only changes to this scene's items trigger a reload; a null link, or one belonging
            // to another scene, is ignored.
            if (link != null && link.sceneID == scene?.sceneID) refresh()
        }
    }

    /** The device or group an item sets, or null when the network no longer has it. */
    private fun targetOf(item: NetworkConfig.NetworkLinkConfig): Target? {
        val net = network ?: return null
        // A node config is preferred; only when none matches is the item's target looked up
        // through getConfigOrLocal.
        net.getNodeConfig(item.targetID)?.let { return Target(it) }
        return net.getConfigOrLocal(item.targetID)?.let { Target(it) }
    }

    /**
     * The order of the cases matters: an RgbcwConfig whose first node has a colour reads as colour
     * light, and any other RgbcwConfig (including one with no nodes) reads as cool/warm light.
     */
    private fun actionText(action: NetworkConfig.ActionConfig?): Int = when {
        action is NetworkConfig.ActionConfig.OnOffConfig -> if (action.onOff) R.string.on else R.string.off
        action is NetworkConfig.ActionConfig.RgbcwConfig && action.rgbcw.state.nodes.firstOrNull()?.hasColor() == true -> R.string.color_light
        action is NetworkConfig.ActionConfig.RgbcwConfig -> R.string.cool_warm_light
        else -> R.string.none
    }

    private fun rename(scene: NetworkConfig.NetworkStatusConfig, title: TextView) {
        // Without an activity no dialog is shown and the rename is dropped.
        val input = EditTextDialog(activity ?: return)
        input.setTitle(R.string.rename)
        // Slot 2 holds the typed name; it starts with the current name and is read back when a
        // button is pressed.
        input.setButtonText(scene.name, 2)
        input.setButtonListener { d, which ->
            val name = input.getButtonText(2).trim()
            d.dismiss()
            // Only button 1 saves; an empty name, an unchanged name or a missing admin permission
            // closes the dialog without sending anything.
            if (which != 1 || name.isEmpty() || name == scene.name || !SdkUtil.checkAdminPermission(true)) return@setButtonListener
            // The local name and the title change only after the server answers ok; on failure
            // send shows the error and both stay as they were.
            send(NetTrans.TransSceneModify(scene.sceneID, name)) {
                scene.name = name
                title.text = name
            }
        }
        input.show()
    }

    /** Picks a device or group of the network, then what the scene sets it to. */
    private fun addAction() {
        val net = network ?: return
        val scene = scene ?: return
        if (!SdkUtil.checkAdminPermission(true)) return
        val targets = ArrayList<Target>()
        // Configs (without sub-devices) come first, then nodes, and the dialog's items are built
        // from this same list, so which indexes straight back into targets.
        net.getAllConfigs().filter { !it.isSubDevice }.forEach { targets.add(Target(it)) }
        net.getAllNodes().forEach { targets.add(Target(it)) }
        AlertDialog.Builder(context ?: return)
                .setTitle(R.string.add_scene_action)
                .setItems(targets.map { it.name() }.toTypedArray()) { d, which ->
                    d.dismiss()
                    val target = targets[which]
                    // The target's raw type decides which actions TimerDialog offers.
                    val dialog = TimerDialog(activity ?: return@setItems, target.rawType())
                    dialog.setTargetId(target.shortId())
                    dialog.setStateListener { mode, state ->
                        val action = when {
                            // Mode 0 means on and mode 1 off, so mode 1 becomes
                            // OnOffConfig(false); mode 2 reads three values from state as a
                            // UIColor and mode 3 reads two as a CwLevel.
                            mode == 0 || mode == 1 -> NetworkConfig.ActionConfig.OnOffConfig(mode == 0)
                            mode == 2 && state != null -> NetworkConfig.ActionConfig.RgbcwConfig(
                                    ActContext.RGBCWContext(Util.UIColor(state[0], state[1], state[2])))
                            mode == 3 && state != null -> NetworkConfig.ActionConfig.RgbcwConfig(
                                    ActContext.RGBCWContext(Util.CwLevel(state[0], state[1])))
                            else -> null
                        }
                        // Any other mode, or a colour mode without state, adds nothing; after a
                        // successful add the list is read again.
                        if (action != null) send(NetTrans.TransSceneItemAdd(scene.createItem(target.uniId(), action, 0), false)) { refresh() }
                    }
                    dialog.show()
                }.show()
    }

    private fun removeAction(item: NetworkConfig.NetworkLinkConfig) {
        if (!SdkUtil.checkAdminPermission(true)) return
        val dialog = MessageDialog(activity ?: return)
        dialog.setTitle(R.string.cozy_tips)
        dialog.setMessage(R.string.sure_to_delete_scene_action)
        dialog.setButtonListener { d, which ->
            d.dismiss()
            // Only button 1 deletes; the item is identified by its scene id and item id.
            if (which == 1) send(NetTrans.TransSceneItemDel(item.sceneID, item.itemID)) { refresh() }
        }
        dialog.show()
    }

    /** Sends the transaction; on success runs onOk on the main thread, else shows the error. */
    private fun send(trans: NetTrans, onOk: () -> Unit) {
        // The result is handled through postIfAlive, so onOk and the toast never touch a destroyed
        // view.
        trans.setListener(TransactionQueue.ErrorListener<NetTrans> { _, code, _ ->
            postIfAlive {
                if (code == ErrorCodes.CommonCodes.ok) onOk()
                else UiUtils.showShortToast(ErrorCodeNames.getMessage(code) + ": " + code)
            }
        })
        SdkUtil.sendRequest(trans)
    }

    private class ActionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.ivIcon)
        val name: TextView = itemView.findViewById(R.id.tvName)
        val action: TextView = itemView.findViewById(R.id.tvAction)
    }

    /** The scene's items, then the add row. */
    private inner class ActionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The extra row is the add row, so a scene with no items still shows one row.
         */
        override fun getItemCount() = items.size + 1

        /**
         * Rows before items.size are items (type 0); the last row is the add row (type 1).
         */
        override fun getItemViewType(position: Int) = if (position < items.size) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == 0) ActionViewHolder(inflater.inflate(R.layout.item_scene_action, parent, false))
            else AddViewHolder(inflater.inflate(R.layout.item_scene_action_add, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is AddViewHolder) {
                holder.textView.setText(R.string.add_scene_action)
                holder.itemView.setOnClickListener { addAction() }
                return
            }
            val item = items[position]
            val row = holder as ActionViewHolder
            // A target the network no longer has is shown as unknown, and then no icon is loaded.
            val target = targetOf(item)
            row.name.text = target?.name() ?: UiUtils.getStringRes(R.string.unknown)
            if (target != null) Global.imageLoader.loadTargetIcon(target, row.icon)
            row.action.setText(actionText(item.act))
            // Returning true consumes the long press, so it does not also count as a click.
            row.itemView.setOnLongClickListener {
                removeAction(item)
                true
            }
        }
    }
}

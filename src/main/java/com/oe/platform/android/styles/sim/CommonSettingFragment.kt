/*
 * Shows a drag-sortable list of module keys, split by two header rows into a shown section and a
 * hidden section. onCreate builds the key-to-module table and the initial order: shown header,
 * stored keys, hidden header, then the remaining default keys. During a drag, the adapter's
 * onItemMoved keeps moduleOrder in step with each move. When the drag ends, onDragFinished saves
 * the keys between the two headers as the new block list and broadcasts a change intent. Headers
 * are plain strings in the same list, told apart from modules only by equality with the two header
 * texts.
 */
package com.oe.platform.android.styles.sim

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.common.AppSettings
import com.oe.platform.android.entity.CommonModule
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.TintImageView
import com.oe.platform.android.widget.replace.LinearLayoutManager
import com.peldebex.widget.recycler.ItemSwipeCallback
import com.peldebex.widget.recycler.RecyclerItemClickListener
import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.MultiTypeAdapter
import java.util.Collections

class CommonSettingFragment : TitleBarFragment(), ItemSwipeCallback.OnDragFinishListener {

    override fun createTitleBar() = view?.findViewById<RelativeLayout>(ViewIds.rlTitle)

    override fun createContentView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?) =
            inflater.inflate(R.layout.frag_sim_common_setting, group, false) as LinearLayout

    override fun onDragFinished() {
        moduleAdapter.notifyDataSetChanged()
        val childList = ArrayList<String>()
        // Only the keys strictly between the two headers are kept. Example: order [shown header,
        // msg, device, hidden header, scene] gives indices 1 until 3, so [msg, device]; scene is
        // left out.
        for (i in moduleOrder.indexOf(commonHeader) + 1 until moduleOrder.indexOf(hideHeader)) {
            childList.add(moduleOrder[i])
        }
        // The same list is passed to both setBlockList and saveBlockList of AppSettings.
        AppSettings.setBlockList(childList)
        AppSettings.saveBlockList(childList)
        context?.apply {
            // Receivers registered for this action learn that the shown modules changed.
            sendBroadcast(Intent("com.peldebex.common_change"))
        }
    }

    override fun onContentViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)
        requireView().findViewById<TintImageView>(ViewIds.ivBack).setOnClickListener {
            popBackStackSafely()
        }
        requireView().findViewById<RecyclerView>(ViewIds.recycler).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(ViewIds.recycler).apply {
            adapter = moduleAdapter
        }

        // ItemSwipeCallback forwards moves to moduleAdapter as its OnItemActionListener and
        // reports the end of a drag to onDragFinished through this fragment.
        val itemDragCallback = ItemSwipeCallback(moduleAdapter)
        itemDragCallback.setOnDragFinishListener(this)
        val touchHelper = ItemTouchHelper(itemDragCallback)
        touchHelper.attachToRecyclerView(requireView().findViewById<RecyclerView>(ViewIds.recycler))
        // Drags start only from a long press, which this listener routes to touchHelper.startDrag.
        requireView().findViewById<RecyclerView>(ViewIds.recycler).addOnItemTouchListener(object : RecyclerItemClickListener(requireView().findViewById<RecyclerView>(ViewIds.recycler)) {
            override fun onItemLongClick(vh: RecyclerView.ViewHolder) {
                // The two section headers cannot be dragged
                if (intArrayOf(moduleOrder.indexOf(commonHeader), moduleOrder.indexOf(hideHeader)).contains(vh.adapterPosition)) return
                touchHelper.startDrag(vh)
            }
        })
        requireView().findViewById<RecyclerView>(ViewIds.recycler).addItemDecoration(UiUtils.createHorizontalDivider(requireView().findViewById<RecyclerView>(ViewIds.recycler).context))
    }

    /**
     * These fields must stay above the init block, because Kotlin runs property initializers and
     * init blocks in textual order. init hands moduleMap to CommonModuleBinder and uses the
     * adapter, so moving them below it would break that.
     */
    private val moduleOrder = ArrayList<String>()
    /**
     * moduleOrder is both the list given to the adapter and the list that onItemMoved swaps in.
     */
    private val moduleAdapter = ModuleDragAdapter(moduleOrder)
    private val moduleMap = HashMap<String, CommonModule>()
    private val commonHeader = UiUtils.getStringRes(R.string.module_to_show)
    private val hideHeader = UiUtils.getStringRes(R.string.module_to_hide)

    init {
        moduleAdapter.let {
            // Every item is a String. The class linker sends the two header texts to
            // SceneActionCategoryBinder and every other key to CommonModuleBinder, which is given
            // moduleMap.
            it.register(String::class.java).to(SceneActionCategoryBinder(), CommonModuleBinder(moduleMap)).withClassLinker(object : ClassLinker<String> {
                override fun index(position: Int, t: String): Class<out ItemViewBinder<String, *>> {
                    return if (t == commonHeader || t == hideHeader) SceneActionCategoryBinder::class.java else CommonModuleBinder::class.java
                }
            })
        }
        moduleAdapter.setHasStableIds(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Maps each module key to its CommonModule with its label and icon resources.
        moduleMap.run {
            put("service", CommonModule("service",
                    R.string.all_functions,
                    R.drawable.icon_all_service))
            put("msg", CommonModule("msg",
                    R.string.message,
                    R.drawable.icon_common_msg))
            put("device", CommonModule("device",
                    R.string.devices,
                    R.drawable.icon_block_device))
            put("group", CommonModule("group",
                    R.string.groups,
                    R.drawable.icon_block_group))
            put("room", CommonModule("room",
                    R.string.room,
                    R.drawable.icon_block_room))
            put("scene", CommonModule("scene",
                    R.string.scene,
                    R.drawable.icon_block_scene))
            put("security", CommonModule("security",
                    R.string.security,
                    R.drawable.icon_block_security))
            put("timer", CommonModule("timer",
                    R.string.timer,
                    R.drawable.icon_block_timer))
            put("music", CommonModule("music",
                    R.string.music,
                    R.drawable.icon_block_music))
            put("env", CommonModule("env",
                    R.string.real_time_data,
                    R.drawable.icon_block_real_time_data))
        }
        // Example: default [service, msg, device] and stored [msg] give [shown header, msg, hidden
        // header, service, device].
        val entireList = AppSettings.getDefaultBlockList()
        val storedOrder = AppSettings.getBlockList()
        moduleOrder.apply {
            add(commonHeader)
            addAll(storedOrder)
            add(hideHeader)
            // removeAll drops the stored keys from the default list, so each key lands in the
            // shown section if it was stored, and otherwise after the hidden header.
            entireList.removeAll(storedOrder)
            addAll(entireList)
        }
    }


    private inner class ModuleDragAdapter(items: MutableList<String>)
        : MultiTypeAdapter(items), ItemSwipeCallback.OnItemActionListener {

        override fun onItemSwiped(position: Int) {}

        /**
         * Called for each step of a drag. moduleOrder is updated with adjacent swaps so the list
         * matches the row order. A module may pass the hidden header, which moves it between
         * sections.
         */
        override fun onItemMoved(fromPosition: Int, toPosition: Int) {
            // The first row is the header of shown modules and stays on top
            if (toPosition == 0) return
            // Moving down, for example from 2 to 4, swaps (2,3) then (3,4). This carries the item
            // to 4 and shifts the rows in between up by one.
            if (fromPosition < toPosition) {
                for (i in fromPosition until toPosition) {
                    Collections.swap(moduleOrder, i, i + 1)
                }
            } else if (fromPosition >= toPosition + 1) {
                (fromPosition downTo toPosition + 1).forEach {
                    // Moving up, for example from 4 to 2, swaps (4,3) then (3,2). When
                    // fromPosition equals toPosition neither branch runs, but notifyItemMoved is
                    // still called.
                    Collections.swap(moduleOrder, it, it - 1)
                }
            }
            notifyItemMoved(fromPosition, toPosition)
        }
    }

    companion object Defaults {
    }
}

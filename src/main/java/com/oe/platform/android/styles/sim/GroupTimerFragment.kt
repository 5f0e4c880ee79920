/*
 * Shows the timers of one group, picked by the shortId argument, in a multi-type list.
 * onViewCreated resolves the group config once per fragment instance, registers one binder per row
 * class and starts loadGroupMembers. That method reads the group's target configs in the
 * background and rebuilds the shared items list on the UI thread. The rows are the timer items,
 * then the counter as a placeholder when there are none, and always the group target last.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.entity.Target
import com.oe.platform.android.styles.sim.adapter.OnlineTimerAdapter
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.replace.LinearLayoutManager
import com.ws.up.frame.network.NetworkConfig
import me.drakeet.multitype.MultiTypeAdapter
import java.util.concurrent.atomic.AtomicInteger

class GroupTimerFragment : BaseFragment() {
    private var target: Target? = null
    private var groupConfig: NetworkConfig.ContentTrans? = null
    private val items = ArrayList<Any>()
    private val members = ArrayList<NetworkConfig.CreateRunItem>()
    private var shortId: Int = -1
    private val adapter = MultiTypeAdapter()
    /**
     * Only its class matters here: it is the placeholder row, matched to NoTimerBinder.
     */
    private val counter = AtomicInteger(0)

    /**
     * Stable ids must be set before any RecyclerView observes the adapter, because
     * RecyclerView.Adapter rejects this change once observers are registered.
     */
    init {
        adapter.setHasStableIds(true)
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): LinearLayout {
        return inflater.inflate(
            R.layout.frag_sim_group_timer,
            container, false
        ) as LinearLayout
    }

    override fun needsBottomSpace(): Boolean {
        return false
    }

    private fun loadGroupMembers() {
        // Returns without loading when there is no group config or no group id.
        val groupId = groupConfig?.groupId ?: return
        runBackgroundTask(object : Runnable {
            override fun run() {
                val list = network?.getTargetConfigs(groupId, "group")
                runOnUiThread(object : Runnable {
                    override fun run() {
                        items.clear()
                        members.clear()
                        list?.let { items.addAll(it) }
                        items.addAll(members)
                        if (items.isEmpty()) {
                            items.add(counter)
                        }
                        // target is assigned together with groupConfig, and the early return above
                        // ensures groupConfig is set here.
                        items.add(target!!)
                        adapter.notifyDataSetChanged()
                    }
                })
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Skipped once the config is known, so a recreated view keeps the group it first resolved;
        // arguments must be present here.
        if (groupConfig == null) {
            shortId = arguments!!.getInt("shortId")
            groupConfig = network?.getByShortId(shortId)
            groupConfig?.let { target = Target(it) }
        }
        adapter.setItems(items)
        // Every class put into items needs a registered binder; these three cover the timer rows,
        // the target row and the placeholder.
        adapter.register(NetworkConfig.CreateRunItem::class.java, OnlineTimerAdapter())
        adapter.register(Target::class.java, SubTimerItemBinder())
        adapter.register(AtomicInteger::class.java, NoTimerBinder())
        requireView().findViewById<RecyclerView>(ViewIds.recycler).adapter =
            adapter
        requireView().findViewById<RecyclerView>(ViewIds.recycler)
            .layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(ViewIds.recycler)
            .addItemDecoration(UiUtils.createHorizontalDivider(context))
        loadGroupMembers()
    }

    override fun isFullScreen(): Boolean {
        return true
    }
}

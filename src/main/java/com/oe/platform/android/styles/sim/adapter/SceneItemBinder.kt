/*
 * Binds a scene target to a list row with its icon, name, reaction count and an execute button.
 * The count and the execution result arrive asynchronously and are posted back through a
 * main-looper handler. Each row's view tag holds the bound item id, so a late result is written
 * only if the recycled row still shows the same target. Tapping execute runs the scene's
 * simulation and, when autoExecute is set, records the target as recent; a long press opens scene
 * details.
 */
package com.oe.platform.android.styles.sim.adapter

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.App
import com.oe.platform.android.common.RecentTargets
import com.oe.platform.android.constant.Global
import com.oe.platform.android.entity.Target
import com.oe.platform.android.styles.sim.SceneDetailFragment
import com.oe.platform.android.support.IdRunnable
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.ws.up.frame.CoreData
import com.ws.up.frame.ProcCodes
import com.ws.up.frame.network.NetworkConfig
import com.ws.up.frame.scene.SceneController
import com.ws.utils.logging.Logger

/**
 * 场景条目
 */
internal class SceneItemBinder(private val autoExecute: Boolean,
                               private val roundBackground: Boolean) : EmptyTargetBinder<SceneItemBinder.SceneViewHolder>() {

    /**
     * Main-looper handler, so rank and execution results always touch views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): SceneViewHolder {
        return SceneViewHolder(inflater.inflate(R.layout.item_common_scene, parent, false))
    }

    override fun onBindViewHolder(holder: SceneViewHolder, target: Target) {
        val itemId = getItemId(target)
        // The tag is the guard for every later async update: each callback compares it with itemId
        // before writing to the row.
        holder.itemView.tag = itemId
        // 圆角背景
        if (roundBackground) {
            holder.itemView.setBackgroundResource(R.drawable.round_rect_white_alpha)
        }
        // 图标
        val sceneStatus: NetworkConfig.NetworkStatusConfig = target.subject as NetworkConfig.NetworkStatusConfig
        Global.imageLoader.loadSceneIcon(sceneStatus, holder.icon)
        // 名称
        holder.name.text = target.name()
        // 反应次数
        val network = CoreData.getInstance().getCurrentNetwork()
        if (network != null) {
            // The id passed to the runnable mixes this binder's hash with the item id.
            val hc = hashCode() * 31 + itemId
            val runnable = object : IdRunnable(hc) {
                override fun run() {
                    val rank: Int = network.getRank(target.uniId())
                    // Rank is fetched inside the posted runnable and the text is set through the
                    // handler; if the row was rebound from scene A to scene B meanwhile, the tag
                    // holds B's id and A's count is dropped.
                    handler.post {
                        val currentItem: Long? = holder.itemView.tag as? Long
                        if (currentItem == itemId) {
                            holder.count.text = UiUtils.formatString(R.string.action_count, rank)
                        }
                    }
                }
            }
            UiUtils.post(runnable)
        } else {
            // Without a global network the count shows zero and no lookup is scheduled.
            holder.count.text = UiUtils.formatString(R.string.action_count, 0)
        }
        // 详情
        AdapterHelper.setClickListeners(holder, holder.name, holder.icon, target)
        // 执行
        holder.execute.setOnClickListener { view: View ->
            UiUtils.zoomView(view)
            // The zoom animation plays even with no network; the button then stays enabled and
            // nothing runs.
            if (network == null) return@setOnClickListener

            // 执行中
            holder.execute.isEnabled = false
            // The button stays disabled and shows executing until the scene's status callback
            // arrives.
            holder.execute.setText(R.string.executing)
            // 执行
            UiUtils.runOnMainThread {
                // getSceneOf may return null, in which case execute is never called.
                val sceneSimulation: SceneController? = network.getSceneOf(target.uniId())
                if (sceneSimulation == null) {
                    holder.execute.isEnabled = true
                    holder.execute.setText(R.string.execute)
                    return@runOnMainThread
                }
                sceneSimulation?.execute(object : ProcCodes.StatusCallback {
                    override fun onStatus(code: Int, message: String?) {
                        // Every status code is logged and handled as completion.
                        Logger.debug("SceneBinder", "Perform scene react success.")
                        handler.post {
                            UiUtils.showShortToastRes(R.string.execution_finish)
                            // 执行完成
                            val currentId: Long? = holder.itemView.tag as? Long
                            // The button is restored only if the row still shows this target,
                            // because a recycled row belongs to another item.
                            if (currentId == itemId) {
                                holder.execute.isEnabled = true
                                holder.execute.setText(R.string.execute)
                            } else {
                                Logger.debug("SceneBinder", "Item view tag changed.")
                            }
                        }
                    }
                })
            }
            // 最近执行栏目
            if (autoExecute) {
                // The target is pushed right after execution is scheduled, without waiting for the
                // result.
                RecentTargets.pushRecent(target, null)
            }
        }
        holder.execute.setOnLongClickListener {
            // The subject is stored under key 101 before the detail fragment is opened; returning
            // true consumes the long press.
            Global.putExtra(101, target.subject)
            App.currentActivity?.currentFragment?.openFragment(SceneDetailFragment::class.java)
            true
        }
    }

    override fun getItemId(item: Target): Long {
        // The id comes from the target's own hashCode, so equal targets share both an id and a row
        // tag.
        return item.longHashCode(item.hashCode().toLong())
    }

    internal class SceneViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.ivIcon)!!
        val name: TextView = itemView.findViewById(R.id.tvName)!!
        val count: TextView = itemView.findViewById(R.id.tvCount)!!
        val execute: TextView = itemView.findViewById(R.id.tvExecute)!!
    }

}

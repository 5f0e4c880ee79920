/*
 * Shows the remotes of one room as a list, or an add panel when the room has none. The arguments
 * supply the title text and shortId, and shortId then drives both the remote query and the bundle
 * sent to RemoteDetailFragment when adding. onContentViewCreated wires the buttons and then calls
 * loadRemoteList, which asks SdkUtil for the room's remotes and, inside postIfAlive, refills the
 * shared remotes list and attaches a RemoteAdapter. Tapping a row asks PageRouter for a page class
 * by device type and opens it with that row's identifiers.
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

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.constant.Global
import com.oe.platform.android.entity.VRemote
import com.oe.platform.android.router.PageRouter
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.TintImageView

/**
 * 遥控器列表页。
 *
 * - 列表加载；列表为空时显示添加入口
 * - 右上角 + / 中部 + 新增遥控器（需管理员权限）
 * - 列表项点击 → 打开对应遥控器页
 */
class SimRemoteFragment : TitleBarFragment() {

    /**
     * Room id taken from the arguments; it stays 0 when there are no arguments or no key, and that
     * 0 is then both queried and forwarded to the add page.
     */
    private var shortId: Int = 0
    /**
     * Backing list handed to RemoteAdapter by reference, so the adapter shows whatever
     * loadRemoteList leaves in it.
     */
    private val remotes = ArrayList<VRemote>()

    override fun createTitleBar(): ViewGroup {
        requireView().findViewById<RelativeLayout>(ViewIds.rlTitle).tag = true
        return requireView().findViewById(ViewIds.rlTitle)
    }

    override fun showsBluetoothTip(): Boolean {
        return false
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): LinearLayout {
        // The cast holds only while the layout's root element is a LinearLayout; any other root
        // throws ClassCastException here.
        return inflater.inflate(R.layout.frag_sim_universal_remote, container, false) as LinearLayout
    }

    override fun onContentViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)

        // Read only when arguments exist; a missing name gives an empty title and a missing
        // shortId gives 0.
        arguments?.let {
            requireView().findViewById<TextView>(ViewIds.tvTitle).text = it.getString("name", "")
            shortId = it.getInt("shortId", 0)
        }

        // 返回按钮
        requireView().findViewById<TintImageView>(ViewIds.ivBack).setOnClickListener {
            popBackStackSafely()
        }

        // 新增遥控器按钮
        val addClickListener = View.OnClickListener {
            // Copies the network property into a local so the null check and the isSelfManager
            // call see the same value.
            val network = network
            // Only a self-managing network may add a remote; in every other case, including no
            // network, the admin-permission toast is shown instead.
            if (network != null && network.isSelfManager()) {
                showDetailFragment()
            } else {
                UiUtils.showShortToastRes(R.string.admin_permission_req)
            }
        }
        // The title-bar icon and the centered icon share one listener, so the same permission rule
        // applies to both.
        requireView().findViewById<TintImageView>(ViewIds.ivAdd).setOnClickListener(addClickListener)
        requireView().findViewById<ImageView>(ViewIds.ivCenterAdd).setOnClickListener(addClickListener)

        loadRemoteList()
    }

    private fun showDetailFragment() {
        val args = Bundle()
        // The new remote is tied to the same room id that the list was loaded for.
        args.putInt("shortId", shortId)
        openFragmentWith(RemoteTypeFragment::class.java, args)
    }

    /**
     * 遥控器列表适配器
     */
    inner class RemoteAdapter(
        private val inflater: LayoutInflater,
        private val items: List<VRemote>,
    ) : RecyclerView.Adapter<RemoteViewHolder>() {

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RemoteViewHolder {
            val view = inflater.inflate(R.layout.item_common_target, parent, false)
            return RemoteViewHolder(view)
        }

        override fun onBindViewHolder(holder: RemoteViewHolder, position: Int) {
            val item = items[position]
            val config = item.dbc

            holder.nameView.text = config.deviceName
            Global.imageLoader.loadDeviceIcon(config, holder.icon)

            // 开关按钮与分隔线在此列表中不显示
            val noOpClick = ClickNoOpListener
            holder.offView.setOnClickListener(noOpClick)
            holder.onView.setOnClickListener(noOpClick)
            holder.onView.visibility = View.GONE
            holder.offView.visibility = View.GONE
            holder.divider.visibility = View.GONE

            // 点击卡片 → 按设备类型打开对应遥控器页
            holder.itemView.setOnClickListener {
                // Device types for which PageRouter returns null make the tap do nothing.
                val pageClass = PageRouter.pageForId(config.type)
                if (pageClass != null) {
                    val args = Bundle()
                    args.putInt("shortId", config.shortId)
                    args.putString("uniId", config.devId.toString())
                    // Rows here are always single devices, never groups.
                    args.putBoolean("isGroup", false)
                    args.putString("name", config.deviceName)
                    args.putInt("type", config.type)
                    openFragmentWith(pageClass, args)
                }
            }
        }
    }

    /**
     * 列表项视图
     */
    class RemoteViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(ViewIds.ivIcon)
        val nameView: TextView = view.findViewById(ViewIds.tvName)
        val offView: TextView = view.findViewById(ViewIds.tvOff)
        val onView: TextView = view.findViewById(ViewIds.tvOn)
        val divider: View = view.findViewById(ViewIds.line)
    }

    private fun loadRemoteList() {
        UiUtils.runOnMainThread {
            val list = SdkUtil.getRemotesOfRoom(shortId)
            postIfAlive {
                // Clearing first keeps a repeated load from duplicating entries; after a null or
                // empty result the list stays empty and only the add panel is shown.
                remotes.clear()
                if (list != null && list.isNotEmpty()) {
                    // 隐藏添加按钮
                    requireView().findViewById<LinearLayout>(ViewIds.llAdd).visibility = View.GONE

                    remotes.addAll(list)
                    requireView().findViewById<RecyclerView>(ViewIds.rvRemote).adapter =
                        RemoteAdapter(layoutInflater, remotes)
                    requireView().findViewById<RecyclerView>(ViewIds.rvRemote).layoutManager =
                        LinearLayoutManager(context)
                    requireView().findViewById<RecyclerView>(ViewIds.rvRemote)
                        .addItemDecoration(UiUtils.createHorizontalDivider(context))
                } else {
                    requireView().findViewById<LinearLayout>(ViewIds.llAdd).visibility = View.VISIBLE
                }
            }
        }
    }

    // 仅提供点击缩放反馈
    private object ClickNoOpListener : View.OnClickListener {
        override fun onClick(v: View) {
            UiUtils.zoomView(v)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

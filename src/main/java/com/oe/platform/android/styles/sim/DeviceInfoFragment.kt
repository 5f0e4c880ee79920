/*
 * Shows the info page of one device or group as a single RecyclerView list of mixed items.
 * onViewCreated reads shortId and isGroup, resolves the id, device and config from the current
 * network, registers the binders and then calls onShown. onShown rebuilds the list on a background
 * task from the add* methods and swaps the result into items on the UI side. Int markers pick
 * header, divider, switcher and link rows through a ClassLinker, while plain Any objects render as
 * spacers, Strings as condition headers and TagInfo as tag rows. A device info request and a
 * network listener both feed the same items list, so the default-config block is inserted only
 * when it is absent.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.account.AccountManager
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.constant.Global
import com.oe.platform.android.entity.TagInfo
import com.oe.platform.android.entity.Target
import com.oe.platform.android.styles.sim.adapter.AdapterHelper
import com.oe.platform.android.styles.sim.adapter.TagInfoItemBinder
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.replace.LinearLayoutManager
import com.ws.up.base.protocol.BaseProt
import com.ws.up.base.protocol.Tags
import com.ws.up.frame.CoreData
import com.ws.up.frame.UniId
import com.ws.up.frame.device.BaseDevice
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetworkConfig
import com.ws.up.frame.network.NetworkEventDispatcher
import com.ws.utils.logging.Logger
import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.MultiTypeAdapter
import java.util.Date
import java.util.Locale

class DeviceInfoFragment: BaseFragment() {
    /**
     * Marker values stored as boxed Ints in items; each must stay distinct, because the
     * ClassLinker in onViewCreated and the binders choose the row kind by comparing against these
     * values.
     */
    private val joinedHeaderType = 1
    private val joinedRoomsType = 2
    private val joinedGroupsType = 3
    private val associatedType = 4
    private val associatedSensorType = 5
    private val associatedSceneType = 6
    private val associatedGroupType = 7
    private val dividerType = 8
    private val tagHeaderType = 9
    private val defaultConfigType = 10
    private val switcherType = 11
    private val tagFooterType = 12
    private val sceneGroupHeaderType = 13
    private val groupMemberType = 14

    /**
     * Backing list of the MultiTypeAdapter; it is only replaced or edited inside postIfAlive
     * runnables, while the add* methods fill a separate temporary list.
     */
    private val items = ArrayList<Any>()
    /**
     * Marker for the tag-data header; its value 0 differs from the other markers, and both the
     * ClassLinker and BigHeaderBinder match on it.
     */
    private var dataHeaderType = 0
    private val logTag = DeviceInfoFragment::class.java.simpleName
    private var shortId = 0
    private var isGroup = false
    private var uniId: UniId? = null
    private var device: BaseDevice? = null
    /**
     * Set once in onViewCreated for plain devices; the sensor checks and the refresh row's
     * low-battery text depend on it.
     */
    private var deviceConfig: NetworkConfig.DeviceBaseConfig? = null
    /**
     * Last on/off state reported by the device or set through the switch; a state of -1 keeps the
     * default-config block out of the list.
     */
    private var switchState: BaseProt.ModeProt.OnOffProt? = null
    /**
     * Reset whenever the tag items are rebuilt, and shown as the last-update time in the data
     * header.
     */
    private var lastUpdateTime = System.currentTimeMillis()

    override fun createContentView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_common_info, group, false) as LinearLayout
    }

    override fun needsBottomSpace(): Boolean {
        return false
    }

    /**
     * Rebuilds the whole list; it does nothing until onViewCreated has set uniId, and it logs
     * error code 1004 if no network can be found.
     */
    override fun onShown() {
        if (uniId == null) return

        if (network == null) network = getCurrentNetwork()
        if (network == null) {
            Logger.error(logTag, UiUtils.getStringRes(R.string.error_code) + "1004")
            return
        }

        // Sections are collected off the UI thread into tmpList in a fixed order: tags, joined,
        // associated, scenes, then group members.
        runBackgroundTask(Runnable {
            val tmpList = ArrayList<Any>()
            addTagItems(tmpList)
            addJoinedItems(tmpList)
            addAssociatedItems(tmpList)
            addSceneItems(tmpList)
            addLinkedTargets(tmpList)

            // The swap into items happens in the posted runnable, so the adapter's list is changed
            // on the side where it is drawn.
            postIfAlive(Runnable {
                items.clear()
                items.addAll(tmpList)

                // 如果列表中无默认配置项且已有设备开关状态, 则添加默认配置项
                if (!items.contains(defaultConfigType) && switchState != null) {
                    // Inserting at index 0 in reverse order leaves the block at the top as
                    // defaultConfigType, dividerType, switcherType, spacer; the contains check
                    // stops a second insert by the device info callback from doubling it.
                    if (switchState!!.c.toInt() != -1) {
                        items.add(0, Any())
                        items.add(0, switcherType)
                        items.add(0, dividerType)
                        items.add(0, defaultConfigType)
                    }
                }
                // The empty-state view shows only when no section produced any row.
                requireView().findViewById<LinearLayout>(ViewIds.llEmpty)!!.visibility = if (items.isNotEmpty()) View.GONE else View.VISIBLE
                requireView().findViewById<RecyclerView>(ViewIds.recycler).adapter?.notifyDataSetChanged()
                Logger.debug(logTag, "Info page data: $items")
            })
        })
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // Missing arguments leave shortId at 0 and isGroup false.
        shortId = arguments?.getInt("shortId", 0) ?: shortId
        isGroup = arguments?.getBoolean("isGroup") ?: isGroup
        if (network == null) network = getCurrentNetwork()
        if (network == null) {
            Logger.error(logTag, UiUtils.getStringRes(R.string.error_code) + "1004")
            return
        }

        // uniId is resolved before anything else, since onShown and every add* method query by it.
        uniId = network!!.getIdByShortId(shortId)

        // 获取config对象
        if (isGroup) {
            network!!.getByShortId(shortId)
        } else {
            // Only plain devices get device and deviceConfig; for groups both stay null, which
            // makes the switch and refresh actions no-ops.
            device = network!!.getDeviceOf(uniId)
            deviceConfig = device?.currentConfig()
        }

        // 创建adapter
        val adapter = MultiTypeAdapter(items)
        // Shared binders from AdapterHelper are registered first; the registrations below add Int
        // markers, Any spacers, TagInfo rows and String condition headers.
        AdapterHelper.registerBinders(adapter)
        // Int::class.javaObjectType is needed because items holds boxed Integer markers; one Int
        // class is mapped to several binders, and the linker picks one per item.
        adapter.register(Int::class.javaObjectType).to(
            BigHeaderBinder(), HeaderBinder(), DividerBinder(), RefreshTagBinder(), SwitcherBinder(), ClickToSeeBinder()
        ).withClassLinker(object : ClassLinker<Int> {
            override fun index(position: Int, item: Int): Class<out ItemViewBinder<Int, *>> {
                // Sub-headers use HeaderBinder and section titles use BigHeaderBinder; any
                // unlisted value, dividerType included, falls through to a divider line.
                return when (item) {
                    joinedRoomsType, joinedGroupsType, associatedSensorType, associatedGroupType, associatedSceneType -> HeaderBinder::class.java
                    defaultConfigType, dataHeaderType, joinedHeaderType, associatedType,
                    sceneGroupHeaderType, groupMemberType -> BigHeaderBinder::class.java

                    tagHeaderType -> ClickToSeeBinder::class.java
                    switcherType -> SwitcherBinder::class.java
                    tagFooterType -> RefreshTagBinder::class.java
                    else -> DividerBinder::class.java
                }
            }
        })
        // Plain Any() entries, appended at the end of sections, render as spacers.
        adapter.register(Any::class.java, SpacerBinder())
        adapter.register(TagInfo::class.java, TagInfoItemBinder())
        // String rows are the condition keys that addSceneItems puts above each scene group.
        adapter.register(String::class.java, ConditionHeaderBinder())

        requireView().findViewById<RecyclerView>(ViewIds.recycler).adapter = adapter
        requireView().findViewById<RecyclerView>(ViewIds.recycler).layoutManager = LinearLayoutManager(context)

        // The first build runs only after the adapter is attached, so notifyDataSetChanged reaches
        // it.
        onShown()

        // 常规配置
        device?.requestDeviceInfo(object : BaseDevice.InfoCallback {
            override fun onResponse(i: Int, prot: BaseProt?) {
                // A non-zero code is treated as failure and ignored.
                if (i != 0) return

                if (prot is BaseProt.ModeProt.OnOffProt) {
                    // Stored so that later rebuilds in onShown can re-add the default-config
                    // block, since each rebuild clears items.
                    switchState = prot
                    postIfAlive(Runnable {
                        // Same insertion as in onShown, guarded by contains, so whichever of the
                        // two runs second adds nothing.
                        if (!items.contains(defaultConfigType) && prot.c.toInt() != -1) {
                            items.add(0, Any())
                            items.add(0, switcherType)
                            items.add(0, dividerType)
                            items.add(0, defaultConfigType)
                            view?.findViewById<RecyclerView>(ViewIds.recycler)?.adapter?.notifyDataSetChanged()
                        }
                    })
                }
            }
        })

        // 同步普通设备属性事件
        CoreData.getInstance().networkListeners.add(networkListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewDestroyedHook() {
        super.onViewDestroyedHook()
        // Removes the listener added in onViewCreated, so config events stop rebuilding a view
        // that no longer exists.
        CoreData.getInstance().networkListeners.remove(networkListener)
    }

    override fun isFullScreen(): Boolean {
        return true
    }

    // 已加入的房间和组, 有时显示头部
    private fun addJoinedItems(list: ArrayList<Any>) {
        // Callers run only after onShown has confirmed that network is set.
        val network = network!!
        val id = uniId

        // 添加已加入项目(所加入的房间以及和组)
        val joinedRooms = ArrayList<Target>()
        // This local items shadows the adapter list field; it holds the sub items whose tag
        // profiles become joined rooms.
        val items = network.getSubItemsOf(id)
        if (!items.isNullOrEmpty()) {
            for (i in items) {
                val tag = network.getProfile(i.tagID)

                // 如果有该Tag, 则添加到已加入Rooms
                if (tag != null) {
                    val target = Target(tag)
                    // Duplicates are skipped through Target equality, so a room reached by several
                    // sub items appears once.
                    if (!joinedRooms.contains(target)) joinedRooms.add(target)
                }
            }
        }

        // 有房间项
        val hasRooms = joinedRooms.isNotEmpty()

        // 所关联的组(对于非该类型Sensor的设备)
        val joinedGroups = ArrayList<Target>()
        // Groups never list joined groups, and neither do sensors or devices with a null
        // deviceConfig.
        if (!isGroup) {
            // Sensor除外
            if (deviceConfig != null && !NetworkConfig.DeviceTypes.SensorTypes.isSensor(deviceConfig!!.resolvedType)) {
                // Each pending link whose shortId resolves to a group config becomes a joined
                // group; unresolved links are dropped.
                val links = network.getPendingLinks(id)
                if (!links.isNullOrEmpty()) {
                    for (l in links) {
                        val config = network.getByShortId(l.shortId)
                        if (config != null) {
                            val target = Target(config)
                            if (!joinedGroups.contains(target)) joinedGroups.add(target)
                        }
                    }
                }
            }
        }

        // 有group项
        val hasGroups = joinedGroups.isNotEmpty()

        // 创建分组项目
        if (hasRooms || hasGroups) {
            // 添加头部项
            list.add(joinedHeaderType)

            // After the title comes a divider, then each non-empty sub-section with its own header
            // and targets, then a closing spacer.
            list.add(dividerType)

            // 所加入的房间
            if (hasRooms) {
                list.add(joinedRoomsType)

                for ((i, target) in joinedRooms.withIndex()) {
                    list.add(target)
                    // Dividers go only between targets: two rooms A and B give joinedRoomsType, A,
                    // divider, B.
                    if (i != joinedRooms.size - 1) {
                        list.add(dividerType)
                    }
                }
                Logger.debug(logTag, "Target joined rooms: $joinedRooms")
            }

            if (hasGroups) {
                list.add(joinedGroupsType)
                for ((i, target) in joinedGroups.withIndex()) {
                    list.add(target)
                    if (i != joinedGroups.size - 1) {
                        list.add(dividerType)
                    }
                }
                Logger.debug(logTag, "Target joined groups: $joinedGroups")
            }

            // The trailing spacer closes the section; with neither rooms nor groups, nothing at
            // all is added.
            list.add(Any())
        }
    }

    // 关联的传感器、目标及场景, 有时显示头部
    private fun addAssociatedItems(list: ArrayList<Any>) {
        val network = network!!
        val id = uniId

        // 获取所关联的Sensor设备目标, 发现Sensor规则
        val sensorTargets = ArrayList<Target>()
        val groupTargets = ArrayList<Target>()
        // hasTarget is only ever set for sensors; hasSensors is assigned exactly once on each
        // branch, which Kotlin requires for the val.
        var hasTarget = false
        val hasSensors: Boolean

        // 如果是Sensor
        if (!isGroup && deviceConfig != null && NetworkConfig.DeviceTypes.SensorTypes.isSensor(deviceConfig!!.resolvedType)) {
            // 获取关联项
            val links = network.getPendingLinks(id)
            // For a sensor, hasTarget becomes true as soon as any pending link exists, even if
            // none of them resolves to a config.
            if (!links.isNullOrEmpty()) {
                hasTarget = true
                for (l in links) {
                    // 尝试组配置
                    val gc = network.getByShortId(l.shortId)
                    if (gc != null) {
                        val target = Target(gc)
                        if (!groupTargets.contains(target)) groupTargets.add(target)
                        continue
                    }

                    // 尝试设备配置
                    val dc = network.getConfigByShortId(l.shortId)
                    if (dc != null) {
                        val target = Target(dc)
                        if (!groupTargets.contains(target)) groupTargets.add(target)
                    }
                }
            }

            // A sensor never lists sensors of its own.
            hasSensors = false
        }

        // 否则该设备非Sensor, 或是Group
        else {
            // 非group且无配置项则跳过
            if (!isGroup && deviceConfig == null) {
                // A plain device without a config shows no sensors.
                hasSensors = false
            }

            // 获取路由规则
            else {
                // For groups and non-sensor devices, route entries are scanned, and only those
                // whose source config resolves to a sensor type are kept.
                val links = network.getRouteEntries(id)
                if (!links.isNullOrEmpty()) {
                    for (l in links) {
                        // Entries whose devId has no config are skipped.
                        val config = network.getConfigOrLocal(l.devId) ?: continue
                        if (NetworkConfig.DeviceTypes.SensorTypes.isSensor(config.resolvedType)) {
                            val target = Target(config)
                            if (!sensorTargets.contains(target)) sensorTargets.add(target)
                        }
                    }
                }
                hasSensors = sensorTargets.isNotEmpty()
            }
        }

        // 发现主动关联项
        val sceneTargets = ArrayList<Target>()
        // Scenes come from the links of this id; each networkID is resolved through
        // getSceneConfig, and unresolved ones are dropped.
        val scenes = network.getLinksOf(id)
        if (!scenes.isNullOrEmpty()) {
            for (l in scenes) {
                val config = network.getSceneConfig(l.networkID) ?: continue
                val target = Target(config)
                if (!sceneTargets.contains(target)) sceneTargets.add(target)
            }
        }
        val hasScenes = sceneTargets.isNotEmpty()

        // 创建已关联项
        if (hasSensors || hasTarget || hasScenes) {
            // 添加关联项头部
            list.add(associatedType)

            // After the title and divider come the sensor, target and scene sub-sections, in that
            // order.
            list.add(dividerType)

            // 添加传感器项
            if (hasSensors) {
                list.add(associatedSensorType)

                for ((i, it) in sensorTargets.withIndex()) {
                    list.add(it)
                    if (i != sensorTargets.size - 1) {
                        list.add(dividerType)
                    }
                }

                Logger.debug(logTag, "Target associate with sensors: $sensorTargets")
            }

            // 添加目标项
            if (hasTarget) {
                list.add(associatedGroupType)
                for ((i, it) in groupTargets.withIndex()) {
                    list.add(it)
                    if (i != groupTargets.size - 1) {
                        list.add(dividerType)
                    }
                }
                Logger.debug(logTag, "Target associate with targets: $groupTargets")
            }

            // 添加所关联的场景、规则
            if (hasScenes) {
                Logger.debug(logTag, "Target associate with scenes: $sceneTargets")
                list.add(associatedSceneType)
                for ((i, it) in sceneTargets.withIndex()) {
                    list.add(it)
                    if (i != sceneTargets.size - 1) list.add(dividerType)
                }
            }

            list.add(Any())
        }
    }

    /**
     * Builds the tag-data section for a plain device; a group, a missing config or an empty tag
     * map adds nothing.
     */
    private fun addTagItems(list: ArrayList<Any>) {
        if (isGroup) return

        // Stamped before the lookup, so the data header shows when this rebuild ran.
        lastUpdateTime = System.currentTimeMillis()
        val device = network!!.getDevice(shortId)
        val config = device?.getConfigWithoutSync()
        Logger.debug(logTag, "Device tags: $config")
        config ?: return

        val tlv = config.protocol.tlvs
        if (tlv.isEmpty()) return

        // 有效的Tag项目
        val tagItems = ArrayList<TagInfo>()
        // Keys that TagInfo.valid rejects are skipped; each accepted value becomes one TagInfo
        // row.
        tlv.forEach it@{ (key, v) ->
            if (!TagInfo.valid(key)) return@it
            val tagInfo = TagInfo.getTagInfo(v)
            tagItems.add(tagInfo)
            // 部分Tag有对应的最大值Tag, 用于计算等级
            val levelKey =
                when {
                    // A tag of type 86, 87 or 88 takes its level from the entry at key 46, 47 or
                    // 48 when the map holds it; otherwise the level stays unset and the lambda
                    // returns early.
                    v.tag == 86 && tlv.containsKey(46) -> 46
                    v.tag == 87 && tlv.containsKey(47) -> 47
                    v.tag == 88 && tlv.containsKey(48) -> 48
                    else -> null
                } ?: return@it
            // rangeIndex turns the paired entry into the level stored on this row.
            tagInfo.level = Tags.TagValueStat.rangeIndex(tlv[levelKey])
        }

        // 按顺序进行排列
        if (tagItems.size > 1) tagItems.sortWith(TagInfoComparator())

        if (tagItems.isNotEmpty()) {
            // The resulting order is data header, refresh row, a divider before each tag, then the
            // click-to-see row and a spacer; two tags give 0, 12, 8, tagA, 8, tagB, 9, spacer.
            list.add(dataHeaderType)
            list.add(tagFooterType)
            // 属性
            for (item in tagItems) {
                list.add(dividerType)
                list.add(item)
            }
            list.add(tagHeaderType)
            list.add(Any())
        }
    }

    private fun addSceneItems(list: ArrayList<Any>) {
        val network = network!!
        // Fetches the scene configs whose destination is this id.
        val dest = network.getDestConfigs(null, uniId, "scene")
        val groupMap = HashMap<String, ArrayList<Target>>()
        for (cfg in dest) {
            val event = cfg.trigger
            // Configs are grouped by the status text of their triggering event, so scenes fired by
            // the same status share one String header.
            val key = SdkUtil.getStatusText(event.tagId, event.min)
            val ownerConfig = network.getSceneConfig(cfg.targetId)
            // Owners with no device record are dropped, so a key enters the map only with at least
            // one scene; there is no de-duplication here, so an owner may be listed twice under
            // one key.
            if (ownerConfig != null) {
                val list1 = groupMap[key] ?: ArrayList()
                list1.add(Target(ownerConfig))
                groupMap[key] = list1
            }
        }

        val keys = ArrayList(groupMap.keys)
        // Keys are ordered by plain string comparison, so the display order follows the status
        // text, not the status value.
        keys.sortWith(ConditionKeyComparator)
        if (keys.isNotEmpty()) {
            list.add(sceneGroupHeaderType)
            list.add(dividerType)
            for (key in keys) {
                val list1 = groupMap[key]
                if (!list1.isNullOrEmpty()) {
                    // Each key is followed by its scenes, and each scene is followed by a divider.
                    list.add(key)    // 添加状态名称
                    // 添加场景项
                    for (scene in list1) {
                        list.add(scene)
                        list.add(dividerType)
                    }
                }
            }

            list.add(Any())
        }
    }

    private fun addLinkedTargets(list: ArrayList<Any>) {
        if (!isGroup) return
        // Falls back to a fresh network lookup instead of assuming the field is set.
        val network = this.network ?: getCurrentNetwork() ?: return
        val routes = network.getRouteEntries(uniId) ?: return
        if (!routes.isNullOrEmpty()) {
            // Members are gathered first, so the header is added only if at least one route entry
            // resolves to a config; this section ends without a spacer.
            val tmpList = ArrayList<Any>()
            for (r in routes) {
                val cfg = network.getConfigOrLocal(r.devId) ?: continue
                tmpList.add(Target(cfg))
                tmpList.add(dividerType)
            }

            if (tmpList.isEmpty()) return

            list.add(groupMemberType)
            list.add(dividerType)
            list.addAll(tmpList)
        }
    }

    ///
    /// Network listener
    ///
    private val networkListener = object : NetworkEventDispatcher.NoOpNetworkListener() {
        // 普通配置变化
        override fun onDeviceStatusChanged(net: GlobalNetwork?, config: NetworkConfig.DeviceBaseConfig?, flag: Int) {
            super.onDeviceStatusChanged(net, config, flag)
            // Rebuilds only for a config change of this shortId on the same network, matched by
            // localId.
            if (net != null && network != null && net.localId == network!!.localId && config != null && config.shortId == shortId) {
                onShown()
            }
        }

        // 内容变化
        override fun onContentChanged(net: GlobalNetwork?, content: NetworkConfig.ContentTrans?, flag: Int) {
            super.onContentChanged(net, content, flag)
            // Same filter as above, applied to content changes.
            if (net != null && network != null && net.localId == network!!.localId && content != null && content.shortId == shortId) {
                onShown()
            }
        }
    }

    ///
    /// adapter数据绑定
    ///
    inner class BigHeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.ivIcon)
        val title: TextView = itemView.findViewById(R.id.tvTitle)
        val utc: TextView = itemView.findViewById(R.id.tvUtc)
    }

    /**
     * Binds section titles, with an icon and text per marker; the last-update line is shown only
     * for the tag-data header.
     */
    inner class BigHeaderBinder : ItemViewBinder<Int, BigHeaderHolder>() {
        override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): BigHeaderHolder {
            val itemView = inflater.inflate(R.layout.big_header_info, parent, false)
            return BigHeaderHolder(itemView)
        }

        override fun onBindViewHolder(holder: BigHeaderHolder, item: Int) {
            when (item) {
                defaultConfigType -> {
                    holder.icon.setImageResource(R.drawable.icon_info_join)
                    holder.title.setText(R.string.device_default_config)
                }

                dataHeaderType -> {
                    holder.icon.setImageResource(R.drawable.icon_info_tag)
                    holder.title.setText(R.string.device_data)
                    // Relative date formatting of lastUpdateTime, which addTagItems set during the
                    // last rebuild.
                    holder.utc.text = UiUtils.formatString(R.string.last_update, UiUtils.formatDateTimeWithRelative(lastUpdateTime))
                    holder.utc.visibility = View.VISIBLE
                    // Returns early so the VISIBLE set above is kept; every other title falls to
                    // the GONE below, which holders need because they are recycled between
                    // markers.
                    return
                }

                joinedHeaderType, associatedType -> {
                    holder.icon.setImageResource(if (item == joinedHeaderType) R.drawable.icon_info_join else R.drawable.icon_info_link)
                    holder.title.setText(if (item == joinedHeaderType) R.string.joined else R.string.associated)
                }
                sceneGroupHeaderType -> {
                    holder.icon.setImageResource(R.drawable.icon_info_link)
                    holder.title.setText(R.string.trigger_scene)
                }
                groupMemberType -> {
                    holder.icon.setImageResource(R.drawable.icon_info_join)
                    holder.title.setText(R.string.group_member)
                }
                else -> {
                    // Unknown markers leave the holder unchanged.
                    return
                }
            }

            // 隐藏最后更新项
            holder.utc.visibility = View.GONE
        }
    }

    inner class HeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The root of the header layout must itself be a TextView, or this cast fails.
         */
        val textView: TextView = itemView as TextView
    }

    inner class HeaderBinder : ItemViewBinder<Int, HeaderHolder>() {
        override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): HeaderHolder {
            val itemView = layoutInflater.inflate(R.layout.header_info, parent, false)
            return HeaderHolder(itemView)
        }

        override fun onBindViewHolder(holder: HeaderHolder, item: Int) {
            // Any value other than the first four, in practice associatedSceneType, gets the
            // associated-scene text.
            holder.textView.setText(if (item == joinedRoomsType) R.string.joined_rooms
            else if (item == joinedGroupsType) R.string.joined_groups
            else if (item == associatedSensorType) R.string.associated_sensor
            else if (item == associatedGroupType) R.string.associated_device_and_group
            else R.string.associated_scene)
        }
    }

    /**
     * Reuses the header layout to show a scene condition key word for word.
     */
    inner class ConditionHeaderBinder : ItemViewBinder<String, HeaderHolder>() {
        override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): HeaderHolder {
            val itemView = layoutInflater.inflate(R.layout.header_info, parent, false)
            return HeaderHolder(itemView)
        }

        override fun onBindViewHolder(holder: HeaderHolder, item: String) {
            holder.textView.text = item
        }
    }

    inner class SwitcherHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.ivIcon)
        val title: TextView = itemView.findViewById(R.id.tvMsg)
        val status: TextView = itemView.findViewById(R.id.tvOn)
        val switchView: Switch = itemView.findViewById(R.id.sw)
    }

    inner class SwitcherBinder : ItemViewBinder<Int, SwitcherHolder>() {
        override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): SwitcherHolder {
            val itemView = layoutInflater.inflate(R.layout.switcher_info, parent, false)
            return SwitcherHolder(itemView)
        }

        override fun onBindViewHolder(holder: SwitcherHolder, item: Int) {
            // 数据项目
            holder.icon.setImageResource(R.drawable.icon_switch_config)
            holder.title.setText(R.string.default_switch_status)
            // The listener is cleared before isChecked is set, so restoring the state on a rebound
            // row does not send a request.
            holder.switchView.setOnCheckedChangeListener(null)
            // The switch is checked only when the stored state is 1; a null or any other state
            // shows off.
            holder.switchView.isChecked = switchState != null && switchState!!.c.toInt() == 1
            holder.switchView.setOnCheckedChangeListener { _, isChecked ->
                // 设置默认开关状态
                if (switchState == null) {
                    // With no reported state yet, a new OnOffProt is created so the user's choice
                    // can still be sent.
                    switchState = BaseProt.ModeProt.OnOffProt()
                }
                // Updates the shared switchState and sends it with no callback; for groups device
                // is null, so only the local state and label change.
                device?.requestInfo(switchState!!.also { it.setOn(isChecked) }, null)
                holder.status.setText(if (switchState != null && switchState!!.c.toInt() == 1) R.string.on else R.string.off)
            }

            holder.status.setText(if (switchState != null && switchState!!.c.toInt() == 1) R.string.on else R.string.off)
        }
    }

    inner class RefreshTagHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.ivIcon)
        val message: TextView = itemView.findViewById(R.id.tvMsg)
    }

    inner class RefreshTagBinder : ItemViewBinder<Int, RefreshTagHolder>() {
        override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): RefreshTagHolder {
            val itemView = layoutInflater.inflate(R.layout.item_refresh_tag, parent, false)
            return RefreshTagHolder(itemView)
        }

        override fun onBindViewHolder(holder: RefreshTagHolder, item: Int) {
            holder.icon.setOnClickListener { v ->
                val rotateAnimation = RotateAnimation(0F, 360F + 360F + 240F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F)
                rotateAnimation.duration = 1000
                rotateAnimation.fillAfter = true
                v.startAnimation(rotateAnimation)
                // For groups device is null, so only the animation runs.
                device?.getNetworkConfig(true)
            }

            // 显示刷新设备目标
            holder.message.setText(
                if (SdkUtil.hasLowBatteryTip(deviceConfig?.resolvedType ?: 0)) R.string.low_energy_refresh_tag
                else R.string.refresh_tag
            )
        }
    }

    inner class SpacerHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class SpacerBinder : ItemViewBinder<Any, SpacerHolder>() {
        override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): SpacerHolder {
            // 12 dp, converted to pixels, sets the spacer height; binding has nothing to do
            // because every spacer looks the same.
            val spacerHeight = UiUtils.dpToPx(12F)
            val itemView = View(inflater.context)
            val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spacerHeight)
            itemView.setBackgroundColor(UiUtils.getColor(R.color.simplicityBackground))
            itemView.layoutParams = layoutParams
            return SpacerHolder(itemView)
        }

        override fun onBindViewHolder(holder: SpacerHolder, item: Any) {
        }
    }

    inner class DividerHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class DividerBinder : ItemViewBinder<Int, DividerHolder>() {
        override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): DividerHolder {
            val itemView = View(context)
            // A line one pixel tall, inset 16 dp from the left.
            val layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
            layoutParams.leftMargin = UiUtils.dpToPx(16F)
            itemView.setBackgroundColor(UiUtils.getColor(R.color.simplicityLineColor))
            itemView.layoutParams = layoutParams
            return DividerHolder(itemView)
        }

        override fun onBindViewHolder(holder: DividerHolder, item: Int) {
        }
    }

    inner class ClickToSeeHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class ClickToSeeBinder : ItemViewBinder<Int, ClickToSeeHolder>() {
        override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ClickToSeeHolder {
            val itemView = layoutInflater.inflate(R.layout.item_click_to_see, parent, false)
            return ClickToSeeHolder(itemView)
        }

        override fun onBindViewHolder(holder: ClickToSeeHolder, item: Int) {
            holder.itemView.setOnClickListener {
                val bundle = Bundle()
                // end is today at 23:59:59 local time.
                val end = Date().also { it.hours = 23;it.minutes = 59;it.seconds = 59 }
                // 查询最近三天的数据
                val start = end.time - 259200000L
                val accessToken = AccountManager.getInstance().accessToken
                // The page reads a JSON object after the question mark: network localId, shortId,
                // the time range in milliseconds, the access token and a language code from the
                // chosen app language, or from the device locale when none is mapped.
                val thisUrl = "file:///android_asset/dist/index.html?{\"isMobile\":true,\"netId\":\"${network!!.localId}\",\"shortIds\":\"$shortId\",\"range\":{\"start\":$start,\"end\":${end.time}},\"accessToken\":\"$accessToken\",\"lang\":\"${Global.languageOptions[Global.getLanguage()]?.locale?.language?:Locale.getDefault().language}\"}#/mainData"
                // 日志中隐藏accessToken
                val logUrl = thisUrl.replace("\"accessToken\":\"$accessToken\"", "\"accessToken\":\"***\"")
                Logger.debug(logTag, "Url: $logUrl")
                // SimBrowserFragment receives the full URL, real token included, under the key
                // url.
                bundle.putString("url", thisUrl)

                Logger.debug(logTag, "Check detail: $logUrl")
                openFragmentWith(SimBrowserFragment::class.java, bundle)
            }
        }
    }
}

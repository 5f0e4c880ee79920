/*
 * Builds a home screen out of independent blocks (device, group, room, scene, env, msg, timer,
 * security, service, music), each a lazily inflated view holder added to one vertical
 * LinearLayout. onShown loads targets, scenes, cameras, sensor rows and the next timer off the UI
 * thread. It then swaps them into the lists passed to the binders and calls reloadBlocks to
 * attach, bind or detach holders. Network, target, weather, music and broadcast listeners
 * registered in onCreate patch those lists in place and rebind only the affected block. A delayed
 * Runnable on the main Handler recomputes the next timer whenever the current one is due.
 */
package com.oe.platform.android.styles.sim

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.base.ServiceInfoListener
import com.oe.platform.android.common.AppSettings
import com.oe.platform.android.common.MusicController
import com.oe.platform.android.constant.Global
import com.oe.platform.android.entity.EnvDataRow
import com.oe.platform.android.entity.EnvDataSource
import com.oe.platform.android.entity.ServiceInfo
import com.oe.platform.android.entity.TagInfo
import com.oe.platform.android.entity.Target
import com.oe.platform.android.entity.WeatherInfo
import com.oe.platform.android.styles.sim.adapter.CommonMsgBinder
import com.oe.platform.android.styles.sim.adapter.CommonMsgHolder
import com.oe.platform.android.styles.sim.adapter.CommonServiceBinder
import com.oe.platform.android.styles.sim.adapter.EnvPagerAdapter
import com.oe.platform.android.styles.sim.adapter.EnvPagerViewHolder
import com.oe.platform.android.styles.sim.adapter.HeaderViewHolder
import com.oe.platform.android.styles.sim.adapter.MusicHolder
import com.oe.platform.android.styles.sim.adapter.MusicTargetAdapter
import com.oe.platform.android.styles.sim.adapter.SceneBlockAdapter
import com.oe.platform.android.styles.sim.adapter.SecurityBinder
import com.oe.platform.android.styles.sim.adapter.SecurityViewHolder
import com.oe.platform.android.styles.sim.adapter.TargetBlockBinder
import com.oe.platform.android.styles.sim.adapter.TargetBlockViewHolder
import com.oe.platform.android.styles.sim.adapter.TimerItemBinder
import com.oe.platform.android.styles.sim.adapter.TimerViewHolder
import com.oe.platform.android.util.AppDiagnostics
import com.oe.platform.android.weather.WeatherFetcher
import com.oe.platform.android.widget.ClassicsHeader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.ws.up.base.protocol.BaseProt
import com.ws.up.frame.CoreData
import com.ws.up.frame.device.BaseDevice
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetworkConfig
import com.ws.up.frame.network.NetworkEventDispatcher
import com.ws.up.frame.scene.AutoSceneManager
import com.ws.utils.ValueCallback
import com.ws.utils.logging.Logger
import java.util.Calendar
import java.util.Comparator

/**
 * Serves as the ServiceInfoListener and tag-selection callback handed to its binders, and forwards
 * both kinds of event to the parent fragment.
 */
class SimHomeCommon : BaseFragment(), ServiceInfoListener,
        ValueCallback<NetworkConfig.NetworkAddressConfig> {
    /**
     * Broadcast actions handled by commonReceiver, which is registered in onCreate and
     * unregistered in onDestroy.
     */
    companion object {
        const val ACTION_READ_STORAGE_PERMISSION = "READ_STORAGE_PERMISSION"
        const val ACTION_SETTINGS_CHANGED = "com.peldebex.common_change"
    }

    /**
     * These three flags are written only in refreshState. networkOnline takes hasDevices(),
     * devicePresent takes the unread-message check, and globalOn takes Global.hasTargets().
     * reloadBlocks hides the "msg" block only when all three are false.
     */
    private var networkOnline = false
    private var devicePresent = false
    private var globalOn = false
    /**
     * Upper limit passed to every network query in onShown, so each target block shows at most 100
     * entries from a full load.
     */
    private val pageSize = 100
    /**
     * Block keys currently shown, in enabledTypes order minus the hidden ones. reloadBlocks
     * rebuilds it and compares it with its previous contents to decide what to bind and what to
     * detach.
     */
    private val activeTypes = ArrayList<String>()
    private val sceneItems = ArrayList<Any>()
    /**
     * targetBlockBinder was constructed with this map instance, and onShown refills it with
     * clear/putAll rather than assigning a new map. After a load it holds only the keys whose
     * block is enabled, which is why every listener checks the list for null.
     */
    private val targetsByType = HashMap<String, ArrayList<Target>>()
    /**
     * One holder per block key, kept for the fragment's lifetime, including across view
     * destruction. reloadBlocks therefore detaches a cached itemView from any old parent before
     * adding it again.
     */
    private val holderCache = HashMap<String, RecyclerView.ViewHolder>()
    private val envDevices = ArrayList<BaseDevice>()
    private val securityTargets = ArrayList<Target>()
    /**
     * Declared var but never reassigned. envBinder was given this list instance at construction,
     * so every update clears, adds to or removes from it in place.
     */
    private var envRows = ArrayList<EnvDataRow>()
    /**
     * Read here and again only when ACTION_SETTINGS_CHANGED arrives. It decides both what onShown
     * loads and which blocks reloadBlocks considers.
     */
    private var enabledTypes: ArrayList<String> = AppSettings.getBlockList()
    /**
     * Selection callbacks from the target blocks go through onServiceInfo and on to the parent
     * fragment.
     */
    private val targetBlockBinder = TargetBlockBinder(targetsByType, object : ValueCallback<ServiceInfo> {
        override fun onValue(serviceInfo: ServiceInfo) {
            this@SimHomeCommon.onServiceInfo(serviceInfo)
        }
    }, this)
    /**
     * Each binder receives the fragment's own backing list or map, so the fragment fields are the
     * data the blocks render.
     */
    private val envBinder = EnvPagerAdapter(envRows, this)
    private val sceneBinder = SceneBlockAdapter(this, sceneItems)
    private val serviceBinder = CommonServiceBinder(this)
    private val securityBinder = SecurityBinder(this, securityTargets)
    private val timerBinder = TimerItemBinder(this)
    /**
     * When the music binder reports a target change, the music block is rebound only if its holder
     * already exists; no holder is created here.
     */
    private val musicBinder = MusicTargetAdapter(object : ValueCallback<Target> {
        override fun onValue(target: Target?) {
            val holder = getHolder("music", false)
            if (holder != null) {
                bindHolder("music", holder)
            }
        }
    })
    private val msgBinder = CommonMsgBinder(this)
    /**
     * Next timer state as last computed: the run item, its resolved target and its fire time in
     * milliseconds. timerTime starts at -1 and becomes Long.MAX_VALUE when computeNextTimer finds
     * nothing.
     */
    private var nextTimer: NetworkConfig.CreateRunItem? = null
    private var nextTarget: Target? = null
    private var timerTime: Long = -1
    /**
     * Recomputes the next timer on the calling thread, then publishes the result on the main
     * thread and rebinds the timer block if its holder exists. computeNextTimer re-posts this
     * Runnable for the next due time, so each run schedules the following one. mainHandler is
     * declared later but is read only when the Runnable runs, after construction.
     */
    private val timerTask: Runnable = Runnable {
        val next = computeNextTimer()
        mainHandler.post {
            nextTimer = next.second
            timerTime = next.third
            nextTarget = next.first
            timerBinder.setConfig(nextTimer)
            timerBinder.setTarget(nextTarget)
            timerBinder.setTimeMillis(timerTime)
            Logger.debug(fragmentName, "Get next timer item $nextTimer")
            refreshBlocks()
            val holder = getHolder("timer", false)
            if (holder != null) {
                timerBinder.onBindViewHolder(holder as TimerViewHolder, "timer")
            }
        }
    }

    /**
     * Seeds the three target lists so listener callbacks find a list before the first onShown load
     * replaces the map contents.
     */
    init {
        targetsByType["device"] = ArrayList()
        targetsByType["group"] = ArrayList()
        targetsByType["room"] = ArrayList()
    }

    /**
     * Height of each target block's content, derived from an available width. On phones that width
     * is the screen width less 16 dp; on pads it is 60 percent of the screen width less 48 dp. The
     * loop picks the smallest column count from 1 to 10 that makes width / count fall between 72
     * dp and 100 dp, else 10, and the result is width / count. Example at 3 px per dp and 1000 px
     * width: the range is 216..300, counts 1 to 3 give 1000, 500 and 333, and count 4 gives 250,
     * so the value is 250.
     */
    private val itemWidth = when (AppSettings.debugMode) {
        false -> com.oe.platform.android.util.UiUtils.getScreenWidth() - com.oe.platform.android.util.UiUtils.dpToPx(
            16f
        )
        else -> ((com.oe.platform.android.util.UiUtils.getScreenWidth() - com.oe.platform.android.util.UiUtils.dpToPx(
            16f
        ) * 3) * 0.6).toInt()
    }.let { parentWidth ->
        run {
            val minItemWidth = com.oe.platform.android.util.UiUtils.dpToPx(
                72f
            )
            val maxItemWidth = com.oe.platform.android.util.UiUtils.dpToPx(
                100f
            )
            val maxItemCount = 10
            for (i in 1..maxItemCount) {
                val itemWidth = parentWidth / i
                if (itemWidth in minItemWidth..maxItemWidth) {
                    return@run if (i > maxItemCount) maxItemCount else i
                }
            }
            return@run maxItemCount
        }.let {
            parentWidth / it
        }
    }
    /**
     * Main-thread Handler that holds the delayed timerTask; onDestroy clears all of its callbacks.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var hostDestroyed = false

    /**
     * False when there is no network or when it has no orphan devices.
     */
    private fun hasDevices(): Boolean {
        return network?.orphanDevices?.isNotEmpty() ?: false
    }

    private fun refreshMusic() {
        val holder = getHolder("music", false)
        if (holder != null) {
            musicBinder.onBindViewHolder(holder as MusicHolder, "music")
        }
    }

    /**
     * Returns the cached holder for a block key, inflating and caching one only when createIfNull
     * is true. "device", "room", "group" and "scene" share the target-block layout. Any key not
     * listed, "env" included, gets the env pager holder. Views are inflated without a parent;
     * reloadBlocks attaches them.
     */
    private fun getHolder(key: String, createIfNull: Boolean): RecyclerView.ViewHolder? {
        var holder: RecyclerView.ViewHolder? = holderCache.get(key)
        if (holder == null && createIfNull) {
            holder = when (key) {
                "device", "room", "group", "scene" -> TargetBlockViewHolder(
                    layoutInflater.inflate(
                        com.oe.platform.android.white.neutral.R.layout.item_common_target_block,
                        null,
                        false
                    )
                )
                "msg" -> CommonMsgHolder(layoutInflater.inflate(com.oe.platform.android.white.neutral.R.layout.item_common_msg, null, false))
                "music" -> MusicHolder(
                    layoutInflater.inflate(
                        com.oe.platform.android.white.neutral.R.layout.item_common_music,
                        null,
                        false
                    )
                )
                "timer" -> TimerViewHolder(
                    layoutInflater.inflate(
                        com.oe.platform.android.white.neutral.R.layout.item_common_timer,
                        null,
                        false
                    )
                )
                "security" -> SecurityViewHolder(
                    layoutInflater.inflate(
                        com.oe.platform.android.white.neutral.R.layout.item_common_security,
                        null,
                        false
                    )
                )
                "service" -> HeaderViewHolder(
                    layoutInflater.inflate(
                        com.oe.platform.android.white.neutral.R.layout.item_common_service,
                        null,
                        false
                    )
                )
                else -> EnvPagerViewHolder(
                    layoutInflater.inflate(
                        com.oe.platform.android.white.neutral.R.layout.item_common_env,
                        null,
                        false
                    )
                )
            }
            holderCache.put(key, holder)
        }
        return holder
    }

    /**
     * Dispatches a holder to the binder for its key. The casts rely on the holder having come from
     * getHolder with the same key, and unlisted keys go to the env binder, matching getHolder.
     */
    private fun bindHolder(key: String, holder: RecyclerView.ViewHolder?) {
        when (key) {
            "msg" -> msgBinder.onBindViewHolder(holder as CommonMsgHolder, key)
            "music" -> musicBinder.onBindViewHolder(holder as MusicHolder, key)
            "scene" -> sceneBinder.onBindViewHolder(holder as TargetBlockViewHolder, key)
            "timer" -> {
                // The timer binder takes its state through setters, so the fragment's current
                // config, target and time are pushed before binding.
                timerBinder.setConfig(nextTimer)
                timerBinder.setTarget(nextTarget)
                timerBinder.setTimeMillis(timerTime)
                timerBinder.onBindViewHolder(holder as TimerViewHolder, key)
            }
            "security" -> securityBinder.onBindViewHolder(holder as SecurityViewHolder, key)
            "service" -> serviceBinder.onBindViewHolder(holder as HeaderViewHolder, key)
            "device", "room", "group" -> targetBlockBinder.onBindViewHolder(
                holder as TargetBlockViewHolder,
                key
            )
            else -> envBinder.onBindViewHolder(holder as EnvPagerViewHolder, key)
        }
    }

    /**
     * Resolves a timer's target by targetType: "scene", "group" and "dev" each use a different
     * network lookup, and any other type is looked up as a profile. Returns null when there is no
     * current network or the lookup finds nothing, which makes computeNextTimer skip the timer.
     */
    private fun getTimerTarget(run: NetworkConfig.CreateRunItem): Target? {
        when (run.targetType) {
            "scene" -> return currentNetwork?.getSceneConfig(run.targetId)?.let {
                Target(it)
            }
            "group" -> return currentNetwork?.getNodeConfig(run.targetId)?.let {
                Target(it)
            }
            "dev" -> return currentNetwork?.getConfigOrLocal(run.targetId)?.let {
                Target(it)
            }
            else -> {
                val tr = currentNetwork?.getProfile(run.targetId) ?: return null
                return Target(tr)
            }
        }
    }

    /**
     * Add temperature, humidity, PM2.5.
     */
    private fun addWeatherTags(weatherInfo: WeatherInfo, list: ArrayList<EnvDataRow>) {
        // Temperature and humidity become tags only when the value string passes
        // TextUtils.isDigitsOnly; otherwise they are left out of the row.
        val temperature = weatherInfo.current?.temperature?.value?.let {
            if (it.isNotEmpty() && TextUtils.isDigitsOnly(it)) TagInfo.getTagInfo(BaseProt.TlvIntProt(35, it.toLong())) else null
        }
        val humidity = weatherInfo.current?.humidity?.value?.let {
            if (it.isNotEmpty() && TextUtils.isDigitsOnly(it)) TagInfo.getTagInfo(BaseProt.TlvIntProt(36, it.toLong())) else null
        }
        // The PM2.5 string is parsed as a float and bucketed into levels 1 to 4. Example: "50.7"
        // gives 50, which is outside 0..35 but inside 35..75, so level 2. "35" hits the first
        // range and gives 1. A string that fails to parse yields no tag, while "NaN" parses, maps
        // to -1 and falls through to 4.
        val pm25Tag = weatherInfo.aqi?.pm25?.let {
            try {
                val pm25 = java.lang.Float.parseFloat(it)
                // Ranges compare the whole part of the value; NaN matches none of them
                val level = if (pm25.isNaN()) -1 else pm25.toInt()
                val aqi = if (level in 0..35) 1L else if (level in 35..75) 2L else if (level in 75..115) 3L else 4L
                TagInfo.getTagInfo(BaseProt.TlvIntProt(42, aqi))
            } catch (e: Exception) { null }
        }
        val tags = ArrayList<TagInfo?>().also { tags ->
            temperature?.let { tags.add(it) }
            humidity?.let { tags.add(it) }
            pm25Tag?.let { tags.add(it) }
        }
        // All weather tags share one EnvDataSource(1), unlike sensor rows, which carry their
        // device.
        buildRows(tags, list, EnvDataSource(1, null))
    }

    /**
     * Turns a device's current tag map into env rows, reading the config without sync; a device
     * with no tags adds nothing. The map is copied first so the loop walks a snapshot, and only
     * keys that TagInfo.valid accepts are kept.
     */
    private fun addEnvRows(d: BaseDevice, list: ArrayList<EnvDataRow>) {
        val h = d.configWithoutSync
        val tlvs = h?.protocol?.tlvs
        if (tlvs?.isNotEmpty() == true) {
            val tlvsCopy = HashMap(tlvs)
            val tags = ArrayList<TagInfo?>()
            for ((key, value) in tlvsCopy) {
                if (TagInfo.valid(key)) {
                    tags.add(TagInfo.getTagInfo(value))
                }
            }
            buildRows(tags, list, EnvDataSource(d))
        }
    }

    /**
     * Appends rows of at most three tags to rows, all with the same source. Tags are first sorted
     * by ascending tagId, and a null tag compares equal to anything. Example: 7 tags give 7 / 3 =
     * 2 full pages plus remainder 1, so 3 rows of 3, 3 and 1 tags. An empty list adds no rows.
     */
    private fun buildRows(list: ArrayList<TagInfo?>, rows: ArrayList<EnvDataRow>, source: EnvDataSource) {
        list.sortWith(Comparator { tag1, tag2 ->
            when {
                tag1!!.tag == null || tag2!!.tag == null -> return@Comparator 0
                else -> tag1.tag!!.tag - tag2.tag!!.tag
            }
        })
        var pages = list.size / 3
        val reminder = list.size % 3
        if (reminder != 0) ++pages
        for (i in 0 until pages) {
            val count = if (i == pages - 1 && reminder != 0) reminder else 3
            val tags = ArrayList<TagInfo?>()
            for (j in 0 until count) {
                tags.add(list[i * 3 + j])
            }
            rows.add(EnvDataRow(source, tags))
        }
    }

    private fun refreshBlocks() {
        reloadBlocks(false)
    }

    /**
     * Makes the container match the enabled block list. A block is hidden when env has no rows,
     * when the three message flags are all false, or when there is no next timer. Every active
     * holder is detached and re-added, so the container ends up in activeTypes order. Holders are
     * bound only when newly shown or when force is true, and blocks that dropped out are removed.
     * Before the fragment view exists llContainer is null, so holders are bound but not attached;
     * the refreshBlocks in onViewCreated attaches them.
     */
    private fun reloadBlocks(force: Boolean) {
        val oldCopy = ArrayList(activeTypes)
        activeTypes.clear()
        activeTypes.addAll(enabledTypes)
        val hiddenTypes = ArrayList<String>()
        if (envRows.isEmpty()) hiddenTypes.add("env")
        if (!globalOn && !networkOnline && !devicePresent) hiddenTypes.add("msg")
        if (nextTimer == null) hiddenTypes.add("timer")
        activeTypes.removeAll(hiddenTypes)
        val padding = com.oe.platform.android.util.UiUtils.dpToPx(8f)
        // Pads get no top padding; phones get 8 dp.
        val llContainer = findCachedView(com.oe.platform.android.white.neutral.R.id.llContainer) as LinearLayout?
        llContainer?.setPadding(0, if (AppSettings.debugMode) 0 else padding, 0, 0)
        for (s in ArrayList(activeTypes)) {
            val holder = getHolder(s, true)
            if (holder != null) {
                // A cached holder may still sit in a container, either the current one or one from
                // a destroyed view. Removing it first means addView never receives a view that
                // already has a parent.
                if (holder.itemView.parent != null) {
                    val parentView = holder.itemView.parent as ViewGroup
                    parentView.removeView(holder.itemView)
                }
                if (holder.itemView.parent == null) {
                    // Only target-block holders get the computed itemWidth, which is applied as
                    // the height of their content area.
                    if (holder is TargetBlockViewHolder) {
                        val layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            itemWidth
                        )
                        val rvContainer = holder.content
                        rvContainer.layoutParams = layoutParams
                    }
                    holder.itemView.setPadding(if (AppSettings.debugMode) 0 else padding, 0, if (AppSettings.debugMode) 0 else padding, padding)
                    val llContainer = findCachedView(com.oe.platform.android.white.neutral.R.id.llContainer) as LinearLayout?
                    llContainer?.addView(holder.itemView)
                }
                // Holders already shown keep their binding on an ordinary refresh. Only onShown
                // passes force, which rebinds every block with freshly loaded data.
                if (!oldCopy.contains(s) || force) {
                    bindHolder(s, holder)
                }
                if (s == "env") envBinder.startAutoScroll()
            }
        }
        // getHolder is called with createIfNull true here, so a key that was active before always
        // yields a holder to detach.
        oldCopy.forEach { s ->
            val holder = getHolder(s, true)
            if (holder != null && !activeTypes.contains(s)) {
                val llContainer = findCachedView(com.oe.platform.android.white.neutral.R.id.llContainer) as LinearLayout?
                llContainer?.removeView(holder.itemView)
            }
        }
    }

    /**
     * Scans the network's timer configs for the one that fires soonest. It returns its target, run
     * item and fire time, or nulls with Long.MAX_VALUE when the timer block is disabled or nothing
     * qualifies. A found time replaces any pending timerTask with one delayed until that moment,
     * so the block advances itself after a timer fires. Timers of other types, with a past time,
     * or with an unresolvable target are skipped.
     */
    private fun computeNextTimer(): Triple<Target?, NetworkConfig.CreateRunItem?, Long> {
        var nextTimerItem: NetworkConfig.CreateRunItem? = null
        var nextTime = Long.MAX_VALUE
        var nextTarget: Target? = null
        if (enabledTypes.contains("timer")) {
            val pair = AppDiagnostics.getTodayRange()
            val timers = currentNetwork?.getTargetConfigs(null, null)

            timers?.forEach { c ->
                val t: Target?
                when (c.type) {
                    // A one-off timer uses localTime directly as its fire time. It must still lie
                    // in the future and be earlier than the best candidate so far.
                    NetworkConfig.TimerType.ONCE -> {
                        if (System.currentTimeMillis() > c.localTime) {
                            // out of date
                            return@forEach
                        }
                        if (nextTimerItem != null && c.localTime >= nextTime) {
                            return@forEach
                        }
                        t = getTimerTarget(c)
                        if (t == null) {
                            return@forEach
                        }
                        nextTime = c.localTime
                    }
                    // Calendar's Sunday=1..Saturday=7 is remapped to Monday=0..Sunday=6, the index
                    // used into weeklyDays. Example: on a Wednesday DAY_OF_WEEK is 4, so today
                    // becomes 2, and the loop checks indexes 2, 3, 4 and onward, wrapping modulo
                    // the array size. The first enabled day whose pair.first + localTime + i days
                    // is still ahead of now gives the offset.
                    NetworkConfig.TimerType.WEEKLY -> {
                        val zoneDays = c.weeklyDays
                        var today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) // Sunday:1, ..., Saturday:7
                        today = if (today == 1) 6 else today - 2
                        var offset = -1
                        // The day offset in milliseconds is computed in Int. The largest, 6 days,
                        // is 518,400,000, which stays within Int range.
                        for (i in 0..6) {
                            if (zoneDays!![(today + i) % zoneDays.size] &&
                                pair.first.toLong() + c.localTime + i * 24 * 60 * 60 * 1000 > System.currentTimeMillis()) {
                                offset = i
                                break
                            }
                        }
                        if (offset == -1) {
                            return@forEach
                        }
                        // Rebuilds the same fire time found in the loop and drops it unless it is
                        // earlier than the best candidate so far.
                        val timeOfTimer = pair.first.toLong() + c.localTime + offset * 24 * 60 * 60 * 1000
                        if (timeOfTimer <= System.currentTimeMillis() || timeOfTimer >= nextTime) {
                            return@forEach
                        }
                        t = getTimerTarget(c)
                        if (t == null) {
                            return@forEach
                        }
                        nextTime = timeOfTimer
                    }
                    else -> {
                        return@forEach
                    }
                }
                nextTimerItem = c
                nextTarget = t
            }
        }
        // Only a real fire time reschedules; when nothing is found, any pending task stays as it
        // was.
        if (nextTime != Long.MAX_VALUE) {
            mainHandler.post {
                if (!hostDestroyed) {
                    mainHandler.removeCallbacks(timerTask)
                    mainHandler.postDelayed(timerTask, nextTime - System.currentTimeMillis())
                }
            }
        }
        return Triple(nextTarget, nextTimerItem, nextTime)
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        return inflater.inflate(com.oe.platform.android.white.neutral.R.layout.frag_sim_home_common, container, false) as LinearLayout
    }

    /**
     * Forwards to the parent fragment only when it also implements ServiceInfoListener; otherwise
     * the event is dropped.
     */
    override fun onServiceInfo(serviceInfo: ServiceInfo) {
        val p = parentFragment
        if (p is ServiceInfoListener) {
            p.onServiceInfo(serviceInfo)
        }
    }

    /**
     * Tag selections from the binders are forwarded to whichever of the two known parent fragment
     * types hosts this one.
     */
    override fun onValue(data: NetworkConfig.NetworkAddressConfig) {
        val p = parentFragment
        if (p is com.oe.platform.android.styles.sim.SimHomeFragment) {
            p.onValue(data)
        }
        if (p is com.oe.platform.android.styles.sim.PadSimHomeFragment) {
            p.onValue(data)
        }
    }

    override fun needsBottomSpace(): Boolean {
        return false
    }

    /**
     * Refreshes blocks with whatever is already loaded, then reloads everything. Called from
     * onCreate, on a network switch and on a settings change.
     */
    override fun onShown() {
        super.onShown()
        refreshBlocks()
        val securityActive = activeTypes.contains("security")
        // The Runnable builds every list into locals and touches no shared list until the
        // mainHandler hand-off at its end. Device, group and room each use a different network
        // query capped at pageSize, and null entries are skipped.
        runBackgroundTask(Runnable {
            // Load device, group, room
            val tMap = HashMap<String, ArrayList<Target>>()
            if (enabledTypes.contains("device")) {
                val cl = currentNetwork?.getConfigsByLinkType(pageSize)
                val l = ArrayList<Target>()
                cl?.forEach { config ->
                    config?.let {
                        l.add(Target(it))
                    }
                }
                tMap["device"] = l
            }
            if (enabledTypes.contains("group")) {
                val cg = currentNetwork?.getSortedConfigs(pageSize)
                val l = ArrayList<Target>()
                cg?.forEach { group -> group?.let { l.add(Target(it)) } }
                tMap["group"] = l
            }
            if (enabledTypes.contains("room")) {
                val rl = currentNetwork?.getRecentRecords(pageSize)
                val l = ArrayList<Target>()
                rl?.forEach { profile -> profile?.let { l.add(Target(it)) } }
                tMap["room"] = l
            }

            // Load scene
            val scenes = ArrayList<Any>()
            if (enabledTypes.contains("scene")) {
                val r = currentNetwork?.getOneOffConfigsLimited(true, pageSize)
                if (r != null) {
                    scenes.addAll(r)
                }
            }

            // Query security
            val tList = ArrayList<Target>()
            // Unlike the other blocks, security cameras are queried only when the block is
            // currently active, not merely enabled.
            if (securityActive) {
                val ipcList = currentNetwork?.ipcEzConfigs
                ipcList?.forEach { ipc ->
                    if (ipc != null) {
                        tList.add(Target(ipc))
                    }
                }
            }

            // Query env
            val loadedEnvDevices = ArrayList<BaseDevice>()
            val loadedEnvRows = ArrayList<EnvDataRow>()
            if (enabledTypes.contains("env")) {
                val sensorList = currentNetwork?.getConfigsOfType(NetworkConfig.DeviceTypes.SensorTypes.tempHumidity)
                sensorList?.forEach { sensor ->
                    val d = currentNetwork?.getDeviceOf(sensor.devId)
                    if (d != null) {
                        loadedEnvDevices.add(d)
                        addEnvRows(d, loadedEnvRows)
                    }
                }
            }
            // As a side effect, this also reschedules timerTask when a future timer exists.
            val nextTimerItem = this@SimHomeCommon.computeNextTimer()

            // All shared lists are replaced on the UI thread with clear/addAll, which keeps the
            // list instances the binders were given. Posted on this page's own handler: the home
            // pager rebuilds the page's view right after onCreate, and onDestroyView drops what
            // runOnUiThread queued, which lost the first load (the scene block's presets).
            mainHandler.post(Runnable {
                targetsByType.clear()
                targetsByType.putAll(tMap)
                sceneItems.clear()
                sceneItems.addAll(scenes)
                sceneItems.addAll(AutoSceneManager.AutoScene.values())
                envDevices.clear()
                envDevices.addAll(loadedEnvDevices)
                envRows.clear()
                envRows.addAll(loadedEnvRows)
                sceneBinder.refresh()
                // Weather rows are only a fallback, added when no sensor produced env rows.
                if (envRows.isEmpty()) {
                    val weather = Global.weatherInfo

                    // Weather info
                    if (weather != null) {
                        addWeatherTags(weather, this@SimHomeCommon.envRows)
                    }
                }
                envBinder.pagerAdapter.notifyDataSetChanged()
                securityTargets.clear()
                securityTargets.addAll(tList)
                securityBinder.cameraAdapter.notifyDataSetChanged()
                nextTimer = nextTimerItem.second
                this@SimHomeCommon.timerTime = nextTimerItem.third
                nextTarget = nextTimerItem.first
                // force is true, so every visible block is rebound with the new data. The message
                // flags are then refreshed, which may show or hide the msg block.
                reloadBlocks(true)
                this@SimHomeCommon.globalListener.refreshState()
            })
        })
    }

    /**
     * Registered in Global.targetListeners; any target add or remove re-reads the message flags.
     */
    private val globalListener = object : Global.TargetListener {

        // The two checks run on the calling thread. Only the flag writes, the block refresh and
        // the msg binder update happen on the UI thread.
        fun refreshState() {
            val availableDevices = hasDevices()
            val hasUnreadMessage = this@SimHomeCommon.network?.hasUnreadMessages() ?: false
            runOnUiThread(Runnable {
                networkOnline = availableDevices
                devicePresent = hasUnreadMessage
                globalOn = Global.hasTargets()
                refreshBlocks()
                msgBinder.updateMessages(networkOnline, devicePresent, globalOn)
            })
        }

        override fun onTargetAdded(t: Target) {
            refreshState()
        }

        override fun onTargetRemoved(t: Target) {
            refreshState()
        }
    }
    /**
     * Most events apply only to the network whose localId matches this fragment's network.
     * Switches, timer events and message status changes apply regardless. Target-list edits are
     * posted to the UI thread and end with notifyKeyChanged for the affected key.
     */
    private val networkListener = object : NetworkEventDispatcher.NoOpNetworkListener() {
        // A switch to a null network is ignored; otherwise the fragment adopts the new network and
        // reloads all blocks on the main thread (a sync reports the switch from its own thread).
        override fun onNetworkReplaced(oldNetwork: GlobalNetwork?, current: GlobalNetwork?) {
            super.onNetworkReplaced(oldNetwork, current)
            current?.let {
                network = it
                postIfAlive { onShown() }
            }
        }

        // Runs timerTask directly on the callback's thread; the task posts its result to the main
        // thread.
        override fun onRunItemAdded(network: GlobalNetwork?, c: NetworkConfig.CreateRunItem?) {
            super.onRunItemAdded(network, c)
            timerTask.run()
        }

        override fun onDeviceAdded(n: GlobalNetwork?, c: NetworkConfig.DeviceBaseConfig?) {
            super.onDeviceAdded(n, c)
            // Only devices whose linkType is 1 are added to the device block.
            if (n != null && c != null && c.linkType == 1) {
                if (n.localId == this@SimHomeCommon.network?.localId) {
                    runOnUiThread(Runnable {
                        Logger.debug(fragmentName, "Add device ${c.deviceName}, list: ${targetsByType["device"]}")
                        val tList = targetsByType["device"]
                        if (tList != null) {
                                val t = Target(c)
                                // An add for a target already listed is routed to the update path
                                // instead of inserting a duplicate.
                                if (tList.contains(t)) {
                                    onDeviceStatusChanged(n, c, 17)
                                    return@Runnable
                                }
                                // New devices go to the front of the list.
                                tList.add(0, t)
                                targetBlockBinder.notifyKeyChanged("device")
                                this@SimHomeCommon.globalListener.refreshState()
                                // case of no device
                                if (tList.size == 1) {
                                    // When the list goes from empty to one entry, the holder is
                                    // also rebound in full, beyond the key notification.
                                    val holder = getHolder("device", false)
                                    if (holder != null) {
                                        bindHolder("device", holder)
                                    }
                                }
                            }
                    })
                }
            }
        }

        // Updates an existing entry in place by renaming it and copying the custom icon onto its
        // DeviceConfig; a device not in the list is ignored. If the device also feeds the env
        // block, its rows are rebuilt.
        override fun onDeviceStatusChanged(n: GlobalNetwork?, c: NetworkConfig.DeviceBaseConfig?, i: Int) {
            super.onDeviceStatusChanged(n, c, i)
            if (n != null && c != null) {
                if (n.localId == this@SimHomeCommon.network?.localId) {
                    Logger.debug(fragmentName, "${c.deviceName} changed!")
                    val device = n.getDeviceOf(c.devId)
                    runOnUiThread(Runnable {
                        val tList = targetsByType["device"]
                        if (tList != null) {
                                val t = Target(c)
                                if (!tList.contains(t)) {
                                    return@Runnable
                                }
                                // Takes the listed instance equal to the new Target, so the object
                                // held in the list is the one changed.
                                val listed = tList.get(tList.indexOf(t))
                                listed.rename(c.deviceName)
                                (listed.subject as NetworkConfig.DeviceBaseConfig).custIcon = c.custIcon
                                targetBlockBinder.notifyKeyChanged("device")
                                this@SimHomeCommon.globalListener.refreshState()
                                // The device's old rows are removed and rebuilt from its current
                                // tags, then appended at the end of envRows.
                                if (this@SimHomeCommon.envDevices.contains(device)) {
                                    val toUpdate = ArrayList<EnvDataRow>()
                                    for (row in this@SimHomeCommon.envRows) {
                                        if (row.source.device == device) {
                                            toUpdate.add(row)
                                        }
                                    }
                                    this@SimHomeCommon.envRows.removeAll(toUpdate)
                                    addEnvRows(device, this@SimHomeCommon.envRows)
                                    // With more than one row left, the first row whose source
                                    // reports isNetworkSource is removed.
                                    if (this@SimHomeCommon.envRows.size > 1) {
                                        this@SimHomeCommon.envRows.firstOrNull { it.source.isNetworkSource }
                                            ?.let { this@SimHomeCommon.envRows.remove(it) }
                                    }
                                    refreshBlocks()
                                    envBinder.pagerAdapter.notifyDataSetChanged()
                                }
                            }
                    })
                }
            }
        }

        // Keeps the scene block in step: code 1 removes the scene, 0 adds it in front, any other
        // code puts the changed record (a new name) in place of the listed one.
        override fun onStatusConfigChanged(n: GlobalNetwork?, s: NetworkConfig.NetworkStatusConfig?, i: Int) {
            super.onStatusConfigChanged(n, s, i)
            if (n != null && s != null) {
                if (n.localId == this@SimHomeCommon.network?.localId) {
                    runOnUiThread(Runnable {
                        val index = sceneItems.indexOfFirst { it is NetworkConfig.NetworkStatusConfig && it.sceneID == s.sceneID }
                        if (index >= 0) sceneItems.removeAt(index)
                        if (i != 1) sceneItems.add(maxOf(index, 0), s)
                        sceneBinder.refresh()
                    })
                }
            }
        }

        // Follows the same add flow as devices: a duplicate is routed to onContentChanged, new
        // groups go to the front, and the block is rebound when the list goes from empty to one.
        override fun onContentAdded(n: GlobalNetwork?, c: NetworkConfig.ContentTrans?) {
            super.onContentAdded(n, c)
            if (n != null && c != null) {
                if (n.localId == this@SimHomeCommon.network?.localId) {
                    runOnUiThread(Runnable {
                        val tList = targetsByType["group"]
                        if (tList != null) {
                                val t = Target(c)
                                if (tList.contains(t)) {
                                    onContentChanged(n, c, 17)
                                    return@Runnable
                                }
                                tList.add(0, t)
                                targetBlockBinder.notifyKeyChanged("group")
                                if (tList.size == 1) {
                                    val holder = getHolder("group", false)
                                    if (holder != null) {
                                        bindHolder("group", holder)
                                    }
                                }
                            }
                    })
                }
            }
        }

        // Renames the matching group and copies its custom icon; groups not in the list are
        // ignored.
        override fun onContentChanged(n: GlobalNetwork?, c: NetworkConfig.ContentTrans?, i: Int) {
            super.onContentChanged(n, c, i)
            if (n != null && c != null) {
                if (n.localId == this@SimHomeCommon.network?.localId) {
                    runOnUiThread(Runnable {
                        val tList = targetsByType["group"]
                        if (tList != null) {
                                val t = Target(c)
                                if (!tList.contains(t)) {
                                    return@Runnable
                                }
                                val listed = tList.get(tList.indexOf(t))
                                listed.rename(c.name)
                                (listed.subject as NetworkConfig.ContentTrans).custIcon = c.custIcon
                                targetBlockBinder.notifyKeyChanged("group")
                            }
                    })
                }
            }
        }

        // i selects the change: 0 adds a room, 1 removes it, 2 renames it and copies its icon;
        // other values do nothing.
        override fun onAddressChanged(d: GlobalNetwork?, p: NetworkConfig.NetworkAddressConfig?, i: Int) {
            super.onAddressChanged(d, p, i)
            if (d != null && p != null) {
                if (d.localId == this@SimHomeCommon.network?.localId) {
                    runOnUiThread(Runnable {
                        val tList = targetsByType["room"]
                        if (tList != null) {
                            val t = Target(p)
                            when (i) {
                                0 -> {
                                    // Adding a room that is already listed is redirected to the
                                    // update case.
                                    if (tList.contains(t)) {
                                        onAddressChanged(d, p, 2)
                                        return@Runnable
                                    }
                                    tList.add(0, t)
                                    targetBlockBinder.notifyKeyChanged("room")
                                    // case of no room
                                    if (tList.size == 1) {
                                        val holder = getHolder("room", false) ?: return@Runnable
                                        bindHolder("room", holder)
                                    }
                                }
                                // Removing a room not in the list is ignored. When the last room
                                // goes, the holder is rebound in full.
                                1 -> {
                                    if (!tList.contains(t)) {
                                        return@Runnable
                                    }
                                    tList.remove(t)
                                    targetBlockBinder.notifyKeyChanged("room")
                                    // case of no room
                                    if (tList.size == 0) {
                                        val holder = getHolder("room", false) ?: return@Runnable
                                        bindHolder("room", holder)
                                    }
                                }
                                2 -> {
                                    if (!tList.contains(t)) {
                                        return@Runnable
                                    }
                                    val listed = tList.get(tList.indexOf(t))
                                    listed.rename(p.name)
                                    (listed.subject as NetworkConfig.NetworkAddressConfig).custIcon = p.custIcon
                                    targetBlockBinder.notifyKeyChanged("room")
                                }
                                else -> {
                                }
                            }
                        }
                    })
                }
            }
        }

        // Any message status change re-reads the unread state, which can show or hide the msg
        // block.
        override fun onMessageStatusChanged(network: GlobalNetwork?, message: NetworkConfig.NetworkMessage?, s2: NetworkConfig.NetworkMessage.MessageStatus?) {
            super.onMessageStatusChanged(network, message, s2)
            Logger.debug(fragmentName, "MessageStatusChanged, ${message?.targetId}: ${s2} -> ${message?.status}")
            // refresh message block here
            this@SimHomeCommon.globalListener.refreshState()
        }

        // Removal, like add and update, recomputes the next timer from scratch.
        override fun onRunItemRemoved(n: GlobalNetwork?, c: NetworkConfig.CreateRunItem?) {
            super.onRunItemRemoved(n, c)
            timerTask.run()
        }

        // Removes the matching device; when none remain, the holder is rebound in full.
        override fun onDeviceRemoved(n: GlobalNetwork?, c: NetworkConfig.DeviceBaseConfig?) {
            super.onDeviceRemoved(n, c)
            if (n != null && c != null) {
                if (n.localId == this@SimHomeCommon.network?.localId) {
                    runOnUiThread(Runnable {
                        val tList = targetsByType["device"]
                        if (tList != null) {
                                val t = Target(c)
                                if (!tList.contains(t)) {
                                    return@Runnable
                                }
                                tList.remove(t)
                                targetBlockBinder.notifyKeyChanged("device")
                                this@SimHomeCommon.globalListener.refreshState()
                                // case of no devices
                                if (tList.size == 0) {
                                    val holder = getHolder("device", false)
                                    if (holder != null) {
                                        bindHolder("device", holder)
                                    }
                                }
                            }
                    })
                }
            }
        }

        // Follows the same removal flow as devices, without refreshing the message flags.
        override fun onContentRemoved(n: GlobalNetwork?, c: NetworkConfig.ContentTrans?) {
            super.onContentRemoved(n, c)
            if (n != null && c != null) {
                if (n.localId == this@SimHomeCommon.network?.localId) {
                    runOnUiThread(Runnable {
                        val tList = targetsByType["group"]
                        if (tList != null) {
                            val t = Target(c)
                            if (!tList.contains(t)) {
                                return@Runnable
                            }
                            tList.remove(t)
                            targetBlockBinder.notifyKeyChanged("group")
                            // case of no groups
                            if (tList.size == 0) {
                                val holder = getHolder("group", false)
                                if (holder != null) {
                                    bindHolder("group", holder)
                                }
                            }
                        }
                    })
                }
            }
        }

        override fun onRunItemUpdated(n: GlobalNetwork?, c: NetworkConfig.CreateRunItem?) {
            super.onRunItemUpdated(n, c)
            timerTask.run()
        }
    }

    /**
     * Registers every listener and the broadcast receiver, then starts the first load; onDestroy
     * undoes each registration.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CoreData.getInstance().networkListeners.add(networkListener)
        WeatherFetcher.weatherCallbacks.add(weatherListener)
        Global.targetListeners.add(globalListener)
        MusicController.addStateListener("common", object : MusicController.MusicStateListener {
            override fun onPause() {
                postIfAlive(Runnable {
                    if (activeTypes.contains("music")) {
                        this@SimHomeCommon.refreshMusic()
                    }
                })
            }

            override fun onTargetChanged(oldIndex: Int, newIndex: Int) {
                postIfAlive(Runnable {
                    if (activeTypes.contains("music")) {
                        this@SimHomeCommon.refreshMusic()
                    }
                })
            }

            override fun onStateChanged(resumed: Boolean) {
            }
        })
        val localFilter = IntentFilter()
        localFilter.addAction(ACTION_READ_STORAGE_PERMISSION)
        localFilter.addAction(ACTION_SETTINGS_CHANGED)
        context?.registerReceiver(commonReceiver, localFilter)
        // Runs before the view exists, so blocks are bound here but attached only by refreshBlocks
        // in onViewCreated.
        onShown()
    }

    /**
     * Clearing all main Handler callbacks stops a pending timerTask from firing after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        CoreData.getInstance().networkListeners.remove(networkListener)
        WeatherFetcher.weatherCallbacks.remove(weatherListener)
        Global.targetListeners.remove(globalListener)
        MusicController.removeStateListener("common")
        context?.unregisterReceiver(commonReceiver)
        hostDestroyed = true
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Holders outlive the view, so their itemViews are detached from the old container;
     * reloadBlocks later re-adds them to the new one.
     */
    override fun onViewDestroyedHook() {
        super.onViewDestroyedHook()
        // Clear views
        activeTypes.forEach { s ->
            val holder = getHolder(s, false)
            if (holder != null) {
                val llContainer = findCachedView(com.oe.platform.android.white.neutral.R.id.llContainer) as LinearLayout?
                llContainer?.removeView(holder.itemView)
            }
        }
    }

    /**
     * Tracks load only when the music block is shown and storage read permission is granted. The
     * ACTION_READ_STORAGE_PERMISSION broadcast covers permission granted later.
     */
    override fun onInit() {
        super.onInit()
        val context = context ?: return
        if (activeTypes.contains("music") &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            MusicController.loadTracks(object : MusicController.TrackListCallback {
                override fun onTracksLoaded(tracks: List<MusicController.Track>) {
                    postIfAlive(Runnable {
                        this@SimHomeCommon.refreshMusic()
                    })
                }
            })
        }
    }

    /**
     * The view cache is dropped with the view, so findCachedView cannot return views from the
     * destroyed hierarchy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Pull-to-refresh is enabled only on phones and is used for navigation. Pulling asks a
     * SimHomeFragment parent to select its first page and finishes at once without reloading data.
     * Load-more is always disabled.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (findCachedView(com.oe.platform.android.white.neutral.R.id.srl) as SmartRefreshLayout?)?.run {
            setEnableRefresh(!AppSettings.debugMode)
        }

        val header = ClassicsHeader(view.context)
        header.pulling = com.oe.platform.android.util.UiUtils.getStringRes(com.oe.platform.android.white.neutral.R.string.pull_to_nav_to_recent)
        header.release = com.oe.platform.android.util.UiUtils.getStringRes(com.oe.platform.android.white.neutral.R.string.release_to_nav_to_recent)
        header.setTextSizeTitle(14f)
        header.setDrawableSize(14f)
        (findCachedView(com.oe.platform.android.white.neutral.R.id.srl) as SmartRefreshLayout?)?.run {
            setRefreshHeader(header)
        }
        (findCachedView(com.oe.platform.android.white.neutral.R.id.srl) as SmartRefreshLayout?)?.run {
            setEnableLoadMore(false)
        }
        (findCachedView(com.oe.platform.android.white.neutral.R.id.srl) as SmartRefreshLayout?)?.run {
            setOnRefreshListener(object : OnRefreshListener {
                override fun onRefresh(it: RefreshLayout) {
                    when (val f = parentFragment) {
                        is com.oe.platform.android.styles.sim.SimHomeFragment -> {
                            f.selectFirstPage()
                        }
                    }
                    (findCachedView(com.oe.platform.android.white.neutral.R.id.srl) as SmartRefreshLayout?)?.run {
                        finishRefresh()
                    }
                }
            })
        }

        // Attaches cached holders to the new container; holders already in activeTypes are not
        // rebound.
        refreshBlocks()
    }

    /**
     * Weather is applied only while no sensor rows exist, matching the fallback in onShown.
     */
    private val weatherListener = object : WeatherFetcher.WeatherCallback {
        override fun onWeatherLoaded(weatherInfo: WeatherInfo) {
            postIfAlive(Runnable {
                if (envRows.isEmpty()) {
                    addWeatherTags(weatherInfo, envRows)
                    refreshBlocks()
                    envBinder.pagerAdapter.notifyDataSetChanged()
                }
            })
        }
    }

    /**
     * A storage-permission broadcast reloads tracks. A settings change rereads the block list and
     * reloads everything.
     */
    private val commonReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ACTION_READ_STORAGE_PERMISSION) {
                MusicController.loadTracks(object : MusicController.TrackListCallback {
                    override fun onTracksLoaded(tracks: List<MusicController.Track>) {
                        postIfAlive(Runnable {
                            if (activeTypes.contains("music")) {
                                this@SimHomeCommon.refreshMusic()
                            }
                        })
                    }
                })
            } else if (intent.action == ACTION_SETTINGS_CHANGED) {
                enabledTypes = AppSettings.getBlockList()
                onShown()
            }
        }
    }

    override fun isFullScreen(): Boolean {
        return true
    }

    /**
     * Views cached by id for the current fragment view; the map is created on first use and
     * cleared in onDestroyView.
     */
    private var viewCache: HashMap<Int?, View?>? = null
    /**
     * Caches only non-null results, so a view that was not found is searched for again on the next
     * call. Returns null when the fragment has no view.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var v = viewCache!![id]
        if (v != null) {
            return v
        }
        v = view?.findViewById(id)
        if (v != null) {
            viewCache!![id] = v
            return v
        }
        return null
    }

    /**
     * Clear view cache.
     */
    fun clearViewCache() {
        viewCache?.clear()
    }
}

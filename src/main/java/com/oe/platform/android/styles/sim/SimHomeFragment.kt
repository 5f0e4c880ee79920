/*
 * Drives the home screen, which has a room pager, a weather strip, connection icons and an add
 * menu. View lookups go through findCachedView, which caches them until the view is destroyed.
 * Tags for the current network are loaded on a worker thread. They are then applied on the UI
 * thread, and they set the pager's size and titles. Location is requested through Android
 * providers and a LocationClient running in parallel. Either result fills Global.emptyWeather and
 * triggers WeatherFetcher. Delayed runnables show a failure only while no weather value is
 * present. A network listener and a broadcast receiver keep tags and light mode in sync with
 * outside changes.
 */
package com.oe.platform.android.styles.sim

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Criteria
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.base.ServiceInfoListener
import com.oe.platform.android.w.BooleanCallback
import com.oe.platform.android.common.AppSettings
import com.oe.platform.android.constant.Global
import com.oe.platform.android.constant.IconResIds
import com.oe.platform.android.entity.ServiceInfo
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.ThemeColors
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.widget.replace.TabFragmentPagerAdapter
import com.oe.platform.android.weather.WeatherFetcher
import com.oe.platform.android.white.neutral.R
import app.permission.Permission
import app.permission.PermissionRequester
import com.ws.up.base.comm.BleManager
import com.ws.up.frame.CoreData
import com.ws.up.frame.ErrorCodeNames
import com.ws.up.frame.TransactionQueue
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetTrans
import com.ws.up.frame.network.NetworkConfig
import com.ws.up.frame.network.NetworkEventDispatcher
import com.ws.utils.TaskPool
import com.ws.utils.ValueCallback
import com.ws.utils.logging.Logger
import java.util.Locale
import kotlin.math.floor

/**
 * 精简风格首页。
 */
class SimHomeFragment : BaseFragment(), ServiceInfoListener, ValueCallback<NetworkConfig.NetworkAddressConfig> {

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_home, container, false) as LinearLayout
    }

    override fun isFullScreen(): Boolean {
        return true
    }

    /**
     * Opens whichever fragment class the service entry names.
     */
    override fun onServiceInfo(serviceInfo: ServiceInfo) {
        openFragment(serviceInfo.clazz)
    }

    override fun needsBottomSpace(): Boolean {
        return false
    }

    /**
     * 基类处理后开始定位。
     */
    override fun dispatchToChildren(what: Int) {
        // The base class handles the dispatch first, then location is started again, so each
        // dispatch can refresh the city and weather.
        super.dispatchToChildren(what)
        startLocation()
    }

    /**
     * Runs on a worker thread because Geocoder.getFromLocation blocks. It reverse-geocodes one
     * Android fix into the shared weather record, then starts a weather fetch.
     */
    private class GeocodeTask(private val host: SimHomeFragment, private val location: Location) : Runnable {
        override fun run() {
            // Geocoder needs a context, so nothing happens if the fragment is already detached.
            val activity = host.activity ?: return
            val listener = GeocodeResultCallback(host)
            val geocoder = Geocoder(activity, Locale.getDefault())
            // Coordinates are stored before geocoding, so WeatherFetcher has them even when no
            // locality is found.
            Global.emptyWeather.high = location.latitude
            Global.emptyWeather.low = location.longitude
            try {
                // A null result ends the task without fetching weather. An empty list skips only
                // the city and still fetches.
                val addrList = geocoder.getFromLocation(location.latitude, location.longitude, 1) ?: return
                if (addrList.isNotEmpty()) {
                    val ad = addrList[0]
                    Global.emptyWeather.description = ad.locality
                    Logger.debug(host.logTag, "onLocationChanged, " + Global.emptyWeather.description)
                }
            } catch (e: Exception) {
                WeatherFetcher.fetchWeather(listener)
                return
            }
            WeatherFetcher.fetchWeather(listener)
        }
    }

    /**
     * Moves the weather result back to the UI thread, and only if the fragment is still alive.
     */
    private class GeocodeResultCallback(private val host: SimHomeFragment) : BooleanCallback {
        override fun onChanged(success: Boolean) {
            host.postIfAlive(WeatherRefreshTask(host, success))
        }
    }

    /**
     * Remembers only the two fixed pages. Position 1 is saved as "commonly" and position 0 as
     * "recent". initPager reads the value back into position 1 or 0.
     */
    private class PagePositionSaver : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            if (position <= 1) { // 不保存自定义扩展的页码
                val pageName = if (position == 1) {
                    "commonly"
                } else {
                    "recent"
                }
                UiUtils.putPrefString("config", "lastHomePage", pageName)
            }
        }
    }

    /**
     * Carries the host and the provider-retry runnable, so the listener it creates can cancel that
     * retry once a fix arrives.
     */
    private class LocationRequestTask(val host: SimHomeFragment, private val manager: LocationManager, private val provider: String, val timeoutTask: Runnable) : Runnable {
        @SuppressLint("MissingPermission")
        override fun run() {
            val listener: LocationListener = LocationUpdateListener(this)
            // Asks for updates at most every 600000 ms (10 minutes) with no minimum distance. The
            // permission is checked earlier in startLocation.
            manager.requestLocationUpdates(provider, 600000, 0f, listener)
            host.locationListeners.add(listener)
        }
    }

    private class LocationUpdateListener(private val requestTask: LocationRequestTask) : LocationListener {
        override fun onLocationChanged(location: Location) {
            val home = requestTask.host
            Logger.debug(home.logTag, "onLocationChanged......")
            // The first fix cancels both the per-provider retry and the overall timeout, so no
            // failure text replaces the result.
            home.cancelTask(requestTask.timeoutTask)
            home.cancelTask(home.timeoutRunnable)
            home.removeLocationListeners()
            // Geocoding and the weather fetch run off the UI thread. See GeocodeTask.
            home.runBackgroundTask(GeocodeTask(home, location))
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    /**
     * Runs on the UI thread. true shows the fetched weather, and false shows the failure message.
     * The failure message only appears while no weather value exists.
     */
    private class WeatherRefreshTask(private val host: SimHomeFragment, private val success: Boolean) : Runnable {
        override fun run() {
            if(success){
                host.refreshWeather()
            }else{
                host.showWeatherFailure()
            }
        }
    }

    /**
     * Lazily created map from view id to the view found in the current root. It is cleared in
     * onDestroyView.
     */
    private var viewCache: HashMap<Int, View>? = null
    fun clearViewCache() {
        if (viewCache != null) viewCache!!.clear()
    }

    /**
     * Returns the cached view for an id, or finds it once under getView() and stores it. A missing
     * root or id gives null and is not cached, so a later call tries again.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var view = viewCache!![id]
        if (view == null) {
            view = getView()?.findViewById<View>(id) ?: return null
            viewCache!![id] = view
        }
        return view
    }

    internal val logTag: String = SimHomeFragment::class.java.simpleName
    private var popupWindow: PopupWindow? = null
    /**
     * Current network's tags in pager order. The count, titles and room ids of the pager all index
     * into this list.
     */
    private var tags: MutableList<NetworkConfig.NetworkAddressConfig> = ArrayList()

    /**
     * Shared with the pager adapter. isLight, lightSign, darkFlag and del decide which fixed pages
     * exist and where room pages start.
     */
    val config = ThemeMode(false)
    var pagerAdapter: PagerAdapter? = null
    /**
     * Light mode is on exactly when AppSettings' block list is empty. The adapter is notified so
     * every page is rebuilt for the new mode.
     */
    private val commonChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "com.peldebex.common_change") {
                runOnUiThread {
                    config.isLight = AppSettings.getBlockList().isEmpty()
                    pagerAdapter?.notifyDataSetChanged()
                }
            }
        }
    }
    /**
     * Shared timeout for all location attempts. Location listeners cancel it, and it shows the
     * locate-failure text only if no weather has arrived.
     */
    internal val timeoutRunnable = Runnable {
        showLocateFailure()
    }

    /**
     * Android location listeners registered by LocationRequestTask and not yet removed.
     */
    private val locationListeners = ArrayList<LocationListener>()

    private fun removeLocationListeners() {
        val manager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return
        for (l in locationListeners) manager.removeUpdates(l)
        locationListeners.clear()
    }

    /**
     * While the add-menu popup is showing, it is dismissed and the call reports true. Otherwise
     * the base class decides.
     */
    override fun isNestedActive(): Boolean {
        popupWindow?: return super.isNestedActive()
        if (popupWindow!!.isShowing) {
            popupWindow!!.dismiss()
            return true
        }
        return super.isNestedActive()
    }

    /**
     * Pairs with addListener in onViewCreated, so tag events stop once the view is gone.
     */
    override fun onViewDestroyedHook() {
        super.onViewDestroyedHook()
        CoreData.getInstance().networkListeners.remove(networkListener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and unregistered in onDestroy. The receiver therefore lives for the
        // whole fragment, not just its view.
        context?.registerReceiver(commonChangeReceiver, IntentFilter("com.peldebex.common_change"))
    }

    override fun onDestroy() {
        removeLocationListeners()
        super.onDestroy()
        context?.unregisterReceiver(commonChangeReceiver)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping cached views stops a recreated layout from being served views of the destroyed
        // one.
        clearViewCache()
    }

    /**
     * Reacts to network events from CoreData. Tags are reloaded only when the changed network has
     * the same localId as the current one.
     */
    private val networkListener: NetworkEventDispatcher.NoOpNetworkListener = object : NetworkEventDispatcher.NoOpNetworkListener() {
        override fun onNetworkUpdated(network: GlobalNetwork?) {
            super.onNetworkUpdated(network)
            // The fragment's network is refreshed from its current network before the comparison, and
            // it may be null here.
            this@SimHomeFragment.network = this@SimHomeFragment.currentNetwork
            if (network!=null && network.localId == this@SimHomeFragment.network?.localId) {
                loadTags(this@SimHomeFragment.network!!)
            }
        }

        // b selects the event: 0 adds the tag, 1 removes it, 2 only logs, and any other value does
        // nothing. Each handled case then refreshes the tabs on the UI thread.
        override fun onAddressChanged(network: GlobalNetwork?, c: NetworkConfig.NetworkAddressConfig, b: Int) {
            if (network != null && this@SimHomeFragment.network?.localId == network.localId) {
                postIfAlive(Runnable {
                    when (b) {
                        0 -> {
                            Logger.info(logTag, "Tag " + c.name + " has been created!")
                            // A tag already in the list is ignored, so a repeated create event
                            // cannot add a second page for it.
                            if (tags.indexOf(c) != -1) return@Runnable
                            tags.add(c)
                        }
                        1 -> {
                            Logger.info(logTag, "Tag " + c.name + " has been deleted!")
                            if (!tags.contains(c)) return@Runnable
                            tags.remove(c)
                        }
                        2 -> {
                            Logger.info(logTag, "Tag " + c.name + " has been changed!")
                        }
                        else -> return@Runnable
                    }
                    // Rebuilds every pager page and retunes tab widths after the list changed.
                    refreshTabs()
                })
            }
        }
    }

    // 刷新天气显示
    @SuppressLint("SetTextI18n")
    private fun refreshWeather() {
        // Global.emptyWeather.value equal to Double.MIN_VALUE means no weather has been received
        // yet. In that case the "getting weather" text shows and the weather row is hidden but
        // keeps its space.
        val llv = findCachedView(ViewIds.llWeather) as LinearLayout
        if (Global.emptyWeather.value == Double.MIN_VALUE) {
            (findCachedView(ViewIds.tvMsg) as TextView).setText(R.string.getting_weather)
            (findCachedView(ViewIds.tvMsg) as TextView).visibility = View.VISIBLE
            llv.visibility = View.INVISIBLE
        } else {
            (findCachedView(ViewIds.tvMsg) as TextView).visibility = View.GONE
            llv.visibility = View.VISIBLE
        }
        (findCachedView(ViewIds.tvTemp) as TextView).text = floor(Global.emptyWeather.value).toInt().toString() + ""
        val city = Global.emptyWeather.description
        if (!TextUtils.isEmpty(city)) {
            (findCachedView(ViewIds.tvCity) as TextView).text = city
            (findCachedView(ViewIds.tvCity) as TextView).visibility = View.VISIBLE
            (findCachedView(ViewIds.tvDivider) as TextView).visibility = View.VISIBLE
        } else {
            (findCachedView(ViewIds.tvCity) as TextView).visibility = View.GONE
            (findCachedView(ViewIds.tvDivider) as TextView).visibility = View.GONE
        }
        // The entry for the current language must exist, or this throws. A locale string
        // containing "CN" picks text 0 for the weather level, and any other locale picks text 1.
        val language = Global.languageOptions[Global.getLanguage()]!!
        val china = language.locale.toString().contains("CN", ignoreCase = true)
        (findCachedView(ViewIds.tvWeather) as TextView).text = Global.weatherTexts[Global.emptyWeather.level]?.get(if (china) 0 else 1)
    }

    /**
     * Fetches the network's profiles off the UI thread, then swaps them in on the UI thread. The
     * list is swapped before notify, so getCount and getItem already see the new tags.
     */
    private fun loadTags(network: GlobalNetwork) {
        runBackgroundTask(Runnable {
            val ts = network.allProfiles
            postIfAlive(Runnable {
                (findCachedView(ViewIds.llContent) as LinearLayout).visibility = View.VISIBLE
                tags = ts
                (findCachedView(ViewIds.pager) as ViewPager?)?.adapter?.notifyDataSetChanged()
                (findCachedView(ViewIds.tabLayout) as TabLayout?)?.setupWithViewPager(findCachedView(ViewIds.pager) as ViewPager?)
                UiUtils.adjustTabWidths(findCachedView(ViewIds.tabLayout) as TabLayout?)
            })
        })
    }

    /**
     * Does nothing once weather is present, so a late timeout cannot hide valid weather. Otherwise
     * it shows the locate-failed text.
     */
    internal fun showLocateFailure() {
        if (Global.emptyWeather.value != Double.MIN_VALUE) return
        (findCachedView(ViewIds.tvMsg) as TextView).setText(R.string.locate_failed)
        (findCachedView(ViewIds.tvMsg) as TextView).visibility = View.VISIBLE
        (findCachedView(ViewIds.llWeather) as LinearLayout).visibility = View.INVISIBLE
    }

    /**
     * Same guard as showLocateFailure, but shows the weather-failed text.
     */
    private fun showWeatherFailure() {
        if (Global.emptyWeather.value != Double.MIN_VALUE) return
        (findCachedView(ViewIds.tvMsg) as TextView).setText(R.string.get_weather_failed)
        (findCachedView(ViewIds.tvMsg) as TextView).visibility = View.VISIBLE
        (findCachedView(ViewIds.llWeather) as LinearLayout).visibility = View.INVISIBLE
    }

    /**
     * The adapter is built once and kept in the field, so a recreated view reuses it. In light
     * mode the page listener and the saved-page restore are skipped.
     */
    private fun initPager() {
        if (pagerAdapter == null) {
            // Page layout: the positions config.lightSign and config.darkFlag are the recent and
            // common pages, and the last position creates a room. Every other position p shows the
            // room for tags[p - config.lightCode].
            pagerAdapter = object : TabFragmentPagerAdapter(childFragmentManager) {
                // 数据刷新后仍需重建的页面数
                private var remaining = 0

                // Chooses the page type by position in the order above. The when picks the first
                // matching branch, so a fixed-page position wins over the create page.
                override fun getItem(position: Int): BaseFragment {
                    var fragment: BaseFragment = when (position) {
                        config.lightSign -> { // 最近访问
                            SimRecentFragment()
                        }
                        config.darkFlag -> { // 常用功能
                            SimHomeCommon()
                        }
                        count - 1 -> {
                            CreateRoomFragment()
                        }
                        else -> {
                            SingleRoomFragment()
                        }
                    }

                    // Every page is told to hide its title, use rounded corners and run in home
                    // mode.
                    val argu = Bundle()
                    argu.putBoolean("showTitle", false)
                    argu.putBoolean("corner", true)
                    argu.putBoolean("home", true)
                    when (fragment) {
                        is SingleRoomFragment -> {
                            // Room pages get the tag id as uniId. If del is 2, position 2 maps to
                            // tags[0].
                            argu.putString("uniId", tags[position - config.lightCode].tagID.toString())
                            Logger.info(logTag, "Init page item[$position] for tag: ${tags[position - config.lightCode].name}")
                            Logger.info(logTag, "Tag list: ${tags.map { it.name }}")
                        }
                    }
                    fragment.arguments = argu
                    return fragment
                }

                // Tags plus the create page plus the del fixed pages. If del is 2 and there are
                // three tags, the count is 6 and position 5 is the create page.
                override fun getCount(): Int {
                    return tags.size + 1 + config.lightCode
                }

                // After a notify, the next `count` calls report POSITION_NONE, which makes
                // ViewPager drop and rebuild every page. Later calls defer to the base class.
                override fun getItemPosition(obj: Any): Int {
                    return if (remaining > 0) {
                        --remaining
                        POSITION_NONE
                    } else super.getItemPosition(obj)
                }

                // Fixed pages take ids from the hash of a constant key. Room pages use the tag's
                // hashKey, so a room keeps its id when its position shifts.
                override fun getItemId(position: Int): Long {
                    var key: String
                    when {
                        position == config.lightSign -> {
                            key = "recent"
                        }
                        position == config.darkFlag -> {
                            key = "common"
                        }
                        position == count - 1 -> {
                            key = "create"
                        }
                        else -> return tags[position - config.lightCode].hashKey()
                    }
                    return key.hashCode().toLong()
                }

                // The fixed pages use string resources. Room pages show the tag's name.
                override fun getPageTitle(position: Int): CharSequence {
                    return when (position) {
                        config.lightSign -> {
                            UiUtils.getStringRes(R.string.recent)
                        }
                        config.darkFlag -> {
                            UiUtils.getStringRes(R.string.common_function)
                        }
                        count - 1 -> {
                            UiUtils.getStringRes(R.string.create_a_room)
                        }
                        else -> {
                            tags[position - config.lightCode].name

                        }
                    }
                }

                // Arms the rebuild counter before the base notify, which queries getItemPosition
                // for each page.
                override fun notifyDataSetChanged() {
                    remaining = count
                    super.notifyDataSetChanged()
                }
            }
        }
        (findCachedView(ViewIds.pager) as ViewPager?)?.adapter = pagerAdapter
        // Light mode leaves the pager on its default page and does not remember page changes.
        if (config.isLight) return
        (findCachedView(ViewIds.pager) as ViewPager?)?.addOnPageChangeListener(PagePositionSaver())
        // With no saved value it opens on the "commonly" page (position 1). Any other saved name
        // opens position 0.
        val pageName: String? = UiUtils.getPrefString("config", "lastHomePage", "commonly")
        (findCachedView(ViewIds.pager) as ViewPager?)?.currentItem = if ("commonly".equals(pageName, ignoreCase = true)) 1 else 0
    }

    /**
     * Builds the screen's listeners, starts tag loading and permission requests, and then draws
     * the current weather.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (findCachedView(ViewIds.llNet) as LinearLayout?)?.setOnClickListener { v: View ->
            UiUtils.zoomView(v)
            navigateToWithIds(SimNetlistFragment::class.java, null,
                intArrayOf(R.anim.slide_in_bottom, R.anim.stay, R.anim.stay, R.anim.slide_out_bottom))
        }
        // A transparent spacer as tall as the status bar is inserted first in llMain. It pushes
        // content below the bar, since the fragment is full screen.
        val statusBarHeight: Int = AppSettings.getDimen("status_bar_height", 25)
        val statusBarView = View(requireContext())
        statusBarView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight)
        statusBarView.setBackgroundColor(Color.TRANSPARENT)
        (findCachedView(ViewIds.llMain) as LinearLayout).addView(statusBarView, 0)
        // A stored background index outside lightIcons falls back to 0.
        val index: Int = UiUtils.getPrefInt("acc", "homePageBackground", 0)
        Glide.with(requireContext()).load(IconResIds.lightIcons[if (index < 0 || index >= IconResIds.lightIcons.size) 0 else index]).into(findCachedView(ViewIds.ivBackground) as ImageView)
        val tvTitle: TextView? = findCachedView(ViewIds.tvTitle) as TextView?
        tvTitle?.text = network?.networkName ?: UiUtils.getStringRes(R.string.not_select_network)

        initPager()

        (findCachedView(ViewIds.tabLayout) as TabLayout?)?.setTabTextColors(UiUtils.getColor(R.color.black), ThemeColors.getThemeMode())
        (findCachedView(ViewIds.tabLayout) as TabLayout?)?.setSelectedTabIndicatorHeight(0)
        (findCachedView(ViewIds.tabLayout) as TabLayout?)?.tabMode = TabLayout.MODE_SCROLLABLE
        (findCachedView(ViewIds.ivAdd) as ImageView).setOnClickListener { v ->
            network = network?:CoreData.getInstance().currentNetwork
            // With no network selected, a tip dialog is shown. Dismissing it by any means opens
            // the network list.
            if (network==null) {
                val clickListener = DialogDismissClick
                val dismissListener = DialogInterface.OnDismissListener { openFragment(SimNetlistFragment::class.java) }
                val dialog = AlertDialog.Builder(v.context)
                dialog.setTitle(R.string.cozy_tips)
                dialog.setMessage(R.string.not_select_network)
                dialog.setOnDismissListener(dismissListener)
                dialog.setPositiveButton(android.R.string.ok, clickListener)
                dialog.show()
                return@setOnClickListener
            }
            // The menu popup is built on the first tap and reused. Its handlers read network when
            // clicked, not when built.
            if (popupWindow == null) {
                val syncResult = SyncResultCallback
                popupWindow = PopupWindow(context)
                val contentView: View = layoutInflater.inflate(R.layout.menu_sim_add, null, false)
                val llAddDevice = contentView.findViewById<LinearLayout>(R.id.ll_add_device)!!
                val llAddGroup = contentView.findViewById<LinearLayout>(R.id.ll_add_group)!!
                val llScan = contentView.findViewById<LinearLayout>(R.id.ll_scan)!!
                val llSync = contentView.findViewById<LinearLayout>(R.id.ll_sync)!!
                val llShare = contentView.findViewById<LinearLayout>(R.id.ll_share)!!
                val llAddRoom = contentView.findViewById<LinearLayout>(R.id.ll_add_room)!!
                val llAddScene = contentView.findViewById<LinearLayout>(R.id.ll_add_scene)!!
                val llHelp = contentView.findViewById<LinearLayout>(R.id.ll_help)!!
                // Each item dismisses the popup first, so the menu is closed whatever the action
                // does.
                llSync.setOnClickListener {
                    popupWindow?.dismiss()
                    UiUtils.showShortToastRes(R.string.synchronizing_network)
                    SdkUtil.syncNetwork(network, syncResult)
                }
                llShare.setOnClickListener {
                    popupWindow?.dismiss()
                    // Sharing and adding devices stop here unless checkAdminPermission(true)
                    // passes.
                    if (!SdkUtil.checkAdminPermission(true)) return@setOnClickListener
                    SdkUtil.shareNetwork()
                }
                llAddDevice.setOnClickListener {
                    popupWindow?.dismiss()
                    if (!SdkUtil.checkAdminPermission(true)) return@setOnClickListener
                    UiUtils.showAddGuideDialog(this@SimHomeFragment)
                }
                llAddGroup.setOnClickListener {  // 创建分组
                    popupWindow?.dismiss()
                    // Only an id equal to ERROR_NONE shows the success text and opens
                    // SimEditGroup with the new group's id and name. Any other id shows its
                    // message followed by the code.
                    val listener = TransactionQueue.ErrorListener<NetTrans> { t: NetTrans?, id: Int, log: String? ->
                        var message = if (id == TransactionQueue.ERROR_NONE) getString(R.string.operate_success) else ErrorCodeNames.getMessage(id) + ": " + id
                        UiUtils.showToastText(message, false)
                        if (id == TransactionQueue.ERROR_NONE) {
                            val argu = Bundle()
                            val group = (t as NetTrans.TransGroupAdd).group
                            argu.putString("uniId", group.groupId.toString())
                            argu.putString("name", group.name)
                            openFragmentWith(SimEditGroup::class.java, argu)
                        }
                    }
                    SdkUtil.showCreateGroupDialog(activity, listener)
                }
                llScan.setOnClickListener { v1: View ->
                    popupWindow?.dismiss()
                    SdkUtil.openCameraScanner(this@SimHomeFragment, SimLoginFragment::class.java)
                }
                llAddRoom.setOnClickListener { v1: View ->
                    popupWindow?.dismiss()
                    SdkUtil.showCreateRoomDialog(network, null)
                }
                llAddScene.setOnClickListener {
                    popupWindow?.dismiss()
                    // 创建场景
                    val listener: SdkUtil.SceneResultCallback = object : SdkUtil.SceneResultCallback {
                        override fun onResult(scene: NetworkConfig.NetworkStatusConfig?) {
                            scene?.let {
                                val argu = Bundle()
                                argu.putString("uniId", scene.sceneID.toString())
                                Global.setPendingValue(scene)
                                openFragmentWith(SceneEditFragment::class.java, argu)
                            }
                        }
                    }
                    SdkUtil.showCreateSceneDialog(network, listener)
                }

                // The help entry is hidden, so its handler cannot be reached from the menu.
                llHelp.visibility = View.GONE
                llHelp.setOnClickListener {
                    popupWindow?.dismiss()
                    val argu = Bundle()
                    argu.putString("url", "https://mp.weixin.qq.com/s/BWUOOElbaYNVhvqqyvQcIQ")
                    openFragmentWith(SimBrowserFragment::class.java, argu)
                }

                popupWindow?.contentView = contentView
                popupWindow?.height = WindowManager.LayoutParams.WRAP_CONTENT
                popupWindow?.width = WindowManager.LayoutParams.WRAP_CONTENT
                // A focusable popup with a background lets outside taps and back dismiss it. The
                // transparent drawable leaves the layout's own look unchanged.
                popupWindow?.isFocusable = true
                popupWindow?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                popupWindow?.animationStyle = R.style.SimplePop
            }
            // The menu drops down under the tapped add icon.
            popupWindow?.showAsDropDown(v)
        }
        // Tags load only when a network is already known. Otherwise networkListener loads them
        // later.
        network?.let {
            loadTags(it)
        }
        CoreData.getInstance().networkListeners.add(networkListener)
        // Several permissions can be denied in one request. This flag limits the explanation
        // dialog to one per view creation.
        var showDialog = true
        // requestEach reports each permission separately, in the listed order.
        PermissionRequester(this)
                .requestEach(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe { permission: Permission ->
                    if (permission.granted) {
                        if (permission.name == Manifest.permission.ACCESS_FINE_LOCATION) {
                            // Location starts here only when Global.startTime has expired.
                            // Otherwise the earlier result is kept.
                            if (Global.startTime.isExpired)
                                startLocation()
                            BleManager.getInstance().cancelTimer()
                            // The BLE timer is cancelled first. A 15000 scan is then queued 2 s
                            // later on the serial pool.
                            TaskPool.getSerialPool().postDelayed(NetworkScanTask, 2000)
                        } else if (permission.name == Manifest.permission.READ_EXTERNAL_STORAGE) {
                            // Lets other components react once storage access is granted.
                            context?.sendBroadcast(Intent("READ_STORAGE_PERMISSION"))
                        }
                    } else {
                        // Without location permission no fix can come, so the failure text is
                        // shown right away instead of after a timeout.
                        if (permission.name == Manifest.permission.ACCESS_FINE_LOCATION) postIfAlive(Runnable { showLocateFailure() })
                        if (showDialog) {
                            showDialog = false
                            showConfirmDialog(UiUtils.getStringRes(R.string.pad_home_permission_req))
                        }
                    }
                }
        // Shows the cached weather, or the "getting weather" text while none exists.
        refreshWeather()
        val tint = UiUtils.getTintedDrawable(R.drawable.round_rect_red, ThemeColors.getThemeMode()).mutate()
        (findCachedView(ViewIds.tvAdd) as TextView).background = tint
        (findCachedView(ViewIds.tvAdd) as TextView).setOnClickListener { UiUtils.showAddGuideDialog(this) }
        (findCachedView(ViewIds.ivBleState) as ImageView).setOnClickListener { v: View ->
            UiUtils.zoomView(v)
            // Lowers the connection manager timeout to 3000 ms before checking the state, on both
            // the BLE and Wi-Fi icons.
            CoreData.getInstance().comms.getCommConfig().startDetect()
            if (isConnected()) {
                showToastRes(R.string.bluetooth_already_connected)
                UiUtils.showBluetoothInfo(this)
            } else {
                showBluetoothDisconnectedDialog()
            }
        }
        (findCachedView(ViewIds.ivWifiState) as ImageView).setOnClickListener { v: View ->
            UiUtils.zoomView(v)
            CoreData.getInstance().comms.getCommConfig().startDetect()
            if (isReachable()) {
                showToastRes(R.string.gateway_already_connected)
                UiUtils.showNetworkInfo(this)
            } else {
                showNetworkDisconnectedDialog()
            }
        }
    }

    /**
     * Updates both connection icons from the status flags.
     */
    override fun onNetworkStatus(network: GlobalNetwork?, bleConnected: Boolean, wifiConnected: Boolean, cloudConnected: Boolean) {
        super.onNetworkStatus(network, bleConnected, wifiConnected, cloudConnected)
        // Status can arrive before the view exists. In that case the icons are left alone.
        if (findCachedView(ViewIds.ivBleState) != null) {
            (findCachedView(ViewIds.ivBleState) as ImageView).setImageResource(
                if (bleConnected) R.drawable.ble_connected_white else R.drawable.ble_disconnected_white
            )
            (findCachedView(ViewIds.ivWifiState) as ImageView).setImageResource(
                if (wifiConnected) R.drawable.wifi_connected_white else R.drawable.wifi_disconnected_white
            )
        }
    }

    /**
     * Starts two location sources in parallel: an Android LocationManager provider and a
     * LocationClient. Whichever answers first cancels the pending retry and timeout tasks.
     */
    private fun startLocation() {
        Logger.debug(logTag, "Try to execute location")
        val activity = activity ?: run { Logger.debug(logTag, "activity == null"); return }
        // Either fine or coarse permission is enough. Without both, only fine permission is
        // requested, with request code 1000.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1000)
            Logger.debug(logTag, "No permission for locating")
            return
        }
        // No manager, no providers, or no usable provider each lead straight to the failure text.
        val manager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        if (manager == null) {
            Logger.error(logTag, "Location manager is null")
            showLocateFailure()
            return
        }
        val criteria = Criteria()
        criteria.accuracy = Criteria.ACCURACY_COARSE //低精度
        // allProviders lists providers whether or not they are enabled, and the retry loop below
        // walks that list in order.
        val ps = manager.allProviders
        if (ps == null || ps.isEmpty()) {
            showLocateFailure()
            return
        }
        // The network provider is preferred, then GPS. The best enabled provider for coarse
        // accuracy is used only when neither is listed.
        var provider: String? = LocationManager.NETWORK_PROVIDER
        if (!ps.contains(LocationManager.NETWORK_PROVIDER)) {
            provider = if (ps.contains(LocationManager.GPS_PROVIDER)) LocationManager.GPS_PROVIDER else manager.getBestProvider(criteria, true)
        }
        provider?:let {
            Logger.debug(logTag, "No usable provider")
            showLocateFailure()
            return
        }
        // i counts how many providers the retry runnable has tried. Both are captured by the
        // runnable, so each call of startLocation keeps its own count.
        var async: Runnable? = null
        var i = 0
        // 每60秒依次尝试下一个定位源，全部尝试后按超时处理
        async = object : Runnable {
            // With three providers, ps[0], ps[1] and ps[2] are requested at 60, 120 and 180 s. At
            // 240 s i reaches the list size, and timeoutRunnable is scheduled 60 s later.
            override fun run() {
                if (i >= ps.size) {
                    cancelTask(this)
                    postDelayedTask(timeoutRunnable, 60_000)
                    return
                }
                // Removing any pending copy before reposting keeps at most one retry queued.
                cancelTask(this)
                postDelayedTask(this, 60_000)
                requestLocationByProvider(manager, ps[i++], this)
            }
        }
        // The first retry is armed before the first request, so a silent provider is followed up
        // after 60 s.
        postDelayedTask(async, 60_000)
        requestLocationByProvider(manager, provider, async)
        // The LocationClient runs alongside the Android providers, with address lookup on so the
        // result carries a city.
        val locationClient = LocationClient(context)
        locationClient.registerLocationListener(object : BDAbstractLocationListener() {
            override fun onReceiveLocation(location: BDLocation?) {
                location?:return
                Logger.debug(logTag, "Located! " + location.city)
                // The client is used for one fix and then stopped.
                locationClient.unRegisterLocationListener(this)
                locationClient.stop()
                // Both the provider retry and the timeout are cancelled, so neither can overwrite
                // this result with a failure.
                cancelTask(async)
                cancelTask(timeoutRunnable)
                // The city comes straight from the client, so no Geocoder step is needed here.
                Global.emptyWeather.description = location.city
                Global.emptyWeather.high = location.latitude
                Global.emptyWeather.low = location.longitude
                val listener = object : BooleanCallback {
                    override fun onChanged(b: Boolean) {
                        postIfAlive(Runnable {
                            if (b) {
                                refreshWeather()
                            } else {
                                showWeatherFailure()
                            }
                        })
                    }
                }
                // The result is handled on the UI thread while the fragment is alive, in the same
                // way as WeatherRefreshTask.
                WeatherFetcher.fetchWeather(listener)
            }
        })
        val option = LocationClientOption()
        option.setIsNeedAddress(true)
        locationClient.locOption = option
        locationClient.start()
        // The overall timeout fires 120 s after start, whichever source is still pending.
        postDelayedTask(timeoutRunnable, 120_000)
    }

    @SuppressLint("MissingPermission")
    private fun requestLocationByProvider(manager: LocationManager, provider: String?, runnable: Runnable) {
        Logger.debug(logTag, "Try to execute location by provider: $provider")
        // provider must be non-null. The request is posted through postIfAlive, so it runs only
        // while the fragment is alive, and requestLocationUpdates without a looper needs a looper
        // thread.
        postIfAlive(LocationRequestTask(this, manager, provider!!, runnable))
    }

    /**
     * Rebuilds all pages through the adapter's notify override and then recomputes tab widths.
     */
    fun refreshTabs() {
        (findCachedView(ViewIds.pager) as ViewPager?)?.adapter?.notifyDataSetChanged()
        UiUtils.adjustTabWidths(findCachedView(ViewIds.tabLayout) as TabLayout?)
    }

    /**
     * Outside light mode this returns to the common page. Light mode leaves the page unchanged.
     */
    fun restoreCurrentPage() {
        if (config.isLight) return
        (findCachedView(ViewIds.pager) as ViewPager?)?.currentItem = config.darkFlag
    }

    /**
     * 切换到最近访问页。
     */
    fun selectFirstPage() {
        (findCachedView(ViewIds.pager) as ViewPager?)?.currentItem = config.lightSign
    }

    /**
     * Opens the room page for the tag passed in, using its tag id as uniId.
     */
    override fun onValue(data: NetworkConfig.NetworkAddressConfig) {
        val argu = Bundle()
        argu.putString("uniId", data.tagID.toString())
        openFragmentWith(SingleRoomFragment::class.java, argu)
    }
}

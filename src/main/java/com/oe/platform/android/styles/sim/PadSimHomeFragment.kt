/*
 * Runs the full-screen pad home page. It shows a clock that ticks every second, the selected
 * network's name, an account header, a weather panel fed by the device location, Bluetooth and
 * gateway status icons, a popup menu for adding things, and a ViewPager of room tabs. Tags of the
 * current network are read on a worker thread into the shared `tags` list, which the pager adapter
 * reads for its count, titles and pages. Network events later add or remove tags and call
 * refreshTabs. Location comes from two sources at once: the platform LocationManager, which walks
 * through its providers, and the Baidu LocationClient. Whichever reports first cancels the pending
 * timers, fills Global.emptyWeather and starts a weather fetch. Listeners and handler callbacks
 * set up in onViewCreated and initAccountView are torn down in onViewDestroyedHook, so the two
 * must stay paired.
 */
package com.oe.platform.android.styles.sim

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Criteria
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import app.account.AccountManager
import app.account.listener.SessionEvent
import com.bumptech.glide.Glide
import app.permission.Permission
import app.permission.PermissionRequester
import androidx.core.content.PermissionChecker
import io.reactivex.functions.Consumer
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.google.android.material.tabs.TabLayout
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.base.ServiceInfoListener
import com.oe.platform.android.w.BooleanCallback
import com.oe.platform.android.common.AppSettings
import com.oe.platform.android.common.MusicController
import com.oe.platform.android.constant.Global
import com.oe.platform.android.constant.IconResIds
import com.oe.platform.android.entity.ServiceInfo
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.ThemeColors
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.weather.WeatherFetcher
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.replace.TabFragmentPagerAdapter
import com.ws.up.frame.CoreData
import com.ws.up.frame.ErrorCodeNames
import com.ws.up.frame.TransactionQueue
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetTrans
import com.ws.up.frame.network.NetworkConfig
import com.ws.up.frame.network.NetworkEventDispatcher
import com.ws.utils.ErrorCodes
import com.ws.utils.ValueCallback
import com.ws.utils.logging.Logger
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Locale
import kotlin.math.floor

/**
 * As a ServiceInfoListener and ValueCallback of tags, this page can be asked to open a service's
 * fragment or a single room page by other components.
 */
class PadSimHomeFragment : BaseFragment(), ServiceInfoListener, ValueCallback<NetworkConfig.NetworkAddressConfig> {
    /**
     * Reports false to the base class, so no bottom space is reserved under this full-screen page.
     */
    override fun needsBottomSpace(): Boolean {
        return false
    }

    private val tag = PadSimHomeFragment::class.java.simpleName
    /**
     * Built lazily on the first tap of ivAdd and reused on every later tap. isNestedActive
     * dismisses it when it is showing.
     */
    private var popupWindow: PopupWindow? = null
    /**
     * Replaced as a whole by loadTags and edited in place by networkListener. Pager positions 1
     * to size map to indices 0 to size-1 of this list.
     */
    private var tags: MutableList<NetworkConfig.NetworkAddressConfig> = mutableListOf()
    /**
     * Bound to the main looper so the clock runnable may touch views. All of its callbacks are
     * removed in onViewDestroyedHook.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Formats as a 24-hour hour and minute in the default locale, for example 14:05.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private var baiduClient: LocationClient? = null
    private val locationListeners: MutableList<LocationListener> = mutableListOf()

    private fun removeLocationListeners(locationManager: LocationManager?) {
        for (l in locationListeners) {
            locationManager?.removeUpdates(l)
        }
        locationListeners.clear()
    }

    override fun dispatchToChildren(index: Int) {
        super.dispatchToChildren(index)
        // Every dispatch retries locating with needToast false.
        startLocating(false)
    }
    override fun isFullScreen(): Boolean = true

    /**
     * When the add popup is showing, the event is consumed by dismissing it and returning true.
     * Otherwise the base class decides.
     */
    override fun isNestedActive(): Boolean {
        val popup = popupWindow
        if (popup != null) {
            if (popup.isShowing()) {
                popup.dismiss()
                return true
            }
        }
        return super.isNestedActive()
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        val layout = inflater.inflate(R.layout.frag_sim_home_for_pad, container, false) as LinearLayout
        // 添加状态栏占位 View
        val statusBarHeight = AppSettings.getDimen("status_bar_height", 25)
        val statusBar = View(context)
        statusBar.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight))
        statusBar.setBackgroundColor(Color.TRANSPARENT)
        // Inserted at index 0 so the transparent spacer sits above the inflated content. This
        // keeps the content clear of the status bar on this full-screen page.
        layout.addView(statusBar, 0)
        return layout
    }
    override fun onValue(data: NetworkConfig.NetworkAddressConfig) {
        val bundle = Bundle().apply {
            // Uses the same "uniId" key that the pager puts in SingleRoomFragment arguments, so
            // both paths open a room the same way.
            putString("uniId", data.tagID.toString())
        }
        openFragmentWith(SingleRoomFragment::class.java, bundle)
    }

    override fun onServiceInfo(service: ServiceInfo) {
        openFragment(service.clazz)
    }

    /**
     * Only delegates. The listener and handler cleanup lives in onViewDestroyedHook.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
    /**
     * Undoes the clock runnable, networkListener and accountListener registrations made in
     * onViewCreated and initAccountView. Without this, those callbacks would keep reaching a
     * fragment whose view is gone.
     */
    override fun onViewDestroyedHook() {
        super.onViewDestroyedHook()
        handler.removeCallbacksAndMessages(null)
        CoreData.getInstance().networkListeners.remove(networkListener)
        val accountManager = AccountManager.getInstance()
        accountManager.refresher.sessionEvents.remove(accountListener)
        baiduClient?.stop()
        baiduClient = null
        removeLocationListeners(context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Sets the time at once, so the label is not blank during the first second before the
        // repeating runnable fires.
        requireView().findViewById<TextView>(ViewIds.tvTime)?.text = timeFormat.format(System.currentTimeMillis())
        // 每秒刷新时间（简单 Handler）
        handler.postDelayed(object : Runnable {
            override fun run() {
                this@PadSimHomeFragment.view?.findViewById<TextView>(ViewIds.tvTime)?.text = timeFormat.format(System.currentTimeMillis())
                handler.postDelayed(this, 1000)
            }
        }, 1000)
        setBackground(view)
        initAccountView()

        // When no network is selected, the title shows the not_select_network string instead of a
        // name.
        requireView().findViewById<TextView>(ViewIds.tvTitle)?.text = network?.getNetworkName() ?: UiUtils.getStringRes(R.string.not_select_network)

        // The adapter is installed first. The TabLayout is linked to the pager later, in loadTags,
        // once tags have arrived.
        setupPager()
        // Unselected tabs use black text and the selected tab uses the theme mode color. A zero
        // indicator height hides the underline. Scrollable mode fits a tag count that is not
        // fixed.
        requireView().findViewById<TabLayout>(ViewIds.tabLayout)?.setTabTextColors(UiUtils.getColor(R.color.black), ThemeColors.getThemeMode())
        requireView().findViewById<TabLayout>(ViewIds.tabLayout)?.setSelectedTabIndicatorHeight(0)
        requireView().findViewById<TabLayout>(ViewIds.tabLayout)?.setTabMode(TabLayout.MODE_SCROLLABLE)
        requireView().findViewById<ImageView>(ViewIds.ivAdd)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Tries to take the network from CoreData before deciding that none is selected.
                if (network == null) {
                    network = CoreData.getInstance().currentNetwork
                }
                if (network == null) {

                    val context = v.context
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle(R.string.cozy_tips)
                    builder.setMessage(R.string.not_select_network)
                    // Any dismissal, including the OK button's, sends the user to the network list
                    // to pick one.
                    builder.setOnDismissListener(object : DialogInterface.OnDismissListener {
                        override fun onDismiss(dialog: DialogInterface?) {
                            openFragment(SimNetlistFragment::class.java)
                        }
                    })
                    builder.setPositiveButton(android.R.string.ok, DismissDialogListener)
                    builder.show()
                    return
                }

                // Built once. Every later tap only shows the cached popup again.
                if (popupWindow == null) {
                    popupWindow = PopupWindow(context)
                    val layout = layoutInflater.inflate(R.layout.menu_sim_add, null, false)
                    val addDevice = layout.findViewById<LinearLayout>(R.id.ll_add_device)!!
                    val addGroup: LinearLayout = layout.findViewById<LinearLayout>(R.id.ll_add_group)!!
                    val scan: LinearLayout = layout.findViewById<LinearLayout>(R.id.ll_scan)!!
                    val share: LinearLayout = layout.findViewById<LinearLayout>(R.id.ll_share)!!
                    val addRoom: LinearLayout = layout.findViewById<LinearLayout>(R.id.ll_add_room)!!
                    val addScene: LinearLayout = layout.findViewById<LinearLayout>(R.id.ll_add_scene)!!
                    val help: LinearLayout = layout.findViewById<LinearLayout>(R.id.ll_help)!!

                    share.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            popupWindow?.dismiss()
                            SdkUtil.shareNetwork()
                        }
                    })

                    addDevice.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            popupWindow?.dismiss()
                            UiUtils.showAddGuideDialog(this@PadSimHomeFragment)
                        }
                    })

                    addGroup.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            popupWindow?.dismiss()
                            // onError is called for success too, so the toast checks rspCode. It
                            // shows operate_success on ok, and otherwise the error message
                            // followed by ": " and the numeric code.
                            SdkUtil.showCreateGroupDialog(activity, object : TransactionQueue.ErrorListener<NetTrans> {
                                override fun onError(t: NetTrans?, rspCode: Int, attachment: String?) {
                                    UiUtils.showToastText(
                                        if (rspCode == ErrorCodes.CommonCodes.ok) getString(R.string.operate_success) else ErrorCodeNames.getMessage(
                                            rspCode
                                        ) + ": " + rspCode, false
                                    )
                                    if (rspCode == ErrorCodes.CommonCodes.ok) {
                                        val bundle = Bundle().apply {
                                            // On an ok code the transaction is cast to
                                            // TransGroupAdd, so its content supplies the new
                                            // group's id and name for the edit page.
                                            val trans = t as NetTrans.TransGroupAdd
                                            val group = trans.group
                                            putString("uniId", group.groupId.toString())
                                            putString("name", group.name)
                                        }
                                        openFragmentWith(SimEditGroup::class.java, bundle)
                                    }
                                }

                            })
                        }
                    })

                    scan.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            popupWindow?.dismiss()
                            SdkUtil.openCameraScanner(this@PadSimHomeFragment, SimLoginFragment::class.java)
                        }
                    })
                    addRoom.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            popupWindow?.dismiss()
                            SdkUtil.showCreateRoomDialog(network, null)
                        }
                    })
                    addScene.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            popupWindow?.dismiss()
                            SdkUtil.showCreateSceneDialog(network, object : SdkUtil.SceneResultCallback {
                                override fun onResult(status: NetworkConfig.NetworkStatusConfig?) {
                                    // A null scene means nothing was created, so no page opens.
                                    if (status == null) {
                                        return
                                    }
                                    val bundle = Bundle().apply {
                                        putString("uniId", status.sceneID.toString())
                                    }
                                    // The scene object is parked in Global in addition to its id
                                    // in the bundle, so SceneEditFragment can read both.
                                    Global.setPendingValue(status)
                                    openFragmentWith(SceneEditFragment::class.java, bundle)
                                }
                            })
                        }
                    })

                    help.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            popupWindow?.dismiss()
                            val bundle = Bundle().apply {
                                // The help page is shown inside SimBrowserFragment from a fixed
                                // address passed under "url".
                                putString("url", "https://docs.example/help")
                            }
                            openFragmentWith(SimBrowserFragment::class.java, bundle)
                        }
                    })
                    popupWindow?.setContentView(layout)
                    popupWindow?.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                    popupWindow?.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                    // A focusable popup takes key and touch focus, and the transparent background
                    // drawable lets it draw without a visible frame.
                    popupWindow?.setFocusable(true)
                    popupWindow?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    popupWindow?.setAnimationStyle(R.style.SimplePop)
                }

                // Anchored below the tapped add icon.
                popupWindow?.showAsDropDown(v)
            }

        })

        // Falls back to getCurrentNetwork. When both are null no tags are loaded, and the pager
        // keeps only the Recent and Create-room pages.
        var net = network
        if (null == net) {
            net = getCurrentNetwork()
        }
        if (null != net) {
            loadTags(net)
        }
        // Paired with removeListener in onViewDestroyedHook.
        CoreData.getInstance().networkListeners.add(networkListener)
        updateWeatherView()
        requireView().findViewById<LinearLayout>(ViewIds.llNet)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val enterAnim = R.anim.slide_in_bottom
                val popEnterAnim = 0
                val popExitAnim = 0
                val exitAnim = R.anim.slide_out_bottom
                // The animation array is ordered enter, popEnter, popExit, exit. The zeros mean no
                // animation on pop.
                navigateToWithIds(SimNetlistFragment::class.java, null, intArrayOf(enterAnim, popEnterAnim, popExitAnim, exitAnim))
            }
        })

        requireView().findViewById<ImageView>(ViewIds.ivBleState)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                UiUtils.zoomView(v)
                // Both status icons call the link throttle's suppress with 3000 before reading the
                // connection state.
                CoreData.getInstance().comms.getCommConfig().startDetect()
                // Connected shows a toast plus Bluetooth details; disconnected opens the
                // disconnected dialog instead.
                if (isConnected()) {
                    showToastRes(R.string.bluetooth_already_connected)
                    UiUtils.showBluetoothInfo(this@PadSimHomeFragment)
                } else {
                    showBluetoothDisconnectedDialog()
                }
            }

        })

        requireView().findViewById<ImageView>(ViewIds.ivWifiState)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                UiUtils.zoomView(v)
                CoreData.getInstance().comms.getCommConfig().startDetect()
                if (isReachable()) {
                    showToastRes(R.string.gateway_already_connected)
                    UiUtils.showNetworkInfo(this@PadSimHomeFragment)
                } else {
                    showNetworkDisconnectedDialog()
                }
            }

        })

        // Three permission names are passed, and the callback's argument carries a name in `name` and
        // a flag in `granted`. Only when `granted` is true are the storage and location branches taken;
        // otherwise a confirm dialog with pad_home_permission_req is shown.
        PermissionRequester(this).requestEach(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION
        ).subscribe(object : Consumer<Permission> {
            override fun accept(permission: Permission) {
                if (permission.granted) {
                    when (permission.name) {
                        Manifest.permission.READ_EXTERNAL_STORAGE -> MusicController.loadTracks(object : MusicController.TrackListCallback {
                            override fun onTracksLoaded(tracks: List<MusicController.Track?>?) {
                                // The loaded tracks are not used here. Only NoOpRunnable is
                                // posted, and only while the fragment is alive.
                                postIfAlive(NoOpRunnable)
                            }
                        })

                        Manifest.permission.ACCESS_FINE_LOCATION -> {
                            // 已获取定位权限

                            if (Global.startTime.isExpired()) {
                                // Locating with a toast starts only when Global.startTime reports
                                // expired. Otherwise no location request is made here.
                                startLocating(true)
                            }
                        }
                    }
                } else {
                    showConfirmDialog(UiUtils.getStringRes(R.string.pad_home_permission_req))
                }
            }
        })
    }

    /**
     * Page layout is: position 0 is Recent, the last position is Create room, and each tag gets
     * one SingleRoomFragment in between. With 3 tags the count is 5, positions 1 to 3 read tags[0]
     * to tags[2], and position 4 is Create room.
     */
    private fun setupPager() {
        val pager = requireView().findViewById<ViewPager>(ViewIds.pager)
        if (pager != null) {
            pager.setAdapter(object : TabFragmentPagerAdapter(childFragmentManager) {
                // Counts how many upcoming getItemPosition calls must still answer POSITION_NONE
                // after a data change.
                private var pendingRefreshCount = 0
                override fun getCount(): Int {
                    return 2 + tags.size
                }

                override fun getPageTitle(position: Int): CharSequence? {
                    if (position == 0) {
                        return UiUtils.getStringRes(R.string.recent)
                    }
                    if (position == getCount() - 1) {
                        return UiUtils.getStringRes(R.string.create_a_room)
                    }
                    return tags.get(position - 1).name
                }

                override fun getItemPosition(`object`: Any): Int {
                    // After notifyDataSetChanged sets the counter to getCount(), the next that
                    // many queries return POSITION_NONE. With 5 pages, 5 queries drop 5 pages, so
                    // every existing page is destroyed and rebuilt from the new tags. Without
                    // this, pages kept at their old positions could show the wrong room after a
                    // tag is added or removed.
                    if (pendingRefreshCount > 0) {
                        --pendingRefreshCount
                        return POSITION_NONE
                    }
                    return super.getItemPosition(`object`)
                }

                override fun notifyDataSetChanged() {
                    pendingRefreshCount = getCount()
                    super.notifyDataSetChanged()
                }

                override fun getItem(position: Int): BaseFragment {
                    var fragment: BaseFragment
                    if (position == 0) {
                        fragment = SimRecentFragment()
                    } else if (position == getCount() - 1) {
                        fragment = CreateRoomFragment()
                    } else {
                        fragment = SingleRoomFragment()
                    }
                    val bundle = Bundle()
                    // Every page is told to hide its title, use corners and run in home mode. Only
                    // room pages also get a "uniId".
                    bundle.putBoolean("showTitle", false)
                    bundle.putBoolean("corner", true)
                    bundle.putBoolean("home", true)
                    if (fragment is SingleRoomFragment) {
                        bundle.putString("uniId", tags[position - 1].tagID.toString())
                        Logger.info(tag, "Init page item[" + position + "] for tag: " + tags[position - 1].name)
                        Logger.info(tag, "Tag list: " + tags.map { tag -> tag.name })
                    }
                    fragment.setArguments(bundle)
                    return fragment
                }

                // Gives each page an id. Position 0 uses the hash of the network's local id, or 0
                // when there is none. The last page uses 31 times that hash, or 31 times (count -
                // 1) without a network. For example, no network and 2 tags give count 4 and an id
                // of 31 × 3 = 93. Room pages use the tag's hashKey.
                override fun getItemId(position: Int): Long {
                    if (position == 0) {
                        return if (null != network && null != network!!.getLocalId()) network!!.getLocalId().hashCode().toLong() else 0
                    }
                    if (position == getCount() - 1) {
                        return 31L * (if (null != network && null != network!!.getLocalId()) network!!.getLocalId().hashCode() else getCount() - 1)
                    }
                    return tags[position - 1].hashKey()
                }
            })
        }
    }

    /**
     * Reacts only to events from the network whose local id matches the fragment's network. All list changes are
     * posted to the main thread, where the adapter reads `tags`.
     */
    private var networkListener: NetworkEventDispatcher.NoOpNetworkListener = object : NetworkEventDispatcher.NoOpNetworkListener() {
        override fun onAddressChanged(n: GlobalNetwork?, tag: NetworkConfig.NetworkAddressConfig, event: Int) {
            if (n == null || network?.getLocalId() != n.getLocalId()) return
            this@PadSimHomeFragment.postIfAlive(object : Runnable {
                override fun run() {
                    // Event 1 removes the tag and event 0 appends it. Either is skipped when it
                    // would change nothing, so deletions of unknown tags and duplicate creations
                    // do not refresh. Event 2 changes no list but still refreshes, so renamed
                    // titles appear. Any other event code returns without refreshing.
                    if (event == 1) {
                        Logger.info(this@PadSimHomeFragment.tag, "Tag " + tag.name + " has been deleted!")
                        if (!tags.contains(tag)) return
                        tags.remove(tag)
                    } else if (event == 0) {
                        Logger.info(this@PadSimHomeFragment.tag, "Tag " + tag.name + " has been created!")
                        if (tags.indexOf(tag) != -1) return
                        tags.add(tag)
                    } else if (event == 2) {
                        Logger.info(this@PadSimHomeFragment.tag, "Tag " + tag.name + " has been changed!")
                    } else return
                    refreshTabs()
                }
            })
        }

        override fun onNetworkUpdated(n: GlobalNetwork?) {
            super.onNetworkUpdated(n)
            // network is re-read before the comparison. Tags are reloaded only when the
            // switched-to network is the current one.
            network = getCurrentNetwork()
            if (n == null || n.getLocalId() != network?.getLocalId()) return
            loadTags(network!!)
        }
    }

    @SuppressLint("MissingPermission")
    private fun startLocating(needToast: Boolean) {
        Logger.debug(tag, "Try to execute location")
        val activity = getActivity()
        if (activity == null) {
            Logger.debug(tag, "activity == null")
            return
        }
        val finePermission: Int = PermissionChecker.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarsePermission: Int = PermissionChecker.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Holding either fine or coarse permission is enough. Locating stops only when both are
        // denied.
        if (finePermission != PackageManager.PERMISSION_GRANTED && coarsePermission != PackageManager.PERMISSION_GRANTED) {
            Logger.debug(tag, "No permission for locating")
            return
        }
        val locationManager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        if (locationManager == null) {
            Logger.error(tag, "Location manager is null")
            showLocateFailed()
            return
        }
        removeLocationListeners(locationManager)

        // 配置定位条件（选择可用 Provider，如网络或 GPS）
        val criteria = Criteria()
        // The coarse criteria only matter for the getBestProvider fallback.
        criteria.setAccuracy(Criteria.ACCURACY_COARSE) // 精确度：GPS > 网络基站 > 被动
        val providers = locationManager.allProviders
        if (providers == null || providers.isEmpty()) {
            showLocateFailed()
            return
        }
        var bestProvider: String? = LocationManager.NETWORK_PROVIDER
        if (!providers.contains(bestProvider)) {
            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                bestProvider = LocationManager.GPS_PROVIDER
            } else {
                bestProvider = locationManager.getBestProvider(criteria, true) // true：仅返回可用 Provider
            }
        }
        if (bestProvider == null) {
            Logger.debug(tag, "No usable provider")
            showLocateFailed()
            return
        }


        // 逐个尝试所有 Provider，每个最多等待 60 秒
        val task: Runnable = object : Runnable {
            var index: Int = 0
            override fun run() {
                if (index >= providers.size) {
                    // Cancels its own pending copy before re-posting, so only one instance of the
                    // chain is ever queued.
                    this@PadSimHomeFragment.cancelTask(this)
                    this@PadSimHomeFragment.postDelayedTask(locateTimeoutTask, 60 * 1000L)
                    return
                }
                this@PadSimHomeFragment.cancelTask(this)
                this@PadSimHomeFragment.postDelayedTask(this, 60 * 1000L)
                requestLocationFromProvider(locationManager, providers[index], this)
                index++
            }
        }
        this@PadSimHomeFragment.postDelayedTask(task, 60 * 1000L)
        requestLocationFromProvider(locationManager, bestProvider, task)

        // The first non-null Baidu result unregisters this listener, stops the client and cancels
        // both the provider chain and the timeout. It stores the city in description, the latitude
        // in high and the longitude in low, and then fetches weather.
        baiduClient?.stop()
        val mLocationClient = LocationClient(context)
        baiduClient = mLocationClient
        mLocationClient.registerLocationListener(object : BDAbstractLocationListener() {
            override fun onReceiveLocation(location: BDLocation?) {
                if (location != null) {
                    Logger.debug(tag, "Located! " + location.city)
                    mLocationClient.unRegisterLocationListener(this)
                    mLocationClient.stop()
                    this@PadSimHomeFragment.cancelTask(task)
                    this@PadSimHomeFragment.cancelTask(locateTimeoutTask)
                    Global.emptyWeather.description = location.city
                    Global.emptyWeather.high = location.latitude
                    Global.emptyWeather.low = location.longitude
                    WeatherFetcher.fetchWeather(object : BooleanCallback {
                        override fun onChanged(res: Boolean) {
                            // The fetch result is posted through postIfAlive, so the views are
                            // touched only on the main thread while the fragment lives.
                            this@PadSimHomeFragment.postIfAlive(object : Runnable {
                                override fun run() {
                                    if (res) {
                                        updateWeatherView()
                                    } else {
                                        showWeatherFailed()
                                    }
                                }
                            })
                        }
                    })
                }
            }


        })
        val locationOption: LocationClientOption = LocationClientOption()
        // Asks for the address so that location.city is filled for the weather panel.
        locationOption.setIsNeedAddress(true)

        mLocationClient.setLocOption(locationOption)
        mLocationClient.start()

        // An overall 120-second deadline for both sources. A fix from either source cancels it.
        postDelayedTask(locateTimeoutTask, 120 * 1000L)
    }

    @SuppressLint("MissingPermission")
    private fun requestLocationFromProvider(locationManager: LocationManager, provider: String?, task: Runnable) {
        Logger.debug(tag, "Try to execute location by provider: " + provider)
        // The actual request is posted through postIfAlive, so it is skipped when the fragment is
        // no longer alive.
        this.postIfAlive(RequestLocationRunnable(locationManager, provider, task))
    }

    /**
     * Used both as the end of the provider chain and as the overall deadline.
     */
    private val locateTimeoutTask: Runnable = object : Runnable {
        override fun run() {
            showLocateFailed()
        }
    }

    private fun showLocateFailed() {
        // Acts only while the weather value still equals Double.MIN_VALUE, so weather that is already on
        // screen is never replaced by a failure message.
        if (Global.emptyWeather.value != Double.MIN_VALUE) return
        requireView().findViewById<TextView>(ViewIds.tvMsg)!!.setText(R.string.locate_failed)
        requireView().findViewById<TextView>(ViewIds.tvMsg)!!.setVisibility(View.VISIBLE)
        requireView().findViewById<LinearLayout>(ViewIds.llWeather)!!.setVisibility(View.INVISIBLE)
    }

    private fun showWeatherFailed() {
        // Uses the same guard as showLocateFailed, so a failed refresh keeps existing weather
        // visible.
        if (Global.emptyWeather.value != Double.MIN_VALUE) return
        requireView().findViewById<TextView>(ViewIds.tvMsg)!!.setText(R.string.get_weather_failed)
        requireView().findViewById<TextView>(ViewIds.tvMsg)!!.setVisibility(View.VISIBLE)
        requireView().findViewById<LinearLayout>(ViewIds.llWeather)!!.setVisibility(View.INVISIBLE)
    }

    private inner class RequestLocationRunnable internal constructor(
        private val locationManager: LocationManager,
        private val provider: String?,
        private val onLocated: Runnable?
    ) : Runnable {
        override fun run() {
            // Asks for updates at least 10 minutes (600,000 ms) apart with no minimum distance.
            // The provider must be non-null here. Callers pass the checked bestProvider or entries
            // of the provider list.
            val listener = LocationUpdateListener()
            locationListeners.add(listener)
            locationManager.requestLocationUpdates(provider!!, 10 * 60 * 1000L, 0f, listener)
        }

        private inner class LocationUpdateListener : LocationListener {
            override fun onLocationChanged(location: Location) {
                // 定位回调：获取到设备当前位置
                Logger.debug(tag, "onLocationChanged......")
                // Cancels the chain runnable handed in as onLocated and the overall timeout.
                // Reverse geocoding then runs on a worker thread, off the main thread.
                this@PadSimHomeFragment.cancelTask(onLocated)
                this@PadSimHomeFragment.cancelTask(locateTimeoutTask)
                removeLocationListeners(locationManager)
                this@PadSimHomeFragment.runBackgroundTask(GeocodeRunnable(location))
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                // 定位状态变化
            }

            override fun onProviderEnabled(provider: String) {
                // 用户开启了支持定位的 Provider（如 GPS、WIFI）
            }

            override fun onProviderDisabled(provider: String) {
                // 用户关闭了支持定位的 Provider（如 GPS、WIFI）
            }

            private inner class GeocodeRunnable(private val location: Location) : Runnable {
                override fun run() {
                    // Coordinates are stored before geocoding, so they are kept even if it fails.
                    // An exception is logged and weather is still fetched. An empty address list leaves
                    // description unchanged but still fetches.
                    val activity = getActivity()
                    if (activity != null) {
                        val geocoder = Geocoder(activity, Locale.getDefault())
                        Global.emptyWeather.high = location.getLatitude()
                        Global.emptyWeather.low = location.getLongitude()
                        try {
                            // Asks for at most one address, whose locality becomes the city name.
                            val addrList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1)!!
                            if (!addrList.isEmpty()) {
                                Global.emptyWeather.description = addrList[0].getLocality()
                                Logger.debug(tag, "onLocationChanged, " + Global.emptyWeather.description)
                            }
                        } catch (ex: Exception) {
                            Logger.error(tag, "Geocoding failed: " + ex)
                        }
                        WeatherFetcher.fetchWeather(LocateCallback())
                    }
                }

                private inner class LocateCallback : BooleanCallback {
                    override fun onChanged(res: Boolean) {
                        // Posts the result back through postIfAlive, so view updates never run
                        // after the fragment is gone.
                        this@PadSimHomeFragment.postIfAlive(WeatherRefreshRunnable(res))
                    }

                    private inner class WeatherRefreshRunnable(private val res: Boolean) : Runnable {
                        override fun run() {
                            if (res) {
                                updateWeatherView()
                            } else {
                                showWeatherFailed()
                            }
                        }
                    }
                }
            }
        }
    }

    private val accountListener: SessionEvent = object : SessionEvent() {
        override fun onUserInfoChanged() {
            // Stamps the refresh time before redrawing the header with autoRefresh false. This
            // keeps the 24-hour check in updateAccountHeader from triggering another refresh.
            Global.lastUpdateUtc = System.currentTimeMillis()
            this@PadSimHomeFragment.postIfAlive(object : Runnable {
                override fun run() {
                    updateAccountHeader(false)
                }
            })
        }
    }


    /**
     * Reads allProfiles on a worker thread. The list swap, the adapter notification and the tab
     * re-linking all happen together on the main thread. The adapter is therefore never asked for
     * a count that disagrees with `tags`.
     */
    private fun loadTags(network: GlobalNetwork) {
        this@PadSimHomeFragment.runBackgroundTask(object : Runnable {
            override fun run() {
                val tags: MutableList<NetworkConfig.NetworkAddressConfig> = network.allProfiles
                this@PadSimHomeFragment.postIfAlive(object : Runnable {
                    override fun run() {
                        this@PadSimHomeFragment.tags = tags
                        val p = view?.findViewById<ViewPager>(ViewIds.pager)
                        if (p != null) {
                            p.getAdapter()?.notifyDataSetChanged()
                        }
                        val tabLayout = view?.findViewById<TabLayout?>(ViewIds.tabLayout)
                        if (tabLayout != null) {
                            // setupWithViewPager rebuilds the tabs from the adapter's current
                            // titles, so it must follow the adapter notification.
                            tabLayout.setupWithViewPager(view?.findViewById<ViewPager>(ViewIds.pager))
                        }
                        UiUtils.adjustTabWidths(view?.findViewById<TabLayout?>(ViewIds.tabLayout))
                    }
                })
            }
        })
    }

    /**
     * Posted after music tracks load, where nothing further is needed.
     */
    private object NoOpRunnable : Runnable {
        override fun run() {
        }
    }

    /**
     * While the weather value equals Double.MIN_VALUE, the weather box is invisible and tvMsg shows
     * getting_weather. Otherwise the box is visible and tvMsg is gone. The temperature is floored,
     * so 23.7 shows "23" and -0.5 shows "-1".
     */
    private fun updateWeatherView() {
        val view = requireView().findViewById<LinearLayout>(ViewIds.llWeather)!!
        view.setVisibility(if (Global.emptyWeather.value == Double.MIN_VALUE) View.INVISIBLE else View.VISIBLE)
        requireView().findViewById<TextView>(ViewIds.tvMsg)!!.setVisibility(if (Global.emptyWeather.value == Double.MIN_VALUE) View.VISIBLE else View.GONE)
        if (Global.emptyWeather.value == Double.MIN_VALUE) {
            requireView().findViewById<TextView>(ViewIds.tvMsg)!!.setText(R.string.getting_weather)
        }
        requireView().findViewById<TextView>(ViewIds.tvTemp)!!.setText("" + floor(Global.emptyWeather.value.toDouble()).toInt())
        val city = Global.emptyWeather.description
        // The city and its divider are shown together, and both are hidden when no city is known.
        if (!TextUtils.isEmpty(city)) {
            requireView().findViewById<TextView>(ViewIds.tvCity)!!.setText(city)
            requireView().findViewById<TextView>(ViewIds.tvCity)!!.setVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(ViewIds.tvDivider)!!.setVisibility(View.VISIBLE)
        } else {
            requireView().findViewById<TextView>(ViewIds.tvCity)!!.setVisibility(View.GONE)
            requireView().findViewById<TextView>(ViewIds.tvDivider)!!.setVisibility(View.GONE)
        }
        val locale = Global.languageOptions[Global.getLanguage()]!!.locale
        // Index 0 selects the text for locales whose country is CN, and index 1 for all others. It
        // is applied to the texts stored under the weather level.
        val languageIndex = if ("CN".equals(locale.country, ignoreCase = true)) 0 else 1
        requireView().findViewById<TextView>(ViewIds.tvWeather)!!.text = Global.weatherTexts.get(Global.emptyWeather.level)?.get(languageIndex)
    }

    private fun initAccountView() {
        val inst = AccountManager.getInstance()
        // Paired with the removal in onViewDestroyedHook. The header is drawn once at once, with
        // autoRefresh allowed.
        inst.refresher.sessionEvents.add(this.accountListener)
        updateAccountHeader(true)
        requireView().findViewById<LinearLayout?>(ViewIds.llAccount)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val fragmentClass: Class<out BaseFragment?>?
                if (inst.isNormalLogin() && ("00000000-7F00-0000-0000-000100000000" != inst.getUserId())) {
                    fragmentClass = UserInfoFragment::class.java
                } else {
                    fragmentClass = SimLoginFragment::class.java
                }
                openFragment(fragmentClass)
            }
        })
    }

    private fun updateAccountHeader(autoRefresh: Boolean) {
        val inst = AccountManager.getInstance()
        // The profile's avatar URL is loaded into ivAvatar, with default_avatar set on the
        // request.
        val avatar = inst.getUserInfo()!!.baseInfo.avatarUri
        val request = Glide.with(requireActivity()).load(avatar)
        request.placeholder(R.drawable.default_avatar)
        request.into(requireView().findViewById<ImageView>(ViewIds.ivAvatar))

        // For logins that fail the same normal-login and fixed-id test, the name label is left as
        // it is.
        if (inst.isNormalLogin() && ("00000000-7F00-0000-0000-000100000000" != inst.getUserId())) {
            // A refresh is requested only from the first draw, and only when more than 86,400,000
            // ms (24 h) have passed since Global.lastUpdateUtc.
            if (autoRefresh && System.currentTimeMillis() - Global.lastUpdateUtc > 24 * 60 * 60 * 1000L) {
                inst.refresher.fetchUserInfo(inst.getUserId(), null)
            }
            val nickName = inst.getUserInfo()!!.baseInfo.nickName
            // An empty nickname falls back to the account's display name.
            if (TextUtils.isEmpty(nickName)) {
                requireView().findViewById<TextView>(ViewIds.tvName)!!.setText(inst.getDisplayName())
            } else {
                requireView().findViewById<TextView>(ViewIds.tvName)!!.setText(nickName)
            }
        }
    }

    private fun setBackground(v: View?) {
        // A stored index outside the icon table is reset to 0. For example, 7 with 5 icons becomes
        // 0, and -1 becomes 0.
        var bg = UiUtils.getPrefInt("acc", "homePageBackgroundForPad", 0)
        if (bg < 0 || bg >= IconResIds.panelIcons.size) {
            bg = 0
        }
        v?.setBackgroundResource(IconResIds.panelIcons[bg])

        requireView().findViewById<LinearLayout>(ViewIds.llBg)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openFragment(HomeBackgroundFragment::class.java)
            }
        })
    }

    /**
     * Finds the location permission's position in permissions and reads the same index in
     * grantResults. A grant retries locating without a toast; a denial shows the locate failure
     * while the fragment lives.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Logger.debug(tag, "申请动态权限： " + Arrays.toString(permissions) + ", result: " + Arrays.toString(grantResults))

        if (permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (grantResults[permissions.indexOf(Manifest.permission.ACCESS_FINE_LOCATION)] == PackageManager.PERMISSION_GRANTED) {
                // 权限已获取，执行定位逻辑
                startLocating(false)
            } else {
                postIfAlive(object : Runnable {
                    override fun run() {
                        showLocateFailed()
                    }
                })
            }
        }
    }

    /**
     * Returns early when the status icon is not found, such as before the view exists. Each icon
     * then reflects its own flag: Bluetooth follows bleOk and Wi-Fi follows gatewayOk.
     */
    override fun onNetworkStatus(network: GlobalNetwork?, bleOk: Boolean, gatewayOk: Boolean, needReLogin: Boolean) {
        super.onNetworkStatus(network, bleOk, gatewayOk, needReLogin)
        if (null == view?.findViewById<ImageView>(ViewIds.ivBleState)) {
            return
        }

        requireView().findViewById<ImageView>(ViewIds.ivBleState)!!.setImageResource(if (bleOk) R.drawable.ble_connected_white else R.drawable.ble_disconnected_white)
        requireView().findViewById<ImageView>(ViewIds.ivWifiState)!!.setImageResource(if (gatewayOk) R.drawable.wifi_connected_white else R.drawable.wifi_disconnected_white)
    }

    /**
     * Shared by the no-network dialog, whose dismiss listener then opens the network list.
     */
    private object DismissDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Notifying the adapter makes every page rebuild through the pendingRefreshCount logic. Unlike
     * loadTags, the TabLayout is not re-linked here; only the tab widths are adjusted.
     */
    fun refreshTabs() {
        val p = view?.findViewById<ViewPager>(ViewIds.pager)
        if (p != null) {
            p.getAdapter()?.notifyDataSetChanged()
        }
        UiUtils.adjustTabWidths(view?.findViewById<TabLayout?>(ViewIds.tabLayout))
    }
}

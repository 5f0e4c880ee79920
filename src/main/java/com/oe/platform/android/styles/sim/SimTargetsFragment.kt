/*
 * Shows, for the current network, a list of targets whose type and contents come from the subclass
 * through getTargetType and loadTargets. The view also offers search, category filtering, an
 * optional letter index with a side bar, and Bluetooth and Wi-Fi status icons.
 * onContentViewCreated picks the adapter and layout, wires the search, sort and side-bar controls,
 * sets scrollListener and then calls onShown. onShown refills the shared devices list and
 * re-applies the current filter. networkListener then patches devices as network events arrive,
 * or schedules a redraw through refreshTimer. The flags resumed, started and dataReady make sure
 * the delayed scrollToTop calls run only after data is loaded and both lifecycle callbacks have
 * fired.
 */
package com.oe.platform.android.styles.sim

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.common.AppSettings
import com.oe.platform.android.constant.Global
import com.oe.platform.android.entity.Target
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.util.CategoryList
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.ThemeColors
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.widget.GridSpacingDecoration
import com.oe.platform.android.widget.TintImageView
import com.oe.platform.android.widget.replace.GridLayoutManager
import com.oe.platform.android.widget.replace.LinearLayoutManager
import com.oe.platform.android.support.ScrollReporter
import com.peldebex.widget.SearchView
import com.peldebex.widget.dialog.MessageDialog
import com.peldebex.widget.recycler.PinyinSortAdapter
import com.peldebex.widget.recycler.SideBar
import com.ws.up.frame.CoreData
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetworkConfig
import com.ws.up.frame.network.NetworkEventDispatcher
import com.ws.up.frame.v1.ProductInfo
import com.ws.up.frame.v1.ProductRepository
import com.ws.utils.Util
import com.ws.utils.ValueCallback
import com.ws.utils.logging.Logger
import java.util.Locale

/**
 * Subclasses choose the target type and supply the rows. getTargetType must return the same value
 * for the whole lifetime, because onCreate and onDestroy use it to pair listener registration and
 * removal.
 */
abstract class SimTargetsFragment : TitleBarFragment() {

  // ================================================
  //                    PROPERTY
  // ================================================

  private val logTag: String = SimTargetsFragment::class.java.simpleName

  /**
   * The order matters: the index handed to the search listener is this list's indexOf of the
   * selection. Selecting allCategory with an empty word is the only case that skips filtering.
   */
  private val searchOptions: ArrayList<SearchView.Selection<Int>> = arrayListOf(
      CategoryList.allCategory,
      CategoryList.lightCategory,
      CategoryList.socketCategory,
      CategoryList.curtainCategory,
      CategoryList.remoteCategory,
      CategoryList.doorSensorCategory,
      CategoryList.pirCategory,
      CategoryList.sensorCategory,
      CategoryList.relayCategory,
      CategoryList.authPanelCategory,
      CategoryList.otherCategory
      )

  /**
   * Master, unfiltered list. The same instance is passed to the adapter constructors, so reloads
   * clear and refill it in place instead of replacing it. Every change to it runs inside a
   * postIfAlive block.
   */
  private val devices = ArrayList<Target>()

  /**
   * Shared with the scroll listener built in onContentViewCreated. onPrepare and
   * onViewDestroyedHook call its onStart, and the content setup queues a delayed redraw through
   * postTask.
   */
  private val debouncer = ScrollReporter()

  /**
   * Registered only for TYPE_DEVICE, in onCreate. Any product info change redraws the whole list,
   * and the received value itself is ignored.
   */
  private val deviceChangeListener = object : ValueCallback<ProductInfo> {

    override fun onValue(value: ProductInfo?) {
      postIfAlive {
        view?.findViewById<RecyclerView>(ViewIds.rvDevice)?.adapter?.notifyDataSetChanged()
      }
    }
  }

  /**
   * Last seen state of "Bluetooth or Wi-Fi up". onNetworkStatus compares against it so that
   * scrollToTop runs only when the state goes from false to true.
   */
  private var wasConnected = isConnected

  // ================================================
  //                    METHOD
  // ================================================

  abstract fun getTargetType(): Target.Type

  /**
   * Returns the live list rather than a copy, so changes made by callers shift the indexes the
   * search listener receives.
   */
  fun getSearchOptions() = searchOptions

  abstract fun loadTargets(): List<Target>

  // ================================================
  //                    OVERRIDE
  // ================================================

  override fun createContentView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?): LinearLayout {

    // The layout root must be a LinearLayout or the cast throws. attachToRoot is false, so the
    // caller adds the view.
    return inflater.inflate(R.layout.frag_sim_targets, container, false) as LinearLayout
  }

  override fun createTitleBar(): ViewGroup {

    // Uses requireView, which throws when there is no view yet, so this can only work once the
    // content view exists.
    return requireView().findViewById<RelativeLayout>(
        R.id.rlTitle).apply { tag = true }
  }

  override fun onContentViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onContentViewCreated(view, savedInstanceState)
    requireView().findViewById<TintImageView>(ViewIds.ivBack).setOnClickListener { popBackStackSafely() }
    // The preference key includes the target type's string form, so each target type keeps its own
    // sort toggle, stored in the "config" preferences.
    val sort = "showIndex${getTargetType()}"
    val sorted = UiUtils.getPrefBoolean("config", sort, false)

    // network is looked up only when unset, so a network already assigned (for example by the
    // network-changed listener) is kept.
    if (network == null) {
      network = getCurrentNetwork()
    }

    var layoutManager: RecyclerView.LayoutManager?
    val curr = network

    if (curr != null) {
      // Home style 1 uses a grid with the configured span count and NetworkTargetAdapter, with
      // headers spanning the full row. Any other style uses TargetAdapter.
      layoutManager = if (AppSettings.getHomeStyle() == 1) {
        val spanCount = AppSettings.getStyleCount()
        GridLayoutManager(
            requireContext(),
            spanCount
        ).also {
          val adapter = NetworkTargetAdapter(this, curr, devices)
          requireView().findViewById<RecyclerView>(ViewIds.rvDevice).adapter = adapter
          it.spanSizeLookup = HeaderSpanLookup(adapter, spanCount)
          requireView().findViewById<RecyclerView>(ViewIds.rvDevice).addItemDecoration(GridSpacingDecoration(2, spanCount))
        }
      } else {
        val adapter = TargetAdapter(this, curr, devices)

        // In debug mode the list becomes a two-column grid whose headers span both columns.
        // Otherwise it is a plain vertical list with horizontal dividers.
        val manager = if (AppSettings.debugMode) {
          GridLayoutManager(
              requireContext()
              , 2
              ).also {
                it.spanSizeLookup = HalfWidthSpanLookup(adapter)
              }
        }
        else {
          LinearLayoutManager(requireContext())
        }
        requireView().findViewById<RecyclerView>(ViewIds.rvDevice).adapter = adapter

        if (AppSettings.debugMode) {
          requireView().findViewById<RecyclerView>(ViewIds.rvDevice).addItemDecoration(GridSpacingDecoration(2, 2))
        }
        else {
          requireView().findViewById<RecyclerView>(
              ViewIds.rvDevice).addItemDecoration(
              UiUtils.createHorizontalDivider(context))
        }
        // manager is the value of the else branch and becomes layoutManager.
        manager
      }
      requireView().findViewById<RecyclerView>(ViewIds.rvDevice).layoutManager = layoutManager
      // The side bar is set up only when a network exists. "#" is registered with position
      // indexes.size.
      requireView().findViewById<SideBar>(ViewIds.side).apply {
        addIndex("#", indexes.size)
        setOnLetterChangeListener(object : SideBar.OnLetterChangeListener {
          override fun onLetterReleased() {
            requireView().findViewById<TextView>(ViewIds.tvLetter).visibility = View.GONE
          }

          // Shows the letter overlay and looks up the first row under that title. When one exists,
          // it scrolls that row to the top with zero offset through the layoutManager captured
          // above and cancels any toast; otherwise it shows a "no result" toast naming the letter.
          override fun onLetterChanged(letter: String) {
            requireView().findViewById<TextView>(ViewIds.tvLetter).visibility = View.VISIBLE
            requireView().findViewById<TextView>(ViewIds.tvLetter).text = letter
            (requireView().findViewById<RecyclerView>(
                ViewIds.rvDevice).adapter as? PinyinSortAdapter<*>)?.apply {
              val i = indexOfTitle(letter)
              if (i != -1) {
                (layoutManager as androidx.recyclerview.widget.LinearLayoutManager).scrollToPositionWithOffset(
                    i,
                    0
                )
                UiUtils.cancelToast()
              }
              else {
                UiUtils.showShortToast(getString(R.string.not_result_for_keyword, letter))
              }
            }
          }
        })
      }
    }
    else {
      // Without a network no adapter is set, so the block below falls back to EmptyScrollListener.
      Logger.error(logTag, "${UiUtils.getStringRes(R.string.error_code)}1004")
    }

    // scrollListener is lateinit and must be set here, before onShown's posted block and
    // scrollToTop read it. Any adapter set above is assumed to be a PinyinSortAdapter, and the
    // cast throws otherwise.
    scrollListener = requireView().findViewById<RecyclerView>(
        ViewIds.rvDevice).adapter.let {
      if (it == null) {
        EmptyScrollListener()
      }
      else {
        ScrollReporter.attachScrollListener(
            requireView().findViewById<RecyclerView>(ViewIds.rvDevice),
            (it as PinyinSortAdapter<*>).entities,
            debouncer
            )
      }
    }

    // Added here and removed in onViewDestroyedHook, so network events are handled only while the
    // view exists.
    CoreData.getInstance().networkListeners.add(networkListener)

    // Built once per fragment instance and kept across view re-creation by the elvis. Its callback
    // redraws the whole list. Events call trigger(0) and onNetworkStatus calls trigger(618).
    refreshTimer = refreshTimer ?: Util.Debouncer(object : Util.Callback<Any> {
      override fun onFire(i: Long, token: Any?): Long {
        postIfAlive {
          requireView().findViewById<RecyclerView>(ViewIds.rvDevice).adapter?.notifyDataSetChanged()
        }
        return 500L
      }
    })

    requireView().findViewById<Spinner>(ViewIds.spinner).adapter = ArrayAdapter<Any>(requireContext(), R.layout.spinner_text)
    requireView().findViewById<SearchView>(ViewIds.search).setSelections(searchOptions)
    val searchListener = object : SearchView.OnSearchChangeListener<Int> {
      override fun onChange(selection: SearchView.Selection<Int>?, index: Int, word: String) {
        var list: MutableList<Target> = ArrayList()

        if (word.isEmpty() && selection?.value == CategoryList.allCategory.value) {
          list = devices
        }
        else {
          for (targetDevice in devices) {
            if (targetDevice.name().lowercase(Locale.getDefault()).contains(word.lowercase(Locale.getDefault())) || targetDevice.pinyin.lowercase(Locale.getDefault()).contains(word.lowercase(Locale.getDefault()))) {
              list.add(targetDevice)
            }
          }
          if (selection != null) {
            list = CategoryList.filterByCategory(list, selection.value!!)
          }
        }

        val adapter = requireView().findViewById<RecyclerView>(
            ViewIds.rvDevice).adapter as? PinyinSortAdapter<*>
        adapter?.setEntities(list)
      }
    }

    requireView().findViewById<SearchView>(ViewIds.search).onChange = searchListener

    // Runs the filter once with the SearchView's current state, so the list matches it from the
    // start.
    requireView().findViewById<SearchView>(ViewIds.search).getSelection<Int>().let { s ->
      if (s != null) {
        val i = searchOptions.indexOf(s)
        searchListener.onChange(s, i, requireView().findViewById<EditText>(ViewIds.etWord)!!.text.toString())
      }
    }

    // 输入法，搜索监听事件
    requireView().findViewById<EditText>(ViewIds.etWord).setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
      if (actionId == EditorInfo.IME_ACTION_SEARCH) {
        requireView().findViewById<EditText>(ViewIds.etWord).apply { UiUtils.hideKeyboard(getWindowToken()) }
        return@setOnEditorActionListener true
      }
      false
    }

    // The category row shows only for TYPE_MIX and TYPE_DEVICE. The find hint shows only for
    // TYPE_DEVICE here, and onShown also hides it when the list is empty.
    requireView().findViewById<LinearLayout>(ViewIds.llCategory).apply {
      visibility = if (getTargetType() != Target.Type.TYPE_MIX && getTargetType() != Target.Type.TYPE_DEVICE) View.GONE else View.VISIBLE
    }
    requireView().findViewById<LinearLayout>(ViewIds.llFind).apply {
      visibility = if (getTargetType() == Target.Type.TYPE_DEVICE) View.VISIBLE else View.GONE
    }

    requireView().findViewById<LinearLayout>(ViewIds.llFind).setOnClickListener {
      activity?.apply {
        // A tips dialog with the cancel button hidden; DismissDialogListener closes it on any
        // button.
        val dialog = MessageDialog(this)
        dialog.setTitle(UiUtils.getStringRes(R.string.cozy_tips))
        dialog.setMessage(UiUtils.getStringRes(R.string.find_panel_tips))
        dialog.setCancelVisible(false)
        dialog.setButtonListener(DismissDialogListener)
        dialog.show()
      }
    }

    // First data load. It has to come after scrollListener is assigned, because the posted block
    // uses it.
    onShown()

    // mutate() gives this view its own drawable state, so the tint does not change other users of
    // the same drawable resource.
    val drawable = UiUtils.getTintedDrawable(
        R.drawable.round_rect_red, ThemeColors.getThemeMode()).mutate()

    requireView().findViewById<TextView>(ViewIds.tvAdd).apply {
      setBackground(drawable)
    }
    requireView().findViewById<TextView>(ViewIds.tvView).apply {
      setTextColor(ThemeColors.getThemeMode())
    }

    // Queues a list redraw through the debouncer, delayed by 500 through postDelayedTask.
    debouncer.postTask {
      postDelayedTask({
                        this@SimTargetsFragment.view?.findViewById<RecyclerView>(
                            ViewIds.rvDevice)?.adapter?.notifyDataSetChanged()
                      }, 500)
    }

    // 排序按钮的文字颜色
    requireView().findViewById<TextView>(ViewIds.tvSort).apply {
      // The first matching state set wins: enabled and selected gives the theme color, and enabled
      // alone gives subTextColor.
      val states = arrayOf(
          intArrayOf(android.R.attr.state_enabled, android.R.attr.state_selected),
          intArrayOf(android.R.attr.state_enabled)
                          )
      val colors = intArrayOf(ThemeColors.getThemeMode(), UiUtils.getColor(R.color.subTextColor))
      setTextColor(ColorStateList(states, colors))
    }

    // Shared by the sort text and icon. It flips the selected state, recolors the icon, saves the
    // choice under the per-type key, and then shows or hides the titles and the side bar to match.
    val clickListener = View.OnClickListener {
      requireView().findViewById<TextView>(
          ViewIds.tvSort).let { it.isSelected = !it.isSelected }
      requireView().findViewById<TintImageView>(ViewIds.ivSort).setTintColor(
          if (requireView().findViewById<TextView>(
                  ViewIds.tvSort).isSelected
          ) ThemeColors.getThemeMode() else
          UiUtils.getColor(R.color.simIconDefaultColor))

      if (requireView().findViewById<TextView>(ViewIds.tvSort).isSelected) {
        UiUtils.putPrefBoolean("config", sort, true)
        val adapter = requireView().findViewById<RecyclerView>(
            ViewIds.rvDevice).adapter as? PinyinSortAdapter<*>
        adapter?.showTitles()
        requireView().findViewById<SideBar>(ViewIds.side).visibility = View.VISIBLE
      }
      else {
        UiUtils.putPrefBoolean("config", sort, false)
        val adapter = requireView().findViewById<RecyclerView>(
            ViewIds.rvDevice).adapter as? PinyinSortAdapter<*>
        adapter?.removeTitles()
        requireView().findViewById<SideBar>(ViewIds.side).visibility = View.GONE
      }
    }

    requireView().findViewById<TextView>(ViewIds.tvSort).setOnClickListener(clickListener)
    requireView().findViewById<TintImageView>(ViewIds.ivSort).setOnClickListener(clickListener)
    // Restores the saved toggle. The block below applies the same view changes as the click
    // handler, but without flipping or saving.
    requireView().findViewById<TextView>(ViewIds.tvSort).isSelected = sorted
    requireView().findViewById<TintImageView>(ViewIds.ivSort).setTintColor(
        if (requireView().findViewById<TextView>(
                ViewIds.tvSort).isSelected
        ) ThemeColors.getThemeMode() else
        UiUtils.getColor(R.color.simIconDefaultColor))
    if (requireView().findViewById<TextView>(ViewIds.tvSort).isSelected) {
      val adapter = requireView().findViewById<RecyclerView>(
          ViewIds.rvDevice).adapter as? PinyinSortAdapter<*>
      adapter?.showTitles()
      requireView().findViewById<SideBar>(ViewIds.side).visibility = View.VISIBLE
    }
    else {
      val adapter = requireView().findViewById<RecyclerView>(
          ViewIds.rvDevice).adapter as? PinyinSortAdapter<*>
      adapter?.removeTitles()
      requireView().findViewById<SideBar>(ViewIds.side).visibility = View.GONE
    }

    // Starts a scan with argument 3000 on every tap, then shows a toast if isConnected is true or
    // the disconnected dialog if not. The Wi-Fi icon below does the same with isReachable.
    requireView().findViewById<TintImageView>(ViewIds.ivBleState).setOnClickListener { v ->
      UiUtils.zoomView(v)
      CoreData.getInstance().comms.detector.startDetectDelayed(3000)
      if (isConnected) {
        showToastRes(R.string.bluetooth_already_connected)
      }
      else {
        showBluetoothDisconnectedDialog()
      }
    }

    requireView().findViewById<TintImageView>(ViewIds.ivWifiState).setOnClickListener { v ->
      UiUtils.zoomView(v)
      CoreData.getInstance().comms.detector.startDetectDelayed(3000)
      if (isReachable) {
        showToastRes(R.string.gateway_already_connected)
      }
      else {
        showNetworkDisconnectedDialog()
      }
    }
  }

  override fun onNetworkStatus(
      network: GlobalNetwork?,
      ble: Boolean,
      wifi: Boolean,
      signal: Boolean) {
    super.onNetworkStatus(network, ble, wifi, signal)

    // The icons are updated only when both views exist, since status can arrive while there is no
    // view. Example: ble=false and wifi=true shows the disconnected Bluetooth image, the connected
    // Wi-Fi image and the Bluetooth hint text. isTintEnabled selects the white image variants.
    if (view?.findViewById<TextView>(
            ViewIds.tvBleState) != null && view?.findViewById<TintImageView>(
            ViewIds.ivBleState) != null) {
      requireView().findViewById<TextView>(ViewIds.tvBleState).visibility = if (ble) View.GONE else View.VISIBLE
      requireView().findViewById<TintImageView>(ViewIds.ivBleState).setTint(false)
      requireView().findViewById<TintImageView>(ViewIds.ivWifiState).setTint(false)
      if (isTintEnabled()) {
        requireView().findViewById<TintImageView>(ViewIds.ivBleState).setImageResource(
            if (ble) R.drawable.ble_connected_white else R.drawable.ble_disconnected_white)
        requireView().findViewById<TintImageView>(ViewIds.ivWifiState).setImageResource(
            if (wifi) R.drawable.wifi_connected_white else R.drawable.wifi_disconnected_white)
      }
      else {
        requireView().findViewById<TintImageView>(ViewIds.ivBleState).setImageResource(
            if (ble) R.drawable.ble_connected else R.drawable.ble_disconnected)
        requireView().findViewById<TintImageView>(ViewIds.ivWifiState).setImageResource(
            if (wifi) R.drawable.wifi_connected else R.drawable.wifi_disconnected)
      }
    }

    // Example: wasConnected=false and Bluetooth comes up, so a redraw is scheduled and the list
    // scrolls to the top. A later status with Bluetooth still up only schedules the redraw,
    // because wasConnected is already true.
    val show = ble || wifi

    if (show) {
      refreshTimer?.trigger(618)

      if (!wasConnected) {
        scrollToTop()
      }
    }
    wasConnected = show
  }

  /**
   * Runs loadTargets inside the runBackgroundTask block and applies the result in postIfAlive.
   * devices is refilled in place, the current search is re-applied (so the adapter ends up with
   * the filtered view, not the raw list), the list is redrawn, and state 0 (idle) is reported to
   * scrollListener. An empty result shows the add panel instead of the list.
   */
  override fun onShown() {
    runBackgroundTask {
      val newDevices = loadTargets()
      postIfAlive {
        this@SimTargetsFragment.devices.clear()
        this@SimTargetsFragment.devices.addAll(newDevices)
        if (requireView().findViewById<RecyclerView>(ViewIds.rvDevice).adapter is PinyinSortAdapter<*>) {
          ((requireView().findViewById<RecyclerView>(
              ViewIds.rvDevice).adapter as PinyinSortAdapter<*>).setEntities(devices))
        }

        requireView().findViewById<SearchView>(ViewIds.search).getSelection<Int>().let { s ->
          if (s != null) {
            val i = searchOptions.indexOf(s)
            requireView().findViewById<SearchView>(ViewIds.search)?.onChange?.onChange(
                s, i,
                requireView().findViewById<EditText>(ViewIds.etWord)!!.text.toString())
          }
        }

        requireView().findViewById<RecyclerView>(ViewIds.rvDevice).adapter?.notifyDataSetChanged()
        scrollListener.onScrollStateChanged(requireView().findViewById<RecyclerView>(ViewIds.rvDevice), 0)

        if (newDevices.isEmpty()) {
          requireView().findViewById<LinearLayout>(ViewIds.llAdd).visibility = View.VISIBLE
          requireView().findViewById<CoordinatorLayout>(ViewIds.coor).visibility = View.GONE
        }
        else {
          requireView().findViewById<LinearLayout>(ViewIds.llAdd).visibility = View.GONE
          requireView().findViewById<CoordinatorLayout>(ViewIds.coor).visibility = View.VISIBLE
        }
        requireView().findViewById<LinearLayout>(ViewIds.llFind).apply {
          visibility = if (getTargetType() == Target.Type.TYPE_DEVICE && newDevices.isNotEmpty()) View.VISIBLE else View.GONE
        }
        // scrollToTop is scheduled at 500 and again at 10000 by whichever of onShown, onResumed or
        // onInit runs last with the other two flags already set.
        dataReady = true
        if (resumed && started) {
          postDelayedTask({
                            scrollToTop()
                          }, 500)
          postDelayedTask({
                            scrollToTop()
                          }, 10000)
        }
      }
    }
  }

  /**
   * Removes the network listener before the base teardown, pairing with its registration in
   * onContentViewCreated.
   */
  override fun onViewDestroyedHook() {
    debouncer.onStart()
    CoreData.getInstance().networkListeners.remove(networkListener)
    super.onViewDestroyedHook()
  }

  /**
   * started is set here, while resumed is set in onInit. Scrolling is scheduled only if data is
   * ready and no scroll to the top has happened yet.
   */
  override fun onResumed() {
    super.onResumed()
    started = true

    if (resumed && dataReady && !scrolledToTop) {
      postDelayedTask({
                        scrollToTop()
                      }, 500)
      postDelayedTask({
                        scrollToTop()
                      }, 10000)
    }
  }

  /**
   * Resets scrolledToTop and resumed so that the next onInit and onResumed cycle scrolls again.
   * started and dataReady keep their values.
   */
  override fun onPrepare() {
    super.onPrepare()
    scrolledToTop = false
    resumed = false
    debouncer.onStart()
  }

  /**
   * Registration is paired with onDestroy, and both depend on getTargetType returning TYPE_DEVICE.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    if (getTargetType() == Target.Type.TYPE_DEVICE) {
      ProductRepository.getInstance().listeners.register(deviceChangeListener)
    }
  }

  override fun onDestroy() {
    super.onDestroy()

    if (getTargetType() == Target.Type.TYPE_DEVICE) {
      ProductRepository.getInstance().listeners.unregister(deviceChangeListener)
    }
  }

  /**
   * Re-applies the current search and marks the fragment resumed. It then schedules scrolling if
   * data and started are already set.
   */
  override fun onInit() {
    super.onInit()
    view?.findViewById<SearchView>(ViewIds.search)?.getSelection<Int>().let { s ->
      if (s != null) {
        val i = searchOptions.indexOf(s)
        view?.findViewById<SearchView>(ViewIds.search)?.onChange?.onChange(s, i,
                                                                           requireView().findViewById<EditText>(ViewIds.etWord)!!.text.toString())
      }
    }
    resumed = true
    if (dataReady && started && !scrolledToTop) {
      postDelayedTask({
                        scrollToTop()
                      }, 500)
      postDelayedTask({
                        scrollToTop()
                      }, 10000)
    }
  }

  // ================================================
  //                    INTERNAL
  // ================================================

  private var scrolledToTop = false

  /**
   * Stays null until onContentViewCreated, so events arriving before then skip the redraw through
   * the safe calls.
   */
  private var refreshTimer: Util.Debouncer<Any>? = null

  private var resumed = false
  private var started = false
  private var dataReady = false

  /**
   * Every handler ignores events whose network localId differs from this fragment's network.
   * Changes to devices happen inside postIfAlive. Adds and deletes push the list to the adapter
   * with setEntities, while updates schedule a redraw through refreshTimer.
   */
  private val networkListener: NetworkEventDispatcher.NoOpNetworkListener = object : NetworkEventDispatcher.NoOpNetworkListener() {

    override fun onNetworkReplaced(
        prevNetwork: GlobalNetwork?,
        currNetwork: GlobalNetwork?) {
      super.onNetworkReplaced(prevNetwork, currNetwork)

      // Reloads only when the network really changes: there was no previous network, or the
      // localId differs. Re-reports of the same network are ignored.
      if (currNetwork != null && (prevNetwork == null || currNetwork.localId != prevNetwork.localId)) {
        network = currNetwork
        onShown()
      }
    }

    // Only devices with linkType 1 are added, and only to device and mixed lists. Duplicates are
    // skipped by Target equality.
    override fun onDeviceAdded(network: GlobalNetwork?, device: NetworkConfig.DeviceBaseConfig?) {
      if ((getTargetType() == Target.Type.TYPE_DEVICE || getTargetType() == Target.Type.TYPE_MIX) && network != null && this@SimTargetsFragment.network != null && this@SimTargetsFragment.network?.localId == network.localId) {
        if (device != null && device.linkType == 1) {
          val target = Target(device)

          postIfAlive {
            if (!devices.contains(target)) {
              devices.add(target)
              ((requireView().findViewById<RecyclerView>(
                  ViewIds.rvDevice).adapter) as? PinyinSortAdapter<*>)?.setEntities(devices)
            }
          }
        }
      }
    }

    // If the device is in the list, its name and custom icon are copied into the existing entry's
    // subject. Absent devices cause nothing, not even a redraw.
    override fun onDeviceStatusChanged(network: GlobalNetwork?, device: NetworkConfig.DeviceBaseConfig?, event: Int) {
      if (network != null && this@SimTargetsFragment.network != null && this@SimTargetsFragment.network?.localId == network.localId && device != null) {
        postIfAlive {
          val target = Target(device)
          if (devices.contains(target)) {
            (devices[devices.indexOf(target)].subject as NetworkConfig.DeviceBaseConfig).also {
              it.deviceName = device.deviceName
              it.custIcon = device.custIcon
            }
            if (getTargetType() == Target.Type.TYPE_DEVICE) {
              if (SdkUtil.hasLowBatteryTip(target.rawType())) {

                // For event 19 on devices that have a low-battery tip, the value stored under key
                // 0x0010 is shown as a battery suffix, with -1 meaning absent. Example: 45 gives
                // ", <battery 45%>", and -1 gives no suffix.
                if (event == 19) {
                  val battery: Long? = device.tlvs.protocol.getLong(
                      0x0010, -1L)
                  val tip = if (battery != -1L) {
                    ", ${UiUtils.formatString(R.string.battery, "$battery%")}"
                  }
                  else {
                    null
                  }
                  UiUtils.showToastText(
                      "${UiUtils.formatString(R.string.device_being_operated, device.deviceName)}${tip ?: ""}",
                      true)
                  var view: View? = null
                  val adapter = this@SimTargetsFragment.view?.findViewById<RecyclerView>(
                      ViewIds.rvDevice)?.adapter as? PinyinSortAdapter<*>

                  if (adapter != null) {
                    val position = adapter.indexOfEntity(target)
                    var layoutManager: RecyclerView.LayoutManager? = null
                    this@SimTargetsFragment.view?.findViewById<RecyclerView>(ViewIds.rvDevice)?.let {
                      layoutManager = it.layoutManager
                    }
                    // findViewByPosition returns null when the row is not laid out on screen, and
                    // then no zoom happens.
                    view = layoutManager?.findViewByPosition(position)
                  }

                  if (view != null) {
                    UiUtils.zoomView(view)
                  }
                }
              }
            }

            refreshTimer?.trigger(0)
          }
        }
      }
    }

    // Event 1 removes the entry, and event 2 renames an existing one. When the entry to rename is
    // missing, the block returns early with no redraw.
    override fun onStatusConfigChanged(network: GlobalNetwork?, statusConfig: NetworkConfig.NetworkStatusConfig?, event: Int) {
      val targetType = getTargetType()
      if ((targetType == Target.Type.TYPE_SCENE || targetType == Target.Type.TYPE_MIX) && network != null) {
        if (this@SimTargetsFragment.network != null && this@SimTargetsFragment.network?.localId == network.localId && statusConfig != null) {
          postIfAlive {
            val target = Target(statusConfig)
            if (1 == event) {
              devices.remove(target)
              reapplySearch()
            }
            else if (2 == event) {
              devices.contains(target).let { contains ->
                if (!contains) {
                  return@postIfAlive
                }
                else {
                  devices[devices.indexOf(target)].rename(statusConfig.name)
                }
              }
            }
            else if (0 == event) {
              if (!devices.contains(target)) {
                devices.add(target)
                reapplySearch()
              }
            }
            refreshTimer?.trigger(0)
          }
        }
      }
    }

    // Handles only TYPE_GROUP lists, not TYPE_MIX, and adds the group only if it is not already
    // present.
    override fun onContentAdded(network: GlobalNetwork?, content: NetworkConfig.ContentTrans?) {
      Logger.debug(logTag, "Received GroupAdded event, groupConf: $content")
      if (getTargetType() == Target.Type.TYPE_GROUP && network != null) {
        if (this@SimTargetsFragment.network != null && this@SimTargetsFragment.network?.localId == network.localId && content != null) {
          postIfAlive {
            val target = Target(content)
            if (!devices.contains(target)) {
              devices.add(target)
              Logger.debug(logTag, "It is not existed in this list, add it into list")
              ((requireView().findViewById<RecyclerView>(
                  ViewIds.rvDevice).adapter) as? PinyinSortAdapter<*>)?.setEntities(devices)
            }
          }
        }
      }
    }

    // Replaces the entry both in devices and in the adapter's entities. These can be different
    // lists when a filter is active, so each is looked up separately.
    override fun onContentChanged(network: GlobalNetwork?, content: NetworkConfig.ContentTrans?, event: Int) {
      val targetType = getTargetType()
      if ((targetType == Target.Type.TYPE_GROUP || targetType == Target.Type.TYPE_MIX) && network != null) {
        if (this@SimTargetsFragment.network != null && this@SimTargetsFragment.network?.localId == network.localId && content != null) {
          Logger.debug(logTag, "Group $content changed!")
          postIfAlive {
            val target = Target(content)
            val index = devices.indexOf(target)
            if (index >= 0 && index < devices.size) {
              Logger.debug(logTag, "Replace value when group changed!")
              devices[index] = target
              this@SimTargetsFragment.view?.findViewById<RecyclerView>(ViewIds.rvDevice)?.adapter?.let {
                (it as? PinyinSortAdapter<*>)?.apply {
                  val realIndex = entities.indexOf(target)
                  if (realIndex >= 0) {
                    entities[realIndex] = target
                  }
                  notifyDataSetChanged()
                }
              }
            }
            refreshTimer?.trigger(0)
          }
        }
      }
    }

    // Scene link changes only schedule a redraw for scene and mixed lists.
    override fun onLinkChanged(network: GlobalNetwork?, link: NetworkConfig.NetworkLinkConfig?, event: Int) {
      val targetType = getTargetType()
      if ((targetType == Target.Type.TYPE_SCENE || targetType == Target.Type.TYPE_MIX) && network != null) {
        if (this@SimTargetsFragment.network != null && this@SimTargetsFragment.network?.localId == network.localId && link != null) {
          refreshTimer?.trigger(0)
        }
      }
    }

    // Group membership changes only schedule a redraw.
    override fun onColorAdded(network: GlobalNetwork?, p: NetworkConfig.ColorRecord?) {
      val targetType = getTargetType()
      if ((targetType == Target.Type.TYPE_GROUP || targetType == Target.Type.TYPE_MIX) && network != null) {
        if (this@SimTargetsFragment.network != null && this@SimTargetsFragment.network?.localId == network.localId) {
          refreshTimer?.trigger(0)
        }
      }
    }

    // Event 1 removes the entry, event 2 renames an existing one (returning with no redraw if it
    // is missing), and event 0 adds it for room lists when not already present.
    override fun onAddressChanged(network: GlobalNetwork?, address: NetworkConfig.NetworkAddressConfig?, event: Int) {
      val targetType = getTargetType()
      if ((targetType == Target.Type.TYPE_ROOM || targetType == Target.Type.TYPE_MIX) && network != null) {
        if (this@SimTargetsFragment.network != null && this@SimTargetsFragment.network?.localId == network.localId && address != null) {
          postIfAlive {
            val target = Target(address)
            if (1 == event) {
              devices.remove(target)
              reapplySearch()
            }
            else if (2 == event) {
              devices.contains(target).let { contains ->
                if (!contains) {
                  return@postIfAlive
                }
                else {
                  devices[devices.indexOf(target)].rename(address.name)
                }
              }
            }
            else if (0 == event && targetType == Target.Type.TYPE_ROOM) {
              if (!devices.contains(target)) {
                devices.add(target)
              }
            }
            refreshTimer?.trigger(0)
          }
        }
      }
    }

    // Triple changes only schedule a redraw for room and mixed lists.
    override fun onTripleChanged(network: GlobalNetwork?, triple: NetworkConfig.NetworkTripleConfig?, event: Int) {
      val targetType = getTargetType()
      if ((targetType == Target.Type.TYPE_ROOM || targetType == Target.Type.TYPE_MIX) && network != null) {
        if (this@SimTargetsFragment.network != null && this@SimTargetsFragment.network?.localId == network.localId && triple != null) {
          refreshTimer?.trigger(0)
        }
      }
    }

    // The membership check runs before posting, and the removal is then pushed to the adapter.
    override fun onDeviceRemoved(network: GlobalNetwork?, device: NetworkConfig.DeviceBaseConfig?) {
      if (network != null && this@SimTargetsFragment.network != null && this@SimTargetsFragment.network?.localId == network.localId) {
        if (device != null) {
          Logger.debug(logTag, "DeviceDeleted ${device.deviceName}")
          val target = Target(device)
          if (devices.contains(target)) {
            postIfAlive {
              devices.remove(target)
              ((requireView().findViewById<RecyclerView>(
                  ViewIds.rvDevice).adapter) as? PinyinSortAdapter<*>)?.setEntities(devices)
            }
          }
        }
      }
    }

    // Removes the group only if present and then refreshes the adapter's entities.
    override fun onContentRemoved(network: GlobalNetwork?, content: NetworkConfig.ContentTrans?) {
      Logger.debug(logTag, "Received GroupDeleted event, groupConf: $content")
      val targetType = getTargetType()
      if ((targetType == Target.Type.TYPE_GROUP || targetType == Target.Type.TYPE_MIX) && network != null) {
        if (this@SimTargetsFragment.network != null && this@SimTargetsFragment.network?.localId == network.localId && content != null) {
          postIfAlive {
            val target = Target(content)
            if (devices.contains(target)) {
              devices.remove(target)
              Logger.debug(logTag, "It is existed in this list, remove it")
              ((requireView().findViewById<RecyclerView>(
                  ViewIds.rvDevice).adapter) as? PinyinSortAdapter<*>)?.setEntities(devices)
            }
          }
        }
      }
    }

    // Group membership removals only schedule a redraw.
    override fun onColorRemoved(network: GlobalNetwork?, p: NetworkConfig.ColorRecord?) {
      val targetType = getTargetType()
      if ((targetType == Target.Type.TYPE_GROUP || targetType == Target.Type.TYPE_MIX) && network != null) {
        if (this@SimTargetsFragment.network != null && this@SimTargetsFragment.network?.localId == network.localId) {
          refreshTimer?.trigger(0)
        }
      }
    }

    // Re-reads the current network and reloads the whole list.
    override fun onNetworkUpdated(network: GlobalNetwork?) {
      if (network != null && this@SimTargetsFragment.network != null && this@SimTargetsFragment.network?.localId == network.localId) {
        this@SimTargetsFragment.network = getCurrentNetwork()
        onShown()
      }
    }
  }

  private fun reapplySearch() {
    view?.findViewById<SearchView>(ViewIds.search)?.getSelection<Int>()?.let { s ->
      view?.findViewById<SearchView>(ViewIds.search)?.onChange?.onChange(
          s, searchOptions.indexOf(s),
          requireView().findViewById<EditText>(ViewIds.etWord)!!.text.toString())
    }
  }

  /**
   * Sets the flag that stops further scheduled scrolls and reports state 0 to scrollListener. The
   * method itself makes no scroll call on the RecyclerView.
   */
  private fun scrollToTop() {
    scrolledToTop = true
    scrollListener.onScrollStateChanged(requireView().findViewById<RecyclerView>(ViewIds.rvDevice), 0)
  }

  /**
   * Reading this before onContentViewCreated assigns it throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var scrollListener: RecyclerView.OnScrollListener
}

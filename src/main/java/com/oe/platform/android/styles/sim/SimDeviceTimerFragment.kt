/*
 * Shows the timers of one device, picked by the "shortId" argument, in a single RecyclerView list
 * that mixes four kinds of rows. onViewCreated resolves the network and device, registers a
 * TimerCache listener, asks TimerCache for the device's timers, wires the adapter and then fetches
 * the device's target configs. Two separate results write into the shared items list: loadDevices
 * adds the configs, and DeviceStateUpdate adds the TimerCache timers. Each rebuild removes its own
 * old group plus the placeholder and Target footer, adds its new group, then appends the footer
 * again so it always stays last.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.common.TimerCache
import com.oe.platform.android.entity.Target
import com.oe.platform.android.styles.sim.adapter.LocalTimerAdapter
import com.oe.platform.android.styles.sim.adapter.OnlineTimerAdapter
import com.oe.platform.android.util.ThemeColors
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.wang.avi.AVLoadingIndicatorView
import com.ws.up.frame.ProcCodes
import com.ws.up.frame.UniId
import com.ws.up.frame.device.BaseDevice
import com.ws.up.frame.network.NetworkConfig
import com.ws.utils.logging.Logger
import me.drakeet.multitype.MultiTypeAdapter
import java.util.concurrent.atomic.AtomicInteger

class SimDeviceTimerFragment : BaseFragment() {
    private val tag = SimDeviceTimerFragment::class.java.simpleName
    private var device: BaseDevice? = null
    /**
     * -1 means no device was given, and it stays -1 when the argument is absent.
     */
    private var shortId = -1
    private val deviceManager = TimerCache.getInstance()
    /**
     * The adapter picks the binder for each element by its class, as registered in onViewCreated.
     * This makes the AtomicInteger pendingCount the empty placeholder row and target the footer
     * row.
     */
    private val items: MutableList<Any> = ArrayList()
    /**
     * devices and statusList record which elements of items each source owns, so a refresh can
     * remove exactly those before it adds new ones.
     */
    private val devices: MutableList<NetworkConfig.CreateRunItem> = ArrayList()
    private val statusList: MutableList<TimerCache.TimerItem> = ArrayList()
    private val adapter = MultiTypeAdapter()
    /**
     * Starts with a random-id config so target is never null and can be the footer even when no
     * device is found; it is replaced with the device's own config once the device is found.
     */
    private var target = Target(NetworkConfig.DeviceBaseConfig(UniId.randomId()))
    private val pendingCount = AtomicInteger(0)
    private val deviceListener = DeviceStateListener()

    init {
        // Stable ids are set here, before the adapter is attached; RecyclerView throws if this
        // changes while observers are registered.
        adapter.setHasStableIds(true)
    }

    override fun createContentView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_device_timer, parent, false) as LinearLayout
    }

    override fun needsBottomSpace(): Boolean {
        return false
    }

    override fun onViewDestroyedHook() {
        super.onViewDestroyedHook()
        // Pairs with addListener in onViewCreated, so the shared TimerCache stops calling back
        // into a view that no longer exists.
        deviceManager.removeListener(deviceListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 1、数据校验
        if (network == null) {
            network = currentNetwork
        }

        if (network == null) {
            // Setup ends here: no listener, no adapter and no load, so the screen keeps its
            // inflated state apart from this toast.
            UiUtils.showShortToast(UiUtils.getStringRes(R.string.error_code) + "1004")
            return
        }

        if (device == null) {
            // Throws if the fragment was created without arguments.
            val args = arguments!!
            shortId = args.getInt("shortId", -1)
            if (shortId != -1) {
                device = network!!.getDevice(shortId)
                if (device != null) {
                    target = Target(device!!.currentConfig())
                }
            }
        }

        // 2、添加事件监听
        deviceManager.addListener(deviceListener)

        // 3、开始加载定时器
        if (device != null) {
            // Nothing is returned here; the timers arrive later in
            // DeviceStateListener.onReadSummary.
            deviceManager.loadTimers(device)
        }

        // 4、 UI控制
        // 刷新按钮
        val theme = ThemeColors.getThemeMode()
        val tvTry = requireView().findViewById<TextView>(R.id.tvTry)
        // mutate() gives this view its own drawable state, so the tint does not reach other views
        // that share the same background.
        val tryBg = UiUtils.tintDrawable(theme, tvTry.background.mutate())
        tvTry.background = tryBg
        requireView().findViewById<TextView>(R.id.tvTry).setOnClickListener {
            // Retry shows the loading overlay again and requests the timers again; the target
            // configs are not reloaded.
            showLoading()
        }

        // 列表及适配器
        requireView().findViewById<AVLoadingIndicatorView>(R.id.loading)
            .setIndicatorColor(ThemeColors.getThemeMode())
        requireView().findViewById<AVLoadingIndicatorView>(R.id.loading).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llError).visibility = View.GONE

        adapter.register(NetworkConfig.CreateRunItem::class.java, OnlineTimerAdapter())
        adapter.register(TimerCache.TimerItem::class.java, LocalTimerAdapter())
        adapter.register(Target::class.java, SubTimerItemBinder())
        adapter.register(AtomicInteger::class.java, NoTimerBinder())
        // items is passed by reference, so later in-place edits only need notifyDataSetChanged.
        adapter.setItems(items)
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recycler).addItemDecoration(
            UiUtils.createHorizontalDivider(context)
        )

        // 5、加载定时器列表
        loadDevices()
    }

    override fun isFullScreen(): Boolean {
        return true
    }

    private fun showLoading() {
        requireView().findViewById<RelativeLayout>(R.id.rlLoad).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llError).visibility = View.GONE
        requireView().findViewById<AVLoadingIndicatorView>(R.id.loading).visibility = View.VISIBLE
        if (device != null) {
            deviceManager.loadTimers(device)
        }
    }

    /**
     * Rebuilds the online part of the list from the network's "dev" target configs for this
     * device; without a device it does nothing.
     */
    private fun loadDevices() {
        if (device == null) {
            return
        }

        // The config query runs inside the block given to runBackgroundTask, and the list edits
        // are deferred to postIfAlive.
        runBackgroundTask {
            val configs = network?.getTargetConfigs(device!!.uniId, "dev")
            postIfAlive {
                // A null result leaves the list as it was.
                if (configs != null) {
                    items.removeAll(devices)
                    items.remove(target)
                    items.remove(pendingCount)
                    devices.clear()
                    devices.addAll(configs)
                    items.addAll(devices)

                    // This check runs before the footer is added. With no configs and no timers
                    // the list becomes [pendingCount, target]; with two configs and no timers it
                    // becomes [config, config, target].
                    if (items.isEmpty()) {
                        items.add(pendingCount)
                    }
                    items.add(target)
                    adapter.notifyDataSetChanged()
                }
            }
        }

    }

    inner class DeviceStateListener : TimerCache.TimerListenerAdapter() {
        override fun onReadSummary(result: TimerCache.ReadResult?) {
            super.onReadSummary(result)
            if (result == null) {
                return
            }

            if (result.isSingle) {
                // 单条读取的结果
                return
            }

            // TimerCache is shared, so summaries for other devices are ignored.
            if (result.device != device) {
                return
            }

            // Called directly; DeviceStatePost only passes the UI work on to runOnUiThread.
            DeviceStatePost(result).run()
        }

        private inner class DeviceStatePost(private val result: TimerCache.ReadResult) : Runnable {

            override fun run() {
                runOnUiThread(DeviceStateUpdate())
            }


            inner class DeviceStateUpdate : Runnable {
                override fun run() {
                    Logger.info(tag, "Load timer finish.......")
                    val loading = requireView().findViewById<AVLoadingIndicatorView>(R.id.loading)
                    loading.visibility = View.GONE
                    // Uses the same replace-the-group order as loadDevices, so the configs already
                    // in items stay and only the timer rows change.
                    items.removeAll(statusList)
                    items.remove(target)
                    items.remove(pendingCount)
                    statusList.clear()
                    // Throws if a summary arrives with null items.
                    statusList.addAll(result.items!!)
                    items.addAll(statusList)

                    if (items.isEmpty()) {
                        items.add(pendingCount)
                    }
                    items.add(target)

                    // The list is rebuilt even on failure. On failure the overlay stays up with
                    // the reason text and the retry row; on success the overlay is hidden.
                    if (result.code != ProcCodes.SUCC) {
                        requireView().findViewById<RelativeLayout>(R.id.rlLoad).visibility =
                            View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tvError).text = result.reason
                        requireView().findViewById<LinearLayout>(R.id.llError).visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<RelativeLayout>(R.id.rlLoad).visibility =
                            View.GONE
                    }

                    adapter.notifyDataSetChanged()
                }
            }
        }
    }
}

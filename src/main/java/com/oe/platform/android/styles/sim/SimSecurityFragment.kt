/*
 * Shows the security screen: a status banner and two tabbed pages, a device list and a history
 * list, under a title bar with back and connection-state buttons. onContentViewCreated builds the
 * pager, runs onShown once and subscribes to network changes. Each switch to a network with a
 * different id runs onShown again and refreshes the history page. onShown gathers cameras and
 * alarm triggers in the block given to runBackgroundTask, matches triggers to device configs
 * and adds sensors that have no triggers. It then hands the result to the device page and the
 * banner through runOnUiThread. onDestroyView releases both pages and the network subscription.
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
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.entity.SecurityItem
import com.oe.platform.android.styles.sim.device.SecurityHistoryPage
import com.oe.platform.android.styles.sim.device.SecurityListView
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.TintImageView
import com.ws.up.frame.CoreData
import com.ws.up.frame.UniId
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetworkConfig
import com.ws.up.frame.network.NetworkEventDispatcher
import com.ws.utils.logging.Logger

class SimSecurityFragment : TitleBarFragment() {
    /**
     * Set only when the pager creates page 0; until then, onShown results skip the device page.
     */
    private var cameraPage: SecurityListView? = null
    private var securityPage: SecurityHistoryPage? = null

    /**
     * Switches this fragment to the new network and reloads both pages.
     */
    private val networkListener = object : NetworkEventDispatcher.NoOpNetworkListener() {
        override fun onNetworkReplaced(
            oldNetwork: GlobalNetwork?,
            newNetwork: GlobalNetwork?
        ) {
            super.onNetworkReplaced(oldNetwork, newNetwork)
            // A null new network is ignored, and a switch to a network with the same id does not
            // reload.
            if (newNetwork != null && (oldNetwork == null || newNetwork.localId != oldNetwork.localId)) {
                network = newNetwork
                onShown()
                securityPage?.refresh()
            }
        }
    }

    override fun createTitleBar(): RelativeLayout? {
        // Null while the fragment has no view.
        return view?.findViewById(R.id.rlTitle)
    }

    override fun createContentView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_security, parent, false) as LinearLayout
    }

    override fun onContentViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)
        requireView().findViewById<TintImageView>(R.id.ivBack)?.setOnClickListener { popBackStackSafely() }
        // The tabs are attached before the adapter is set; TabLayout picks up the adapter assigned
        // next and takes the tab labels from getPageTitle.
        requireView().findViewById<TabLayout>(R.id.tabLayout)?.setupWithViewPager(requireView().findViewById(R.id.pager))
        requireView().findViewById<ViewPager>(R.id.pager).adapter = object : PagerAdapter() {
            override fun getCount(): Int {
                return 2
            }

            // The returned view is the page key: isViewFromObject matches it by equality and
            // destroyItem removes it from the container.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                if (position == 0) {
                    val camera = SecurityListView(
                        layoutInflater,
                        container
                    )
                    // Kept so onShown can push data to this page; destroyItem does not clear it.
                    cameraPage = camera
                    camera.getView().layoutParams =
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    container.addView(camera.getView())
                    return camera.getView()
                } else {
                    val page = SecurityHistoryPage(layoutInflater, container)
                    // Kept so the network listener can refresh this page and onDestroyView can
                    // destroy it.
                    securityPage = page
                    container.addView(page.view)
                    return page.view
                }
            }

            override fun getPageTitle(position: Int): String {
                return UiUtils.getStringRes(
                    if (position == 0) R.string.security_device else R.string.security_history
                )
            }

            override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
                container.removeView(any as View)
            }

            override fun isViewFromObject(view: View, any: Any): Boolean {
                return any == view
            }
        }

        // Initial load. The listener registered next handles later network switches and is removed
        // in onDestroyView.
        onShown()
        CoreData.getInstance().networkListeners.add(networkListener)
    }

    override fun onNetworkStatus(
        net: GlobalNetwork,
        isBluetoothConnected: Boolean,
        isGatewayConnected: Boolean,
        isInternetConnected: Boolean
    ) {
        super.onNetworkStatus(
            net,
            isBluetoothConnected,
            isGatewayConnected,
            isInternetConnected
        )
        // Acts only when the title bar contains the state icons.
        if (view?.findViewById<TintImageView>(R.id.ivBleState) != null) {
            // The click handlers are set again on every status report and replace the previous
            // ones; each handler reads the inherited connection flag when it is clicked.
            requireView().findViewById<TintImageView>(R.id.ivBleState).setOnClickListener { view: View? ->
                UiUtils.zoomView(
                    view
                )
                // Starts the link detection before the manual check below.
                CoreData.getInstance().comms.getCommConfig().startDetect()
                if (isConnected) {
                    showToastRes(R.string.bluetooth_already_connected)
                } else {
                    showBluetoothDisconnectedDialog()
                }
            }
            requireView().findViewById<TintImageView>(R.id.ivWifiState).setOnClickListener { view: View? ->
                UiUtils.zoomView(
                    view
                )
                CoreData.getInstance().comms.getCommConfig().startDetect()
                if (isReachable) {
                    showToastRes(R.string.gateway_already_connected)
                } else {
                    showNetworkDisconnectedDialog()
                }
            }
            // Tinting is turned off here because the icon colour comes from choosing either the
            // white drawables or the normal ones below.
            requireView().findViewById<TintImageView>(R.id.ivBleState).setTint(false)
            requireView().findViewById<TintImageView>(R.id.ivWifiState).setTint(false)
            if (TitleBarFragment.isTintEnabled()) {
                requireView().findViewById<TintImageView>(R.id.ivBleState)
                    .setImageResource(if (isBluetoothConnected) R.drawable.ble_connected_white else R.drawable.ble_disconnected_white)
                requireView().findViewById<TintImageView>(R.id.ivWifiState)
                    .setImageResource(if (isGatewayConnected) R.drawable.wifi_connected_white else R.drawable.wifi_disconnected_white)
            } else {
                requireView().findViewById<TintImageView>(R.id.ivBleState)
                    .setImageResource(if (isBluetoothConnected) R.drawable.ble_connected else R.drawable.ble_disconnected)
                requireView().findViewById<TintImageView>(R.id.ivWifiState)
                    .setImageResource(if (isGatewayConnected) R.drawable.wifi_connected else R.drawable.wifi_disconnected)
            }
        }
    }

    /**
     * Rebuilds the device page and the status banner from the fragment's network, or from the
     * current network when that is unset; with neither, nothing changes.
     */
    override fun onShown() {
        var net = network
        if (net == null) {
            net = currentNetwork
        }
        if (net == null) {
            return
        }

        val finalNet = net
        runBackgroundTask {
            val cameraList = finalNet.ipcEzConfigs

            Logger.debug("IpEz", cameraList.toString())

            val triggers = finalNet.getDestConfigs(null, null, null).filter { it.type == "security" }.toMutableList()

            val securityItems: MutableList<SecurityItem> =
                ArrayList()
            val configs =
                HashMap<UniId, NetworkConfig.DeviceBaseConfig>()

            // 用于记录定义的报警设备是否存在
            val itemCounts = HashMap<UniId, Int>()

            // 此处是为了过滤掉网关上不存在的报警设备确保可以正常运行
            val missing: MutableList<NetworkConfig.CreateItem> =
                ArrayList()
            // The first pass resolves each source device once. Triggers whose source has no config
            // are collected and removed on the next line, so later code only sees triggers that
            // can be resolved.
            for (trigger in triggers) {
                if (!configs.containsKey(trigger.srcId)) {
                    val conf = finalNet.getConfigOrLocal(trigger.srcId)
                    if (conf != null) {
                        configs[conf.devId] = conf
                    } else {
                        missing.add(trigger)
                    }
                }
            }
            triggers.removeAll(missing)

            // Example: triggers T1 and T2 both from source A give two items and itemCounts[A] = 2,
            // while a sensor B with no trigger never appears in itemCounts.
            for (trigger in triggers) {
                val conf = configs[trigger.srcId]
                if (conf != null) {
                    securityItems.add(SecurityItem(conf, trigger))
                    itemCounts[trigger.srcId] = (itemCounts[trigger.srcId] ?: 0) + 1
                }
            }

            // Alarm sensors (smoke, water, gas) that no trigger uses still get one row with a null
            // trigger. In the example above, B is added once and A is not added again.
            arrayOf(
                NetworkConfig.DeviceTypes.SensorTypes.smog,
                NetworkConfig.DeviceTypes.SensorTypes.flooding,
                NetworkConfig.DeviceTypes.SensorTypes.coalGas,
                NetworkConfig.DeviceTypes.SensorTypes.naturalGas
            ).forEach { type ->
                val configsOfType =
                    finalNet.getConfigsOfType(type)
                if (configsOfType != null) {
                    for (conf in configsOfType) {
                        if ((itemCounts[conf.devId] ?: 0) < 1) {
                            securityItems.add(SecurityItem(conf, null))
                        }
                    }
                }
            }

            // The results go back to the UI thread. The banner lookups use view?., so they are
            // skipped if the view is gone by then.
            runOnUiThread {
                if (cameraPage != null) {
                    cameraPage!!.updateData(cameraList, securityItems, itemCounts)
                }

                // The banner is green when there is at least one camera or one resolvable trigger;
                // sensors without triggers alone leave it red. Example: 0 cameras and 3 triggers
                // that are all missing gives a red banner.
                val isNormal = !cameraList.isEmpty() || !triggers.isEmpty()
                if (isNormal) {
                    view?.findViewById<LinearLayout>(R.id.llStatus)
                        ?.setBackgroundColor(UiUtils.getColor(R.color.safeGreen))
                    view?.findViewById<ImageView>(R.id.ivStatus)
                        ?.setImageResource(R.drawable.security_safe)
                    view?.findViewById<TextView>(R.id.tvStatus)
                        ?.setText(R.string.safety_protection)
                } else {
                    view?.findViewById<LinearLayout>(R.id.llStatus)
                        ?.setBackgroundColor(UiUtils.getColor(R.color.red))
                    view?.findViewById<ImageView>(R.id.ivStatus)
                        ?.setImageResource(R.drawable.no_security)
                    view?.findViewById<TextView>(R.id.tvStatus)
                        ?.setText(R.string.no_protection)
                }
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases both pages and removes the network subscription made in onContentViewCreated.
        if (cameraPage != null) {
            cameraPage!!.stop()
        }
        securityPage?.stop()
        CoreData.getInstance().networkListeners.remove(networkListener)
    }
}

/*
 * Shows one room: its title, its devices and nodes in a RoomPage, and Bluetooth and gateway status
 * icons in the title bar. createContentView reads the room id and corner flag, inserts the page's
 * refresh layout after the title bar, loads the room and registers networkListener. The listener
 * keeps the title and room header in step when the current network reports a change to this room's
 * config. onViewDestroyedHook unregisters it and stops the page, and roomConfig is shared between
 * loadRoom and the listener.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.entity.Target
import com.oe.platform.android.styles.sim.device.RoomPage
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.TintImageView
import com.ws.up.frame.CoreData
import com.ws.up.frame.UniId
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetworkConfig
import com.ws.up.frame.network.NetworkEventDispatcher

/**
 * 单个房间Fragment
 */
class SingleRoomFragment : TitleBarFragment() {

	//数据
	private var roomPanel: RoomPage? = null
	/**
	 * Placeholder built from random ids and an empty name until loadRoom swaps in the room's
	 * profile; the listener compares incoming configs against it.
	 */
	private var roomConfig = NetworkConfig.NetworkAddressConfig(UniId.randomId(), UniId.randomId(), "", 0)

	private inner class NetworkListener: NetworkEventDispatcher.NoOpNetworkListener() {

		override fun onAddressChanged(network: GlobalNetwork?, config: NetworkConfig.NetworkAddressConfig?, i: Int) {
            super.onAddressChanged(network, config, i)
            // Events from any network other than the current one, or without a config, are
            // ignored.
            if (network!=CoreData.getInstance().getCurrentNetwork()) {
                return
            }
            if (config==null) {
                return
            }
            if (config==roomConfig) {
                postIfAlive {
                    val tvTitle = requireView().findViewById<TextView>(ViewIds.tvTitle)
                    tvTitle.text = config.name
                    // Only custIcon is copied into roomConfig while the name goes to the title
                    // view, so the header refresh picks up the new icon.
                    roomConfig.custIcon = config.custIcon
                    roomPanel?.refreshRoomHeader()
                }
            }
        }
    }
    private val networkListener = NetworkListener()

	private fun loadRoom(titleView: TextView?, id: UniId, page: RoomPage) {
        // Nothing is loaded if there is no network or the id has no profile, leaving roomConfig as
        // the placeholder.
        val local = network?: return
        val rules = local.getProfile(id)?: return
        val devices = local.getSubItems(id)
        val ls = ArrayList<Target>()
        devices.forEach {
            // Each sub item can add up to two targets, one from its config or local entry and one
            // from its node config.
            local.getConfigOrLocal(it.targetID)?.let{ src ->
                ls.add(Target(src))
            }
            local.getNodeConfig(it.targetID)?.let{ src ->
                ls.add(Target(src))
            }
        }
        // The results are applied on the UI thread; with no activity attached they are dropped.
        activity?.runOnUiThread {
            roomConfig = rules
            titleView?.text = rules.name
            page.setRoomData(rules, ls)
        }
    }
	
	override fun createTitleBar(): RelativeLayout? {
		return view?.findViewById(ViewIds.rlTitle)
	}

	override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
		val ui = inflater.inflate(R.layout.frag_sim_single_room, container, false) as LinearLayout

		val uid = arguments!!.getString("uniId", "")
		val roomid = UniId(uid)
		val corner = arguments!!.getBoolean("corner", false)
        ui?.findViewById<TintImageView>(ViewIds.ivBack)?.setOnClickListener {
            popBackStackSafely()
        }

		val panel = RoomPage(inflater, container, corner)

		roomPanel = panel
		val refreshLayout = panel.getView()
		refreshLayout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

		val titleLayout = ui.findViewById<RelativeLayout>(ViewIds.rlTitle)
		// indexOfChild returns -1 when titleLayout is null or not a direct child of ui, so the
		// page then goes in at index 0; otherwise it sits right after the title bar.
		ui.addView(refreshLayout, ui.indexOfChild(titleLayout)+1)

        val tvTitle = ui.findViewById<TextView>(ViewIds.tvTitle)
		loadRoom(tvTitle, roomid, panel)
        // Registered here and removed in onViewDestroyedHook, so each view creation is paired with
        // that hook.
        CoreData.getInstance().networkListeners.add(networkListener)
		return ui
	}
    /**
     * 网络连接状态改变时回调此函数。
     *
     * @param network GlobalNetwork
     * @param connectedBluetooth Boolean
     * @param connectedGateway Boolean
     * @param connectedExtra Boolean
     */
    override fun onNetworkStatus(network: GlobalNetwork, connectedBluetooth: Boolean, connectedGateway: Boolean, connectedExtra: Boolean) {
        super.onNetworkStatus(network, connectedBluetooth, connectedGateway, connectedExtra)
        val ivBleState = view?.findViewById<TintImageView>(ViewIds.ivBleState)
        if (ivBleState==null) {
            return
        }
        // Click listeners are set again on every status callback; each click starts the link
        // detection before checking the state.
        ivBleState.setOnClickListener {
            UiUtils.zoomView(it)
            CoreData.getInstance().comms.getCommConfig().startDetect()
            if (isConnected()) {
                showToastRes(R.string.bluetooth_already_connected)
            } else {
                showBluetoothDisconnectedDialog()
            }
        }

        val ivWifiState = requireView().findViewById<TintImageView>(ViewIds.ivWifiState)
        ivWifiState.setOnClickListener {
            UiUtils.zoomView(it)
            CoreData.getInstance().comms.getCommConfig().startDetect()
            if (isReachable()) {
                showToastRes(R.string.gateway_already_connected)
                UiUtils.showNetworkInfo(this@SingleRoomFragment)
            } else {
                showNetworkDisconnectedDialog()
            }
        }

        // Tinting is turned off, and the white icon variants are picked instead when isTintEnabled
        // is true.
        ivBleState.setTint(false)
        ivWifiState.setTint(false)
        if (isTintEnabled()) {
            ivBleState.setImageResource(if (connectedBluetooth) R.drawable.ble_connected_white else R.drawable.ble_disconnected_white)
            ivWifiState.setImageResource(if (connectedGateway) R.drawable.wifi_connected_white else R.drawable.wifi_disconnected_white)
        } else {
            ivBleState.setImageResource(if (connectedBluetooth) R.drawable.ble_connected else R.drawable.ble_disconnected)
            ivWifiState.setImageResource(if (connectedGateway) R.drawable.wifi_connected else R.drawable.wifi_disconnected)
        }
    }
    override fun onViewDestroyedHook() {
        // The listener is removed before the superclass hook runs, and the page is stopped after
        // it.
        CoreData.getInstance().networkListeners.remove(networkListener)
        super.onViewDestroyedHook()
        roomPanel?.stop()
    }
    override fun onPrepare() {
		super.onPrepare()
        roomPanel?.releaseHelper()
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}
	
	override fun onInit() {
		super.onInit()
		roomPanel?.scrollToTop()
    }
}

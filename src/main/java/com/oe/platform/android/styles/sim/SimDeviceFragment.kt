/*
 * Shows the scene page in a title-bar fragment and keeps its Bluetooth and gateway status icons in
 * step. createContentView builds a SimScenePage and wires the back button, the add-scene button
 * and both status icons. createTitleBar reuses the page's rlTitle. onNetworkStatus repaints the
 * icons from the ble and mqtt flags whenever the base class reports a status. page stays null
 * until createContentView runs, so later uses guard against null.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.constant.Global
import com.oe.platform.android.styles.sim.device.SimScenePage
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.TintImageView
import com.ws.up.frame.CoreData
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetworkConfig

class SimDeviceFragment : TitleBarFragment() {
    private var page: SimScenePage? = null
    /**
     * Falls back to a new empty LinearLayout when page is not built yet or has no rlTitle, so a
     * view is always returned.
     */
    override fun createTitleBar() = page?.getView()?.run { findViewById<RelativeLayout>(R.id.rlTitle) } ?: LinearLayout(context)

    override fun createContentView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): LinearLayout {
        val pageInfo = SimScenePage(inflater, container)
        page = pageInfo
        pageInfo.getView().findViewById<TintImageView>(ViewIds.ivBack).let { ivBack ->
            ivBack.setOnClickListener {
                popBackStackSafely()
            }
        }
        pageInfo.getView().findViewById<TintImageView>(ViewIds.ivAdd).setOnClickListener {
            // A non-null result is stored through Global.setPendingValue, and its sceneID is
            // passed as the uniId string, so SceneEditFragment receives both; a null result opens
            // nothing.
            SdkUtil.showCreateSceneDialog(network, object : SdkUtil.SceneResultCallback {
                override fun onResult(status: NetworkConfig.NetworkStatusConfig?) {
                    if (status == null) return
                    val bundle = Bundle()
                    bundle.putString("uniId", status.sceneID.toString())
                    Global.setPendingValue(status)
                    openFragmentWith(SceneEditFragment::class.java, bundle)
                }
            })
        }
        pageInfo.getView().findViewById<TintImageView>(ViewIds.ivBleState)
            .setOnClickListener { view ->
                UiUtils.zoomView(view)
                // Each icon tap asks the monitor to refresh and then reports the state. If the
                // link is already up it shows a toast; otherwise it shows the matching
                // disconnected dialog.
                CoreData.getInstance().comms.detector.startDetectDelayed(3000L)
                if (isConnected())
                    showToastRes(R.string.bluetooth_already_connected)
                else
                    showBluetoothDisconnectedDialog()
            }
        pageInfo.getView().findViewById<TintImageView>(ViewIds.ivWifiState)
            .setOnClickListener { view ->
                UiUtils.zoomView(view)
                CoreData.getInstance().comms.detector.startDetectDelayed(3000L)
                if (isReachable())
                    showToastRes(R.string.gateway_already_connected)
                else
                    showNetworkDisconnectedDialog()
            }
        return pageInfo.getView() as LinearLayout
    }

    override fun onNetworkStatus(
        net: GlobalNetwork,
        ble: Boolean,
        mqtt: Boolean,
        auth: Boolean
    ) {
        super.onNetworkStatus(net, ble, mqtt, auth)
        // Returns early when the page, its view or the Bluetooth icon is missing, so status
        // reports that arrive before createContentView are ignored.
        val info = page ?: return
        val view = info.getView() ?: return
        val ivBleState = view.findViewById<TintImageView>(ViewIds.ivBleState)?.apply { setTint(false) }
            ?: return
        val ivWifiState = page!!.getView().findViewById<TintImageView>(ViewIds.ivWifiState).apply { setTint(false) }
        // White icon variants are used when tint is enabled. For example, ble true and mqtt false
        // with tint give ble_connected_white and wifi_disconnected_white.
        if (isTintEnabled()) {
            ivBleState.setImageResource(if (ble) R.drawable.ble_connected_white else R.drawable.ble_disconnected_white)
            ivWifiState.setImageResource(if (mqtt) R.drawable.wifi_connected_white else R.drawable.wifi_disconnected_white)
        } else {
            ivBleState.setImageResource(if (ble) R.drawable.ble_connected else R.drawable.ble_disconnected)
            ivWifiState.setImageResource(if (mqtt) R.drawable.wifi_connected else R.drawable.wifi_disconnected)
        }
    }

    override fun onPaused() {
        super.onPaused()
        page?.onStop()
    }

    override fun onResumed() {
        super.onResumed()
        page?.onStart()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The page is released together with the view it created in createContentView.
        page?.stop()
    }
}

/*
 * Shows a fan light's on/off switch and four gear buttons for the device whose shortId comes in
 * the arguments. Each tap sends a BitCommandContext through SdkUtil, and device state is mirrored
 * back onto the buttons. Taps stamp switchClickTime or gearClickTime, which the network listener
 * checks so that state arriving within 2000 ms of a tap does not override what the user just
 * chose. networkListener is passed to CoreData.getInstance().networkListeners.add when the view is created and to
 * CoreData.getInstance().networkListeners.remove in onViewDestroyedHook, and its view updates go through postIfAlive.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.white.neutral.R
import com.ws.up.frame.CoreData
import com.ws.up.frame.actions.BitCommandContext
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetworkConfig
import com.ws.up.frame.network.NetworkEventDispatcher
import com.ws.utils.logging.Logger

class FanLightFragment : BaseFragment() {

    /**
     * Device address read from the "shortId" argument, where Bundle.getInt gives 0 if the key is
     * absent; both outgoing commands and the listener's event filter use it.
     */
    private var shortId = 0
    /**
     * Millisecond timestamps of the last local tap, kept apart so a switch tap only holds back
     * switch updates and a gear tap only holds back gear updates.
     */
    private var switchClickTime: Long = 0
    private var gearClickTime: Long = 0

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): LinearLayout = inflater.inflate(R.layout.frag_sim_fan_light, container, false) as LinearLayout

    override fun isFullScreen(): Boolean = true

    override fun needsBottomSpace(): Boolean = false

    override fun onViewDestroyedHook() {
        super.onViewDestroyedHook()

        // Passes the same listener object that onViewCreated gave to CoreData.getInstance().networkListeners.add, so both
        // calls must use this one field instance.
        CoreData.getInstance().networkListeners.remove(networkListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        shortId = requireArguments().getInt("shortId")

        val listener = object: View.OnClickListener {
            override fun onClick(v: View?) {
                switchClickTime = System.currentTimeMillis()
                v!!.isSelected = true
                // Whichever of tvOn and tvOff was tapped becomes selected and the other is
                // cleared, so exactly one of the pair shows as selected.
                val id = if (v == requireView().findViewById<TextView>(ViewIds.tvOn)) ViewIds.tvOff else ViewIds.tvOn
                requireView().findViewById<TextView>(id).isSelected = false
                // First argument 8, with value 8 for tvOn and 0 for tvOff; the listener later
                // tests the same 8 bit of deviceTime to decide which button to show.
                val ctx = BitCommandContext(8, if(v == requireView().findViewById<TextView>(ViewIds.tvOn)) 8 else 0)
                SdkUtil.sendAction(shortId, ctx)
            }
        }

        requireView().findViewById<TextView>(ViewIds.tvOn).setOnClickListener(listener)
        requireView().findViewById<TextView>(ViewIds.tvOff).setOnClickListener(listener)

        val textViews = arrayOf(
                requireView().findViewById<TextView>(ViewIds.tv3Gear),
                requireView().findViewById(ViewIds.tv2Gear),
                requireView().findViewById(ViewIds.tv1Gear),
                requireView().findViewById(ViewIds.tv0Gear))

        val gearClickListener = object: View.OnClickListener {
            override fun onClick(v: View?) {
                gearClickTime = System.currentTimeMillis()
                // Gear buttons map to single bits: tv3Gear 4, tv2Gear 2, tv1Gear 1, while tv0Gear
                // falls to the else branch and sends 0.
                val value = when(v) {
                    requireView().findViewById<TextView>(ViewIds.tv3Gear) -> 4
                    requireView().findViewById<TextView>(ViewIds.tv2Gear) -> 2
                    requireView().findViewById<TextView>(ViewIds.tv1Gear) -> 1
                    else -> 0
                }
                val ctx = BitCommandContext(7, value)
                SdkUtil.sendAction(shortId, ctx)

                // Selection follows the tapped view at once, without waiting for the device to
                // report back.
                for (tv in textViews) {
                    tv.isSelected = v == tv
                }
            }
        }

        for (tv in textViews) {
            tv.setOnClickListener(gearClickListener)
        }

        CoreData.getInstance().networkListeners.add(networkListener)
    }

    private val networkListener = object: NetworkEventDispatcher.NoOpNetworkListener() {
        override fun onDeviceStatusChanged(
                network: GlobalNetwork?,
                config: NetworkConfig.DeviceBaseConfig?,
                type: Int
        ) {
            // Events for another network, without a config, or for another device are dropped, and
            // nothing runs while the fragment's network is unset.
            if (this@FanLightFragment.network == null || network != this@FanLightFragment.network ||
                    config == null || config.shortId != shortId) {
                return
            }

            val device = this@FanLightFragment.network!!.getDevice(shortId)

            if (device != null) {
                // deviceTime is read once here and captured, so the posted runnable shows the
                // value seen when the event arrived.
                val state = device.deviceTime

                postIfAlive(object:Runnable {
                    override fun run() {
                        // device state is ignored for 2 s after a local click
                        if (System.currentTimeMillis() - switchClickTime >= 2000) {
                            if (state and 8 != 0L) {
                                requireView().findViewById<TextView>(ViewIds.tvOn).isSelected = true
                                requireView().findViewById<TextView>(ViewIds.tvOff).isSelected = false
                            } else {
                                requireView().findViewById<TextView>(ViewIds.tvOn).isSelected = false
                                requireView().findViewById<TextView>(ViewIds.tvOff).isSelected = true
                            }
                        }

                        Logger.debug("FanLight", "MultiOnOff: " + state)

                        // Gear display is left alone for 2000 ms after a gear tap: a tap at 10000
                        // ms and an event at 11500 ms give 1500 and return, though the switch
                        // update above has already run.
                        if (System.currentTimeMillis() - gearClickTime < 2000) {
                            return
                        }

                        // A state of -1 skips only the gear display; the switch block above has
                        // already acted on it.
                        if (state == -1L) {
                            return
                        }

                        var value = true
                        // Ordered so index i tests bit 1 shl i, giving tv1Gear bit 1, tv2Gear bit
                        // 2 and tv3Gear bit 4, the same values the gear buttons send.
                        val textViews = arrayOf(
                                requireView().findViewById<TextView>(ViewIds.tv1Gear),
                                requireView().findViewById(ViewIds.tv2Gear),
                                requireView().findViewById(ViewIds.tv3Gear))
                        for (i in textViews.indices) {
                            val tv = textViews[i]
                            if ((state and (1L shl i)) != 0L) {
                                tv.isSelected = true
                                value = false
                            } else {
                                tv.isSelected = false
                            }

                        }
                        // tv0Gear is selected only when none of the three low bits is set: state 4
                        // selects tv3Gear and clears tv0Gear, and state 0 selects tv0Gear alone.
                        // Several set bits select several gear buttons.
                        requireView().findViewById<TextView>(ViewIds.tv0Gear).isSelected = value
                    }
                })
            }

        }
    }
}

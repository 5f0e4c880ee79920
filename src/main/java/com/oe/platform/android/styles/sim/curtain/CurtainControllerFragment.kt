/*
 * Shows a two-part curtain control screen and turns each button tap into a one-byte action for the
 * device named by the "shortId" argument. onViewCreated resolves the device and binds every button
 * to onClick. onClick animates the tapped view, resizes the drawn curtain or screen image, picks
 * the action byte and sends it through SdkUtil. The correction button instead opens
 * CurtainCorrectFragment with the same shortId.
 */
package com.oe.platform.android.styles.sim.curtain

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.ws.up.frame.actions.OnOffContext
import com.ws.up.frame.device.BaseDevice
import com.ws.up.frame.network.NetworkConfig

class CurtainControllerFragment : BaseFragment(), View.OnClickListener {

    /**
     * Action bytes: the upper hex digit follows the group in the name (0 all, 1 floor, 2 sky) and
     * the lower digit the motion (0 close, 1 open, 3 pause), so 0x21 is sky open.
     */
    companion object {
        private const val ACTION_ALL_OPEN = 0x01.toByte()
        private const val ACTION_ALL_CLOSE = 0x00.toByte()
        private const val ACTION_FLOOR_OPEN = 0x11.toByte()
        private const val ACTION_FLOOR_CLOSE = 0x10.toByte()
        private const val ACTION_SKY_OPEN = 0x21.toByte()
        private const val ACTION_SKY_CLOSE = 0x20.toByte()
        private const val ACTION_FLOOR_PAUSE = 0x13.toByte()
        private const val ACTION_SKY_PAUSE = 0x23.toByte()
        private const val ACTION_ALL_PAUSE = 0x03.toByte()
    }

    /**
     * Set once in onViewCreated; if the lookup yields null, onClick still redraws but sends
     * nothing.
     */
    private var device: BaseDevice? = null
    // Full width of the drawn curtain, measured the first time it is needed
    private var curtainWidth: Int = -1

    /**
     * Collapses ivCurtain to width 0 when closed is true and otherwise restores curtainWidth;
     * assigning layoutParams back is what makes the view lay out again with the new width.
     */
    private fun setCurtainClosed(closed: Boolean) {
        if (curtainWidth == -1) {
            curtainWidth = requireView().findViewById<ImageView>(ViewIds.ivCurtain).width
        }
        val params = requireView().findViewById<ImageView>(ViewIds.ivCurtain).layoutParams
        params.width = if (closed) 0 else curtainWidth
        requireView().findViewById<ImageView>(ViewIds.ivCurtain).layoutParams = params
    }

    /**
     * Same as setCurtainClosed but for ivScreen; if it runs first, ivScreen's current width
     * becomes the shared curtainWidth.
     */
    private fun setScreenClosed(closed: Boolean) {
        if (curtainWidth == -1) {
            curtainWidth = requireView().findViewById<ImageView>(ViewIds.ivScreen).width
        }
        val params = requireView().findViewById<ImageView>(ViewIds.ivScreen).layoutParams
        params.width = if (closed) 0 else curtainWidth
        requireView().findViewById<ImageView>(ViewIds.ivScreen).layoutParams = params
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): LinearLayout = inflater.inflate(R.layout.frag_sim_curtain_controller, container, false) as LinearLayout

    /**
     * Uses the fragment's network, falling back to the current one; with neither, or with no
     * arguments, no listener is bound and the screen does nothing. A missing shortId reads as 0.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val network = network ?: getCurrentNetwork()
        if (network != null) {
            arguments?.let {
                val shortId = it.getInt("shortId", 0)
                device = network.getDevice(shortId)
                // Curtain2 devices hide both control rows, though their listeners are still bound
                // below.
                if (device?.currentConfig()?.resolvedType == NetworkConfig.DeviceTypes.AccessTypes.curtainController2) {
                    requireView().findViewById<LinearLayout>(ViewIds.llControl1)?.visibility = View.GONE
                    requireView().findViewById<LinearLayout>(ViewIds.llControl2)?.visibility = View.GONE
                }
                requireView().findViewById<ImageView>(ViewIds.ivOpen1).setOnClickListener(this)
                requireView().findViewById<ImageView>(ViewIds.ivOpen2).setOnClickListener(this)
                requireView().findViewById<ImageView>(ViewIds.ivClose1).setOnClickListener(this)
                requireView().findViewById<ImageView>(ViewIds.ivClose2).setOnClickListener(this)
                requireView().findViewById<ImageView>(ViewIds.ivPause1).setOnClickListener(this)
                requireView().findViewById<ImageView>(ViewIds.ivPause2).setOnClickListener(this)
                requireView().findViewById<TextView>(ViewIds.tvAllOpen).setOnClickListener(this)
                requireView().findViewById<TextView>(ViewIds.tvAllClose).setOnClickListener(this)
                requireView().findViewById<ImageView>(ViewIds.ivAllPause).setOnClickListener(this)
                // Passes the same shortId on so the correction screen addresses the same device.
                requireView().findViewById<TextView>(ViewIds.tvCorrect).setOnClickListener {
                    val args = Bundle()
                    args.putInt("shortId", shortId)
                    openFragmentWith(CurtainCorrectFragment::class.java, args)
                }
            }
        }
    }

    override fun needsBottomSpace(): Boolean = false

    override fun isFullScreen(): Boolean = true

    /**
     * Each branch compares the tapped view with the view found by id, updates the drawing where it
     * has one and yields the action byte; pause branches leave the drawing alone. Example: tapping
     * tvAllOpen calls setScreenClosed(true) and setCurtainClosed(true) and sends 0x01.
     */
    override fun onClick(v: View) {
        UiUtils.zoomView(v)
        // Any other view reaching here throws, so every listener bound in onViewCreated needs its
        // own branch.
        val action = when (v) {
            requireView().findViewById<ImageView>(ViewIds.ivClose1) -> {
                setCurtainClosed(false)
                ACTION_FLOOR_CLOSE
            }
            requireView().findViewById<ImageView>(ViewIds.ivOpen1) -> {
                setCurtainClosed(true)
                ACTION_FLOOR_OPEN
            }
            requireView().findViewById<ImageView>(ViewIds.ivPause1) -> ACTION_FLOOR_PAUSE
            requireView().findViewById<ImageView>(ViewIds.ivClose2) -> {
                setScreenClosed(false)
                ACTION_SKY_CLOSE
            }
            requireView().findViewById<ImageView>(ViewIds.ivOpen2) -> {
                setScreenClosed(true)
                ACTION_SKY_OPEN
            }
            requireView().findViewById<ImageView>(ViewIds.ivPause2) -> ACTION_SKY_PAUSE
            requireView().findViewById<TextView>(ViewIds.tvAllClose) -> {
                setScreenClosed(false)
                setCurtainClosed(false)
                ACTION_ALL_CLOSE
            }
            requireView().findViewById<TextView>(ViewIds.tvAllOpen) -> {
                setScreenClosed(true)
                setCurtainClosed(true)
                ACTION_ALL_OPEN
            }
            requireView().findViewById<ImageView>(ViewIds.ivAllPause) -> ACTION_ALL_PAUSE
            else -> throw IllegalAccessException("Bind click event but not implement!")
        }
        // The drawing has already changed at this point whether or not a device was resolved.
        device?.let {
            SdkUtil.sendAction(it.shortId, OnOffContext(action))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

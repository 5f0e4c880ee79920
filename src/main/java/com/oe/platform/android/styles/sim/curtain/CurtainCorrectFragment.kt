/*
 * Offers correction for the curtain device whose "shortId" is read from the arguments in
 * onContentViewCreated, before any tap. Correction taps send a one-byte OnOffContext through the
 * device view's ensureConnected, run on the serial pool off the main thread. Open and close taps
 * send a boolean action straight through SdkUtil, and back and finish close the screen.
 */
package com.oe.platform.android.styles.sim.curtain

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.TintImageView
import com.ws.up.frame.actions.OnOffContext
import com.ws.utils.Schedulers

class CurtainCorrectFragment : TitleBarFragment(), View.OnClickListener {

    private var shortId: Int = 0

    /**
     * Tags the title bar with true before handing it to TitleBarFragment.
     */
    override fun createTitleBar(): ViewGroup? {
        requireView().findViewById<RelativeLayout>(ViewIds.rlTitle).tag = true
        return requireView().findViewById<RelativeLayout>(ViewIds.rlTitle)
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): LinearLayout = inflater.inflate(R.layout.frag_sim_curtain_correct, container, false) as LinearLayout

    override fun onContentViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)
        arguments?.let {
            // Stays 0 when the argument is absent.
            shortId = it.getInt("shortId", 0)
        }
        requireView().findViewById<TintImageView>(ViewIds.ivBack).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.tvSwitchCorrect).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.tvPositionCorrect).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivOpen).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivClose).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.tvFinish).setOnClickListener(this)
    }

    /**
     * Views without a branch here are ignored.
     */
    override fun onClick(v: View) {
        when (v) {
            requireView().findViewById<TintImageView>(ViewIds.ivBack),
            requireView().findViewById<TextView>(ViewIds.tvFinish) -> popBackStackSafely()
            requireView().findViewById<TextView>(ViewIds.tvSwitchCorrect),
            requireView().findViewById<TextView>(ViewIds.tvPositionCorrect) -> {
                scaleOnPress(v)
                // Nothing is sent if the network or its device view for shortId is null.
                Schedulers.getSerialPool().execute {
                    network?.getDeviceView(shortId)?.ensureConnected(
                        OnOffContext(
                            // 4: switch correction, 5: position correction
                            if (v == view?.findViewById<TextView>(ViewIds.tvSwitchCorrect))
                                4.toByte()
                            else 5.toByte()
                        )
                    )
                }
            }
            requireView().findViewById<ImageView>(ViewIds.ivOpen),
            requireView().findViewById<ImageView>(ViewIds.ivClose) -> {
                // true for ivOpen and false for ivClose; unlike the correction commands this goes
                // straight to SdkUtil without ensureConnected.
                SdkUtil.sendAction(shortId, OnOffContext(v == requireView().findViewById<ImageView>(ViewIds.ivOpen)))
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

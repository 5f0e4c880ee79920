/*
 * Shows a doorbell screen for one device. Tapping the bell icon animates it and sends an
 * OnOffContext(true) action to the device's short id through SdkUtil. The background and icon
 * colors depend on whether the title bar is white.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.common.AppSettings
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.ws.up.frame.actions.OnOffContext

/**
 * 门铃
 *
 */
class BellFragment : BaseFragment() {
    /**
     * Stays 0 when no arguments are supplied.
     */
    private var shortId = 0

    override fun createContentView(
        inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?
    ): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_bell, parent, false) as LinearLayout
    }

    fun getShortId() = shortId

    override fun needsBottomSpace() = false

    override fun isFullScreen() = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing argument bundle keeps the current value. A bundle without the key yields
        // getInt's default of 0.
        shortId = arguments?.getInt("shortId") ?: shortId

        requireView().findViewById<ImageView>(ViewIds.ivBell).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                UiUtils.zoomView(v)

                // getShortId is read at click time, so it uses the id stored in the field above.
                SdkUtil.sendAction(getShortId(), OnOffContext(true))
            }
        })

        with(view) {
            // A white title bar gives the simplicity background with icons tinted in the default
            // icon color. Otherwise the page takes the title color with white icons.
            if (AppSettings.isTitleBarWhite()) {
                setBackgroundColor(UiUtils.getColor(R.color.simplicityBackground))

                requireView().findViewById<ImageView>(ViewIds.ivBell).also {
                    val c = UiUtils.getColor(R.color.simIconDefaultColor)
                    // Both the image drawable and the background drawable are tinted, so the icon
                    // and its backdrop stay the same color.
                    it.setImageDrawable(UiUtils.tintDrawable(c, it.drawable))
                    it.background = UiUtils.tintDrawable(c, it.background)
                }
            } else {
                setBackgroundColor(AppSettings.getTitleColor())

                requireView().findViewById<ImageView>(ViewIds.ivBell).also {
                    val c = UiUtils.getColor(R.color.white)
                    it.setImageDrawable(UiUtils.tintDrawable(c, it.drawable))
                    it.background = UiUtils.tintDrawable(c, it.background)
                }
            }
        }
    }
}

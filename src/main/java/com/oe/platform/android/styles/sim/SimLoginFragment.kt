/*
 * Hosts a SimLoginPage as a full-screen login screen and wires its buttons. createContentView
 * builds the page and adds a status-bar-height strip above it. It shows the back button only when
 * the back stack has entries, and it sends the forgot-password and register links to
 * PasswordFragment with a mode argument. The page receives navLogin, which opens
 * LoadUserDataFragment, and the page is stopped in onDestroy.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.graphics.Color
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.common.AppSettings
import com.oe.platform.android.styles.sim.device.SimLoginPage
import com.oe.platform.android.util.UiUtils

class SimLoginFragment : BaseFragment() {
    /**
     * Set in createContentView; the lifecycle callbacks below throw if they run before it is set.
     */
    private lateinit var page: SimLoginPage
    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): LinearLayout {
        // Passed into the page, which decides when to run it.
        val navLogin = Runnable {
            navigateToFragmentEx(
                LoadUserDataFragment::class.java,
                null,
                false,
                true
            )
        }
        page = SimLoginPage(inflater.context, childFragmentManager, navLogin, container)

        // Because isFullScreen returns true, a translucent black strip as tall as the status bar
        // is inserted at index 0, above the page content.
        val padTop = AppSettings.getStatusBarHeight()
        val paddingView = View(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                padTop
            )
            setBackgroundColor(Color.parseColor("#99000000"))
        }
        (page.getView() as LinearLayout).addView(paddingView, 0)

        // A null fragmentManager counts as an empty back stack, so the back button is then hidden.
        val backStack = fragmentManager?.backStackEntryCount ?: 0
        page.getView()?.findViewById<ImageView>(ViewIds.ivBack)?.let { ivBack ->
            val backVisibility: Int
            // With no back stack, the title gets 16dp of left padding to take the place of the
            // hidden back button.
            if (backStack < 1) {
                page.getView()?.findViewById<TextView>(ViewIds.tvTitle)
                    ?.setPadding(UiUtils.dpToPx(16f), 0, 0, 0)
                backVisibility = View.GONE
            } else
                backVisibility = View.VISIBLE
            ivBack.visibility = backVisibility
        }
        page.getView().findViewById<ImageView>(ViewIds.ivBack)
            ?.setOnClickListener { popBackStackSafely() }
        page.getView().findViewById<TextView>(ViewIds.tvForget)?.setOnClickListener {
            val bundle = Bundle()
            // The two links open the same fragment and differ only in the mode value.
            bundle.putInt("mode", PasswordFragment.companion.resetMode)
            openFragmentWith(PasswordFragment::class.java, bundle)
        }
        page.getView().findViewById<TextView>(ViewIds.tvRegister)?.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("mode", PasswordFragment.companion.registerMode)
            openFragmentWith(PasswordFragment::class.java, bundle)
        }
        // The cast throws if the page root is not a LinearLayout, which the strip insertion above
        // already requires.
        return page.getView() as LinearLayout
    }

    override fun isFullScreen() = true

    override fun onPaused() {
        super.onPaused()
        page.onStop()
    }

    override fun onResumed() {
        super.onResumed()
        page.onStart()
    }

    override fun onDestroy() {
        super.onDestroy()
        page.stop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

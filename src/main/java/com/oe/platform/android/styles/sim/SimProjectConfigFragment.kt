/*
 * Shows the project settings screen: the back arrow pops the stack, and three rows open the
 * parameter, power and reset screens after checks on the network. The parameter row needs a known
 * node count, the power row needs the user to be self manager and the reset row needs the user to
 * be owner; otherwise a toast is shown instead.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.TintImageView

class SimProjectConfigFragment: TitleBarFragment() {

    override fun createTitleBar(): LinearLayout? {
        return view?.findViewById(ViewIds.llTitle)
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_project_config, container, false) as LinearLayout
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TintImageView>(ViewIds.ivBack).setOnClickListener {
            popBackStackSafely()
        }

        requireView().findViewById<LinearLayout>(ViewIds.llParameter).setOnClickListener {
            val nodeCount = network?.nodeCount
            // A null network or node count shows the empty-network toast; any count of zero or
            // more opens the selector.
            if (nodeCount != null && nodeCount >= 0) {
                openFragment(SensorLightSelectFragment::class.java)
            } else {
                UiUtils.showShortToastRes(R.string.nework_is_empty)
            }
        }

        requireView().findViewById<LinearLayout>(ViewIds.llPower).setOnClickListener {
            (network ?: getCurrentNetwork())?.run {
                if (isSelfManager) {
                    openFragment(PowerConfigFragment::class.java)
                } else {
                    UiUtils.showShortToastRes(R.string.admin_permission_req)
                }
            }
        }

        requireView().findViewById<LinearLayout>(ViewIds.llQuit).setOnClickListener {
            (network ?: getCurrentNetwork())?.run {
                // Unlike the power row, this row checks isOwner rather than isSelfManager.
                if (isOwner) {
                    openFragment(SimResetFragment::class.java)
                } else {
                    UiUtils.showShortToastRes(R.string.admin_permission_req)
                }
            }
        }
    }
}

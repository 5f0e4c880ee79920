/*
 * Shows a full-screen prompt for creating a room. The add button opens RoomEditFragment, and the
 * view panel opens SimBrowserFragment on a fixed page. createContentView inflates the layout and
 * picks its background. onViewCreated then attaches the click handlers and theme colors, because
 * they need the created view.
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
import com.oe.platform.android.util.ThemeColors
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R

/**创建房间Fragment*/
class CreateRoomFragment : BaseFragment()
{
    override fun isFullScreen() = true

    override fun needsBottomSpace(): Boolean
    {
        return false
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout
    {
        val llRoot = inflater.inflate(R.layout.frag_sim_create_room, container, false) as LinearLayout

        // The corner flag counts as off when there are no arguments or the key is absent. Only in
        // that case is the layout's own background replaced by the flat simplicity background
        // color.
        val cornerMode = arguments?.getBoolean("corner", false) ?: false
        if(!cornerMode)
        {
            llRoot.background = null
            llRoot.setBackgroundColor(UiUtils.getColor(R.color.simplicityBackground))
        }

        return llRoot
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        initViews()
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
    }

    /**
     * Every lookup uses safe calls, so a missing view or id skips that step instead of throwing.
     */
    private fun initViews()
    {
        // The red rounded rectangle is tinted with the theme color so the add button follows the
        // current theme. The tvView text below uses the same color value.
        val bg = UiUtils.getTintedDrawable(R.drawable.round_rect_red, ThemeColors.getThemeMode())
        view?.findViewById<TextView>(ViewIds.tvAdd)?.background = bg
        view?.findViewById<TextView>(ViewIds.tvAdd)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openFragment(RoomEditFragment::class.java)
            }
        })
        view?.findViewById<LinearLayout>(ViewIds.llView)?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // The browser fragment reads the page address from the url key of its arguments.
                openFragmentWith(SimBrowserFragment::class.java, Bundle().apply { putString("url", "https://v.qq.com/x/page/k0511u0n9ws.html") })
            }
        })
        view?.findViewById<TextView>(ViewIds.tvView)?.setTextColor(ThemeColors.getThemeMode())
    }
}

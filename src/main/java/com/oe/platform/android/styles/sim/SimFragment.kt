/*
 * Shows one device's screen: a back button, a title taken from the "name" argument, and a
 * ViewPager with two tabs, a remote page and a channels page. The "shortId" argument picks the
 * device config from the network and is passed on, together with the name, to both child
 * fragments. The more button opens a dialog that can change the title or close this screen. On
 * every resume the status bar and the title bar are painted a fixed colour.
 */
package com.oe.platform.android.styles.sim

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.w.BooleanCallback
import com.oe.platform.android.w.StringCallback
import com.oe.platform.android.entity.Target
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.ThemeColors
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.replace.TabFragmentPagerAdapter

class SimFragment : TitleBarFragment() {

    override fun createTitleBar(): ViewGroup? {
        // The title bar view is tagged with true before the same view is returned to the base
        // class.
        requireView().findViewById<LinearLayout>(ViewIds.llTitle).tag = true
        return requireView().findViewById<LinearLayout>(ViewIds.llTitle)
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): LinearLayout? {
        return inflater.inflate(R.layout.frag_sim_tv_comm, container, false) as LinearLayout
    }

    override fun onContentViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(ViewIds.ivBack).setOnClickListener { popBackStackSafely() }
        // Without arguments the name is null, and that null is also what the child pages receive.
        val name = arguments?.getString("name", "")
        requireView().findViewById<TextView>(ViewIds.tvTitle).text = name
        // A missing "shortId" becomes 0, and the config is looked up only once, when the view is
        // created.
        val shortId = arguments?.getInt("shortId", 0) ?: 0
        val deviceConfig = network?.getConfigByShortId(shortId)
        requireView().findViewById<ImageView>(ViewIds.ivMore).setOnClickListener {
            // If no config was found, the more button does nothing.
            if (deviceConfig != null) {
                // The integer result is ignored. Returned text replaces the title, and a true
                // change flag leaves this screen.
                SdkUtil.showMoreDialog(this, Target(deviceConfig), false, NoOpIntCallback, object : StringCallback {
                    override fun onText(text: String?) {
                        if (text != null) {
                            // The title is updated through postIfAlive and a safe view lookup, so
                            // a text that arrives after the view is gone is dropped.
                            postIfAlive {
                                this@SimFragment.view?.findViewById<TextView>(ViewIds.tvTitle)?.text = text
                            }
                        }
                    }
                }, object : BooleanCallback {
                    override fun onChanged(changed: Boolean) {
                        if (changed) popBackStackSafely()
                    }
                }, null)
            }
        }
        val pager = requireView().findViewById<ViewPager>(ViewIds.pager)
        pager.adapter =
            object : TabFragmentPagerAdapter(childFragmentManager) {

                override fun getPageTitle(position: Int): CharSequence {
                    // getCount is 2, so position 0 is the remote page and position 1 is the
                    // channels page.
                    val titleId = if (position == 0) R.string.remote else R.string.channels
                    return UiUtils.getStringRes(titleId)
                }

                override fun getItem(position: Int): BaseFragment {
                    val fragment: BaseFragment =
                        if (position == 0) SimControlFragment() else SimTvChannelsFragment()
                    // Each page gets its own Bundle holding the same shortId and name that this
                    // fragment received.
                    val args = Bundle()
                    args.putInt("shortId", shortId)
                    args.putString("name", name)
                    // The page has its own title bar above the tabs, so the tab pages show none.
                    args.putBoolean("showTitle", false)
                    fragment.arguments = args
                    return fragment
                }

                override fun getCount(): Int = 2
            }
        val tabLayout = requireView().findViewById<TabLayout>(ViewIds.tabLayout)
        tabLayout.setupWithViewPager(pager)
        tabLayout.setSelectedTabIndicatorColor(ThemeColors.getThemeMode())
        // The first child of TabLayout is the tab strip only when it is a LinearLayout; in any
        // other case no dividers are set.
        val tabStrip = tabLayout.getChildAt(0)
        if (tabStrip is LinearLayout) {
            tabStrip.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            // Without a context the method returns after the middle dividers are enabled but
            // before a drawable is assigned.
            val context = context ?: return
            tabStrip.dividerDrawable = ContextCompat
                .getDrawable(context, R.drawable.tab_divider)
        }
    }

    override fun onResumed() {
        super.onResumed()
        // The status bar and the title bar get the same colour on every resume.
        getStatusBarView()?.setBackgroundColor(Color.parseColor("#4E9378"))
        view?.findViewById<LinearLayout>(ViewIds.llTitle)!!.setBackgroundColor(Color.parseColor("#4E9378"))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

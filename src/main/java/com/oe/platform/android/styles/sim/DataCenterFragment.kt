/*
 * Shows the data center menu under a title bar taken from its own layout and sends each entry to
 * another screen. createContentView inflates the layout. onContentViewCreated then wires the back
 * button and the three entries. That order is needed because requireView throws before the view
 * exists.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.TintImageView

class DataCenterFragment : TitleBarFragment()
{
    /**嵌入组件设为与标题栏融合为一体*/
    override fun createTitleBar(): RelativeLayout? = view?.findViewById(ViewIds.rlTitle)

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout
    {
        val llRoot = inflater.inflate(R.layout.frag_sim_data_center, container, false) as LinearLayout

        return llRoot
    }

    override fun onContentViewCreated(view: View?, savedInstanceState: Bundle?)
    {
        super.onContentViewCreated(view, savedInstanceState)

        initViews()
    }

    private fun initViews()
    {
        // Back leaves through popBackStackSafely, not through a direct pop of the back stack.
        requireView().findViewById<TintImageView>(ViewIds.ivBack).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                popBackStackSafely()
            }
        })
        requireView().findViewById<LinearLayout>(ViewIds.llRealTime).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // The monitor screen receives shortId 0 with isGroup true. navigateToDelayed is
                // called with 80 as its delay argument, so the navigation does not happen at once.
                val args = Bundle().apply { putInt("shortId", 0); putBoolean("isGroup", true) }
                navigateToDelayed(MonitorCenterFragment::class.java, args, 80)
            }
        })
        requireView().findViewById<LinearLayout>(ViewIds.llHistory).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // History and maintenance open directly with openFragment and are given no
                // arguments.
                openFragment(MainDataFragment::class.java)
            }
        })
        requireView().findViewById<LinearLayout>(ViewIds.llMaintain).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                openFragment(SimMaintainFragment::class.java)
            }
        })
    }
}

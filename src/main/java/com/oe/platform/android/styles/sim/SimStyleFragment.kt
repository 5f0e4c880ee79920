/*
 * Lets the user choose between a list and a block home-screen layout. When the content view is
 * created, it wires the back arrow and tints both check marks with the theme colour. It then shows
 * the mark that matches the stored home style. Tapping either row goes through updateModeIcons,
 * which toggles the marks and saves the choice in AppSettings. The fragment then pops itself, so
 * the choice takes effect as the screen closes.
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
import com.oe.platform.android.common.AppSettings
import com.oe.platform.android.util.ThemeColors
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.TintImageView

class SimStyleFragment : TitleBarFragment() {
    
    override fun createTitleBar(): ViewGroup {
        // The title bar is the rl_title view inside the content layout, so this depends on the
        // view already existing; it is given a true tag before being returned.
        val rlTitle = requireView().findViewById<RelativeLayout>(ViewIds.rl_title)
        rlTitle.setTag(true)
        return requireView().findViewById(ViewIds.rl_title) as RelativeLayout
    }
    
    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): LinearLayout {
        return inflater.inflate(R.layout.fragment_home_style, container, false) as LinearLayout
    }
    
    override fun onContentViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)
        
        val ivBack = requireView().findViewById<TintImageView>(ViewIds.iv_back)
        ivBack.setOnClickListener {
            popBackStackSafely()
        }
        val ivListChecked = requireView().findViewById<TintImageView>(ViewIds.iv_list_checked)
        ivListChecked.setTintColor(ThemeColors.getThemeMode())
        val ivBlockChecked = requireView().findViewById<TintImageView>(ViewIds.iv_block_checked)
        ivBlockChecked.setTintColor(ThemeColors.getThemeMode())
        val llList = requireView().findViewById<LinearLayout>(ViewIds.ll_list)
        llList.setOnClickListener {
            // Saving happens before popping, so the stored style is already updated when the
            // previous screen resumes.
            updateModeIcons(0)
            popBackStackSafely()
        }
        val llBlock = requireView().findViewById<LinearLayout>(ViewIds.ll_block)
        llBlock.setOnClickListener {
            updateModeIcons(1)
            popBackStackSafely()
        }
        
        val currentHomeStyle = AppSettings.getHomeStyle()
        // Any stored value other than 0 maps to 1, so an unexpected value such as 5 is shown as
        // block and written back as 1.
        updateModeIcons(if (currentHomeStyle == 0) 0 else 1)
    }
    
    // 0 = list style, anything else = block style; the choice is persisted
    private fun updateModeIcons(mode: Int) {
        val ivListChecked = requireView().findViewById<TintImageView>(ViewIds.iv_list_checked)
        ivListChecked.visibility = if (mode == 0) View.VISIBLE else View.GONE
        val ivBlockChecked = requireView().findViewById<TintImageView>(ViewIds.iv_block_checked)
        ivBlockChecked.visibility = if (mode == 0) View.GONE else View.VISIBLE
        AppSettings.setHomeStyle(mode)
    }
    
    override fun onViewDestroyedHook() {
        super.onViewDestroyedHook()
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
    }
}

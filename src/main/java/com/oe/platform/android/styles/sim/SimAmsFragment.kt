/*
 * Shows a screen built from frag_sim_ams with a back button, a copy action and a visit action. The
 * copy action puts the text of the tvUrl view on the system clipboard and reports success or
 * failure with a short toast. The visit action is handled by the shared VisitClickListener
 * instance. All views are found through requireView(), so these handlers are attached only after
 * the content view has been created.
 */
package com.oe.platform.android.styles.sim

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.oe.platform.android.ViewIds
import com.oe.platform.android.base.TitleBarFragment
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.oe.platform.android.widget.TintImageView

class SimAmsFragment : TitleBarFragment() {

    override fun createTitleBar(): RelativeLayout? {
        return requireView().findViewById(ViewIds.rlTitle)
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_ams, container, false) as LinearLayout
    }

    override fun onContentViewCreated(contentView: View, savedInstanceState: Bundle?) {

        super.onContentViewCreated(contentView, savedInstanceState)

        requireView().findViewById<TintImageView>(ViewIds.ivBack)
            ?.setOnClickListener { popBackStackSafely(); }

        requireView().findViewById<TextView>(ViewIds.tvCopy)
            ?.setOnClickListener {
                try {
                    // The service is looked up through the application context. Any exception
                    // here, including a failed cast or a missing tvUrl view, is caught and
                    // reported with the operate_failed toast instead of crashing.
                    val clipboardManager = (it.context.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE)) as ClipboardManager
                    // The copied text is whatever tvUrl shows when the button is tapped, under the
                    // clip label "url".
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("url", requireView().findViewById<TextView>(ViewIds.tvUrl).text))
                    UiUtils.showShortToastRes(R.string.operate_success)
                }
                catch (e: Exception) {
                    e.printStackTrace()
                    UiUtils.showShortToastRes(R.string.operate_failed)
                }
            }

        // Unlike the two lookups above, this one has no safe call, so a missing tvVisit view
        // throws.
        requireView().findViewById<TextView>(ViewIds.tvVisit)
            .setOnClickListener(VisitClickListener.instance)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

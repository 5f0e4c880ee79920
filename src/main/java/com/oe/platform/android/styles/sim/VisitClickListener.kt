/*
 * A single shared click listener opens one fixed web address through UiUtils.openUrl, and prints
 * and otherwise ignores any exception that call throws.
 */
package com.oe.platform.android.styles.sim

import android.view.View

import com.oe.platform.android.util.UiUtils

internal class VisitClickListener private constructor() : View.OnClickListener {

    companion object {
        val instance = VisitClickListener()
    }

    override fun onClick(view: View?) {
        try {
            UiUtils.openUrl("https://portal.example/ams/#/login")
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

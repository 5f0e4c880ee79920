/*
 * Previous-track button listener: moves MusicController back one track, then calls
 * UiUtils.zoomView on the clicked button.
 */
package com.oe.platform.android.styles.sim.adapter

import android.view.View
import com.oe.platform.android.common.MusicController
import com.oe.platform.android.util.UiUtils

internal object PreviousClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        MusicController.playPrevious()
        UiUtils.zoomView(v)
    }
}

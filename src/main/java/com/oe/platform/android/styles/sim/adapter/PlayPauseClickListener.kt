/*
 * Play/pause button listener that toggles playback on MusicController on each click.
 */
package com.oe.platform.android.styles.sim.adapter

import android.view.View
import com.oe.platform.android.common.MusicController

internal object PlayPauseClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        MusicController.togglePlayPause()
    }
}

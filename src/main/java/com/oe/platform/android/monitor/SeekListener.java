/*
 * Seeks playback only when the user releases the thumb, so dragging does not trigger a seek on
 * every progress step.
 */
package com.oe.platform.android.monitor;

import android.widget.SeekBar;

import com.oe.platform.android.common.MusicController;

class SeekListener implements SeekBar.OnSeekBarChangeListener {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The bar's max is the track duration, so the value read here is a position in the same
        // units as getCurrentPosition().
        final int targetProgress = seekBar.getProgress();
        MusicController.seekTo(targetProgress);
    }
}

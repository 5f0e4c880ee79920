/*
 * A Handler that, once message 0 is sent, sets the dialog's seek bar and elapsed-time text to
 * MusicController.getCurrentPosition(), then resends message 0 after 1000 ms. It keeps ticking each
 * second until its queue is cleared, which the dialog's dismiss listener does.
 */
package com.oe.platform.android.monitor;

import android.os.Handler;
import android.os.Message;
import android.widget.SeekBar;
import android.widget.TextView;

import com.oe.platform.android.common.MusicController;

import java.text.SimpleDateFormat;

class ProgressTicker extends Handler {
    final SeekBar seekBar;
    final TextView progress;
    final SimpleDateFormat format;

    ProgressTicker(MusicFragment fragment, SeekBar seekBar, TextView textView,
                   SimpleDateFormat simpleDateFormat) {
        super();
        this.seekBar = seekBar;
        this.progress = textView;
        this.format = simpleDateFormat;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                final int progressValue = MusicController.getCurrentPosition();
                this.seekBar.setProgress(progressValue);
                this.progress.setText(this.format.format(progressValue));
                // Rescheduling from inside the handler keeps the loop going, so
                // removeCallbacksAndMessages(null) is what stops it.
                this.sendEmptyMessageDelayed(0, 1000);
                break;
        }
    }
}

/*
 * Makes a WaveView's waves flow: slides its wave shift from 0 to 1 once a second, over and over,
 * between start and stop.
 */
package com.peldebex.widget.wave;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

public class WaveAnimator {
    private final ObjectAnimator shift;

    public WaveAnimator(WaveView waveView) {
        shift = ObjectAnimator.ofFloat(waveView, "waveShiftRatio", 0f, 1f);
        shift.setRepeatCount(ValueAnimator.INFINITE);
        shift.setDuration(1000);
        shift.setInterpolator(new LinearInterpolator());
    }

    public void start() {
        if (!shift.isStarted()) shift.start();
    }

    public void stop() {
        shift.cancel();
    }
}

/*
 * The attribute arrays the custom views of com.oe.platform.android.widget pass to
 * obtainStyledAttributes; each is the app's R.styleable of the same name (res/values/attrs_platform.xml),
 * whose entry order matches the indices the views read.
 */
package com.oe.platform.android;

import com.oe.platform.android.white.neutral.R;

public final class Styleables {
    public static final int[] CircleProgressBar = R.styleable.CircleProgressBar;
    public static final int[] ColorSeeker = R.styleable.ColorSeeker;
    public static final int[] MusicWave = R.styleable.MusicWave;
    public static final int[] RoundImageView = R.styleable.RoundImageView;
    public static final int[] SignalView = R.styleable.SignalView;
    public static final int[] TintImageView = R.styleable.TintImageView;
}

/*
 * The drawables the widgets of this package load: the app's R.drawable values of the same names.
 */
package com.peldebex.widget;

import com.oe.platform.android.white.neutral.R;

public final class DrawableIds {
    public static final int rgb_bar = R.drawable.rgb_bar;
    public static final int shape_circle = R.drawable.shape_circle;
}

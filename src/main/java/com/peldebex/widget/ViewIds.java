/*
 * The view ids the widgets of this package look up: the app's R.id values of the same names.
 */
package com.peldebex.widget;

import com.oe.platform.android.white.neutral.R;

public final class ViewIds {
    public static final int etWord = R.id.etWord;
    public static final int iv_background = R.id.iv_background;
    public static final int iv_bg = R.id.iv_bg;
    public static final int iv_slider = R.id.iv_slider;
    public static final int spinner = R.id.spinner;
    public static final int tvArrow = R.id.tvArrow;
}

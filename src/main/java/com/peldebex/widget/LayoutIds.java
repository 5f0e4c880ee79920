/*
 * The layouts the widgets of this package inflate: the app's R.layout values of the same names.
 */
package com.peldebex.widget;

import com.oe.platform.android.white.neutral.R;

public final class LayoutIds {
    public static final int lay_color_seeker = R.layout.lay_color_seeker;
    public static final int view_above_seek_bar = R.layout.view_above_seek_bar;
}

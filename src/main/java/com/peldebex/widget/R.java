/*
 * The resource class the widgets of this package name as R: the three drawables they load, as the
 * app's R.drawable values of the same names.
 */
package com.peldebex.widget;

public final class R {
    public static final class drawable {
        public static final int angle_picker_cursor = com.oe.platform.android.white.neutral.R.drawable.angle_picker_cursor;
        public static final int brt_line = com.oe.platform.android.white.neutral.R.drawable.brt_line;
        public static final int seeker_thumb = com.oe.platform.android.white.neutral.R.drawable.seeker_thumb;
    }
}

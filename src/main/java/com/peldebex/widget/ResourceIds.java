/*
 * The attribute arrays and indices the widgets of this package read: the app's R.styleable
 * values of the same names (res/values/attrs_platform.xml).
 */
package com.peldebex.widget;

import com.oe.platform.android.white.neutral.R;

/**
 * Each int[] is the array passed to obtainStyledAttributes, and each int beside it is an index
 * into the TypedArray that call returns. Use an index only with the array of its own group: for
 * example, AboveSeekBar_seekDrawable belongs with AboveSeekBar, not with ColorSeeker.
 */
public final class ResourceIds {
    public static final int[] AboveSeekBar = R.styleable.AboveSeekBar;
    public static final int AboveSeekBar_seekDrawable = R.styleable.AboveSeekBar_seekDrawable;
    public static final int AboveSeekBar_sliderDrawable = R.styleable.AboveSeekBar_sliderDrawable;
    public static final int[] ColorSeeker = R.styleable.ColorSeeker;
    public static final int ColorSeeker_initialSliderColor = R.styleable.ColorSeeker_initialSliderColor;
    public static final int ColorSeeker_seekBackground = R.styleable.ColorSeeker_seekBackground;
    /**
     * The RCAttrs group holds the corner radii (one for all corners and one for each corner), the
     * circle switch, the background clipping switch, and the stroke colour and width.
     */
    public static final int[] RCAttrs = R.styleable.RCAttrs;
    public static final int RCAttrs_clip_background = R.styleable.RCAttrs_clip_background;
    public static final int RCAttrs_round_as_circle = R.styleable.RCAttrs_round_as_circle;
    public static final int RCAttrs_round_corner = R.styleable.RCAttrs_round_corner;
    public static final int RCAttrs_round_corner_bottom_left = R.styleable.RCAttrs_round_corner_bottom_left;
    public static final int RCAttrs_round_corner_bottom_right = R.styleable.RCAttrs_round_corner_bottom_right;
    public static final int RCAttrs_round_corner_top_left = R.styleable.RCAttrs_round_corner_top_left;
    public static final int RCAttrs_round_corner_top_right = R.styleable.RCAttrs_round_corner_top_right;
    public static final int RCAttrs_stroke_color = R.styleable.RCAttrs_stroke_color;
    public static final int RCAttrs_stroke_width = R.styleable.RCAttrs_stroke_width;
    public static final int[] RoundImageView = R.styleable.RoundImageView;
    public static final int RoundImageView_borderColor = R.styleable.RoundImageView_borderColor;
    /**
     * The field is named borderWidth, but it holds the index of the RoundImageView_borderSize
     * entry, so layouts set this value with the borderSize attribute.
     */
    public static final int RoundImageView_borderWidth = R.styleable.RoundImageView_borderSize;
    public static final int RoundImageView_radius = R.styleable.RoundImageView_radius;
    public static final int RoundImageView_shapeType = R.styleable.RoundImageView_shapeType;
    /**
     * Values for SignalView are read through these indices in the same way, each one an index into
     * the TypedArray obtained with the SignalView array.
     */
    public static final int[] SignalView = R.styleable.SignalView;
    public static final int SignalView_defaultColor = R.styleable.SignalView_defaultColor;
    public static final int SignalView_lineNum = R.styleable.SignalView_lineNum;
    public static final int SignalView_maxSignal = R.styleable.SignalView_maxSignal;
    public static final int SignalView_signal = R.styleable.SignalView_signal;
    public static final int SignalView_signalColor = R.styleable.SignalView_signalColor;
}

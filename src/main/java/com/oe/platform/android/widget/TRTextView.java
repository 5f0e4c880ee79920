/*
 * Text view shown as white text on a rounded background. In the constructor it loads
 * round_rect_white_8, mutates it so the tint stays local to this view, tints it with
 * ThemeColors.getThemeMode() and sets it as the background. The theme color is read only once, at
 * construction.
 */
package com.oe.platform.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.drawable.DrawableCompat;

import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.white.neutral.R;

public class TRTextView extends AppCompatTextView {
    public TRTextView(Context context) {
        this(context, null);
    }

    public TRTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TRTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Drawable drawable = context.getResources().getDrawable(R.drawable.round_rect_white_8).mutate();
        DrawableCompat.setTint(drawable, ThemeColors.getThemeMode());
        setBackground(drawable);
        setTextColor(Color.WHITE);
    }
}

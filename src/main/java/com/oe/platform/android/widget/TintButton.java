/*
 * Button that sets its text color to ThemeColors.getThemeMode() after every draw, replacing any
 * text color given in XML or code.
 */
package com.oe.platform.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Button;

import com.oe.platform.android.util.ThemeColors;

public class TintButton extends Button {
    public TintButton(Context context) {
        this(context,null);
    }

    public TintButton(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public TintButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Runs after super.onDraw, so a changed theme color shows from the following draw onward.
        setTextColor(ThemeColors.getThemeMode());
    }
}

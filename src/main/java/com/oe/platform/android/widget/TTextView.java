/*
 * Text view whose text color is set once, in the constructor, from ThemeColors.getThemeMode(); the
 * view does not read that value again later.
 */
package com.oe.platform.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.oe.platform.android.util.ThemeColors;

public class TTextView extends AppCompatTextView {
    public TTextView(Context context) {
        this(context, null);
    }

    public TTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTextColor(ThemeColors.getThemeMode());
    }
}

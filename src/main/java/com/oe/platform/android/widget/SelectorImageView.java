/*
 * Image view that dims itself to half opacity while pressed, but only when it has a click
 * listener. Any touch action other than ACTION_DOWN, such as move, up or cancel, restores full
 * opacity. Every event still goes on to the image view's own handling, so clicks keep firing.
 */
package com.oe.platform.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class SelectorImageView extends AppCompatImageView {
    public SelectorImageView(Context context) {
        this(context, null);
    }

    public SelectorImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectorImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (hasOnClickListeners()) {
                    setAlpha(0.5f);
                    break;
                } else {
                    break;
                }
            default:
                // Runs for every non-down action, so lifting or cancelling the touch always brings
                // back full opacity.
                setAlpha(1.0f);
                invalidate();
                break;
        }
        return super.onTouchEvent(event);
    }
}

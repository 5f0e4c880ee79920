/*
 * An image with waves spreading out behind it: after startWaveAnimation, rings in the theme colour
 * grow from the image's edge to the view's edge and fade, one after another, until the view is
 * detached.
 */
package com.oe.platform.android.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.oe.platform.android.common.AppSettings;

/**
 * Draws three rings behind the image from a shared phase that a repeating two-second animator
 * moves from 0 to 1; each update stores the phase and invalidates, onDraw paints the rings from
 * it, and detaching cancels and clears the animator.
 */
public class RippleImageView extends AppCompatImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float phase;

    public RippleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startWaveAnimation() {
        // Returns early so repeated calls don't stack a second animator.
        if (animator != null) {
            return;
        }
        paint.setColor(AppSettings.getThemeColor());
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(2000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (animator != null) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f, max = Math.min(cx, cy);
            float inner = max / 2;
            for (int i = 0; i < 3; i++) {
                // Offsets each ring by a third and wraps, e.g. phase 0.8 gives 0.8, 0.133 and
                // 0.467, so rings stay evenly spaced.
                float p = (phase + i / 3f) % 1f;
                // Fades from 40% opacity to none, e.g. p 0.5 gives alpha 51.
                paint.setAlpha((int) (255 * (1 - p) * 0.4f));
                canvas.drawCircle(cx, cy, inner + (max - inner) * p, paint);
            }
        }
        // Runs after the rings so the image is painted on top.
        super.onDraw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
            // Nulling stops ring drawing and lets startWaveAnimation run again.
            animator = null;
        }
        super.onDetachedFromWindow();
    }
}

/*
 * A seek bar from 0 to 100 that shows its value in a bubble over the thumb while it is dragged. The
 * listener hears the start of a drag, every change (as a whole number and as a fraction) and the
 * end. setProgress(value) moves the thumb and reports the change; setProgress(value, false) only
 * moves it.
 */
package com.oe.platform.android.widget.bubbleseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.oe.platform.android.common.AppSettings;

public class BubbleSeekBar extends View {

    public interface OnProgressChangedListener {
        void onProgressStart(int progress, float progressFloat);

        void onProgressChanged(int progress, float progressFloat);

        void onProgressEnd(int progress, float progressFloat);
    }

    /**
     * Upper end of the range; the lower end is 0, and setProgress clamps every value into 0 to
     * 100.
     */
    private static final float MAX = 100f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Unrounded value in 0 to 100; getProgress rounds it to the nearest whole number, so 42.6
     * reads as 43.
     */
    private float progress;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; onDraw draws the bubble only while
     * it is set.
     */
    private boolean dragging;
    private OnProgressChangedListener listener;

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnProgressChangedListener(OnProgressChangedListener l) {
        listener = l;
    }

    public int getProgress() {
        return Math.round(progress);
    }

    public void setProgress(float value) {
        setProgress(value, true);
    }

    public void setProgress(float value, boolean notify) {
        // Touches past either end of the track give values below 0 or above 100, and this clamp
        // pins them to the ends.
        progress = Math.max(0, Math.min(MAX, value));
        invalidate();
        if (notify && listener != null) {
            // The second argument is the unrounded value, still on the 0 to 100 scale.
            listener.onProgressChanged(getProgress(), progress);
        }
    }

    private float radius() {
        return 8 * getResources().getDisplayMetrics().density;
    }

    private float thumbX() {
        float r = radius() * 2;
        // The track runs from 2r to width minus 2r, which leaves room for the thumb and bubble at
        // both ends. For example, with width 400 and 2r = 32, a progress of 50 gives 32 + 336 * 50
        // / 100 = 200.
        return r + (getWidth() - 2 * r) * progress / MAX;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius(), y = getHeight() - r * 2, x = thumbX();
        paint.setStrokeWidth(r / 2);
        paint.setColor(Color.LTGRAY);
        // The whole track is drawn grey first, so the theme-coloured part up to the thumb lies
        // over it.
        canvas.drawLine(r * 2, y, getWidth() - r * 2, y, paint);
        paint.setColor(AppSettings.getThemeColor());
        canvas.drawLine(r * 2, y, x, y, paint);
        canvas.drawCircle(x, y, r, paint);
        if (dragging) {
            // The bubble is a larger circle three radii above the track, with the rounded value in
            // white near its centre. onDraw sets the colours again before it uses them next time.
            canvas.drawCircle(x, y - r * 3, r * 1.6f, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(String.valueOf(getProgress()), x, y - r * 2.6f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float r = radius() * 2;
        // Inverse of the thumbX mapping: with width 400 and 2r = 32, x = 32 gives 0 and x = 368
        // gives 100.
        float value = (ev.getX() - r) / (getWidth() - 2 * r) * MAX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                // Keeps a scrolling parent from taking over the gesture while the thumb is
                // dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Start reports the value from before the touch; setProgress then reports the
                // touched value through onProgressChanged.
                if (listener != null) listener.onProgressStart(getProgress(), progress);
                setProgress(value);
                return true;
            case MotionEvent.ACTION_MOVE:
                setProgress(value);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Redraws without the bubble. The lift position itself does not move the thumb, so
                // onProgressEnd reports the last value that a move set.
                invalidate();
                if (listener != null) listener.onProgressEnd(getProgress(), progress);
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}

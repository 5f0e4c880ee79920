/*
 * Horizontal seek bar built from an inflated layout that holds a background bar image and a slider
 * image; the slider's x offset is its only state. onMeasure measures the inflated root and caches
 * the bar width, which getProgress divides by. onTouchEvent moves the slider under the finger and
 * reports the fraction to a ProgressListener, while setProgress places the slider from code.
 * Drawables come from the AboveSeekBar style attributes or from the setters.
 */
package com.peldebex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

// 滑块在背景上的拖动控制器
public class AboveSeekBar extends ViewGroup {

    private static final String TAG = AboveSeekBar.class.getSimpleName();

    private LinearLayout root;
    private ImageView slider;
    private ImageView bar;

    /**
     * The bar's measured width, refreshed on every onMeasure; it is zero until the first measure.
     */
    private int sliderMovableWidth;

    private ProgressListener onTouchListener;

    public AboveSeekBar(Context context) {
        this(context, null);
    }

    public AboveSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AboveSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflated without attaching so it can be added as the single child, which onMeasure and
        // onLayout size to this view.
        root = (LinearLayout) LayoutInflater.from(context).inflate(LayoutIds.view_above_seek_bar, this, false);
        addView(root);
        slider = root.findViewById(ViewIds.iv_slider);
        bar = root.findViewById(ViewIds.iv_background);

        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.AboveSeekBar, defStyleAttr, 0);
        Drawable drawable = a.getDrawable(ResourceIds.AboveSeekBar_seekDrawable);
        if (drawable != null)
            setSeekerDrawable(drawable);
        drawable = a.getDrawable(ResourceIds.AboveSeekBar_sliderDrawable);
        if (drawable != null)
            setSliderDrawable(drawable);
        a.recycle();
    }


    /**
     * Divides the slider x by the cached bar width and keeps the result between 0.001 and 0.99.
     * For example, x 50 on a 200 px bar gives 0.25, x 0 gives 0.001, and x at or beyond 200 gives
     * 0.99, read through a float literal.
     */
    public double getProgress() {
        double width = (double) slider.getX();
        double toWidth = sliderMovableWidth;
        double progress = width / toWidth;
        if (progress >= 1.0) progress = 0.99f;
        if (progress <= 0.0) progress = 0.001f;
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        root.layout(0, 0, right - left, bottom - top);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        root.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(root.getMeasuredWidth(), root.getMeasuredHeight());

        sliderMovableWidth = bar.getMeasuredWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float toX = event.getX();
        // Centres the slider on the finger while keeping it inside the view. With a view 300 wide
        // and a slider 40 wide, a touch at 10 gives x 0, a touch at 100 gives x 80, and any touch
        // from 280 on gives x 260.
        int sliderHalfWidth = slider.getWidth() / 2;
        if (toX < sliderHalfWidth) {
            toX = 0;
        } else if (toX >= getWidth() - sliderHalfWidth) {
            toX = getWidth() - slider.getWidth();
        } else {
            toX = toX - sliderHalfWidth;
        }
        slider.setX(toX);
        // Without a listener the slider still moves and the event is still consumed.
        if (this.onTouchListener == null) return true;

        // With a bar 300 px wide, x 80 reports about 0.267.
        double progress = toX / (double) bar.getWidth();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchListener.onStartTracking(this, progress);
                break;

            case MotionEvent.ACTION_UP:
                onTouchListener.onStopTracking(this, progress);
                break;

            // Every action other than down and up, cancel included, is reported as a progress
            // change.
            case MotionEvent.ACTION_MOVE:
            default:
                onTouchListener.onProgressChanged(this, progress);
                break;
        }
        // Returning true for every event keeps the whole gesture coming to this view.
        return true;
    }

    /**
     * Overloads View.setOnTouchListener with a different parameter type; the View.OnTouchListener
     * form is left as it was.
     */
    public void setOnTouchListener(ProgressListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    public void setProgress(double progress, boolean executeChange) {
        if (progress < 0) progress = 0.00f;
        if (progress > 1f) progress = 1f;

        // Progress clamped to 0–1 is scaled by the bar's measured width, so 0.5 on a 300 px bar
        // puts the slider at x 150; like a touch, it stops at the bar width less the slider's.
        // Before measure that width is 0, so the slider stays at x 0.
        slider.setX((float) Math.min(bar.getMeasuredWidth() * progress, bar.getMeasuredWidth() - slider.getMeasuredWidth()));
        if (executeChange && this.onTouchListener != null) {
            onTouchListener.onProgressChanged(this, progress);
        }
    }

    public void setSeekerDrawable(int resId) {
        if (this.bar != null)
            this.bar.setImageResource(resId);
    }

    public void setSeekerDrawable(Drawable drawable) {
        if (this.bar != null)
            this.bar.setImageDrawable(drawable);
    }

    public void setSliderDrawable(int resId) {
        if (this.slider != null)
            this.slider.setImageResource(resId);
    }

    public void setSliderDrawable(Drawable drawable) {
        if (this.slider != null)
            this.slider.setImageDrawable(drawable);
    }

    public interface ProgressListener {
        void onProgressChanged(AboveSeekBar seeker, double progress);

        void onStartTracking(AboveSeekBar seeker, double progress);

        void onStopTracking(AboveSeekBar seeker, double progress);
    }
}

/*
 * A horizontal seek bar built from an inflated layout that holds a track image and a thumb image.
 * Touches along the track, clamped to its ends, set a progress between 0 and 1, move the thumb
 * under the finger and notify the ProgressListener. setProgress places the thumb from code and
 * notifies the listener, while setUiProgress places it silently.
 */
package com.oe.platform.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.oe.platform.android.white.neutral.R;
import com.ws.utils.UnsignedConversions;

public class CustomSeeker extends ViewGroup {
    public interface ProgressListener {
        public void onProgress(double progress, boolean fromUser);
    }

    private final static String TAG = CustomSeeker.class.getSimpleName();
    private View root;
    private ImageView seeker;
    private ImageView thumb;

    /**
     * Starts as a no-op, and the setter substitutes a no-op for null, so lsnr is never null when
     * called.
     */
    private ProgressListener lsnr = (progress, fromUser) -> {
    };
    private double progress = 0.0;

    public CustomSeeker(Context context) {
        this(context, null);
    }

    public CustomSeeker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomSeeker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // With attachToRoot true, the layout's views become children of this view and root refers
        // to this view itself.
        root = LayoutInflater.from(context).inflate(R.layout.lay_custom_seeker, CustomSeeker.this, true);
        seeker = root.findViewById(R.id.progress);
        thumb = root.findViewById(R.id.thumb);
    }

    public double getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            int mLeft = 0;
            int mRight = r - l;
            int mTop = 0;
            int mBottom = b - t;

            child.layout(mLeft, mTop, mRight, mBottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured against this view's own measured size, keeping the original spec
        // modes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        double width = getMeasuredWidth();
        double height = getMeasuredHeight();
        int widMode = MeasureSpec.getMode(widthMeasureSpec);
        int heiMode = MeasureSpec.getMode(heightMeasureSpec);
        widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) width, widMode);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) height, heiMode);
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final UnsignedConversions.BooleanRef fromUser = new UnsignedConversions.BooleanRef(true);
        View v = thumb;

        // Only down, move and up update progress; any other action is consumed without a change.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                fromUser.value = true;
                break;
            default:
                return true;
        }
        // Track ends are inset by half the track height. With track x 0, width 300 and height 20
        // the ends are 10 and 290, so a touch at 150 gives progress 140 / 280 = 0.5 and the thumb
        // is centered on 150.
        double startX = seeker.getX() + seeker.getHeight() / 2.0;
        double endX = seeker.getWidth() + startX - seeker.getHeight();
        double px = event.getX();
        if (px < startX) {
            px = startX;
        } else if (px > endX) {
            px = endX;
        }
        progress = (px - startX) / (endX - startX);
        v.setX((float) (px - v.getWidth() / 2.0));
        lsnr.onProgress(progress, fromUser.value);
        // Keeps parents from intercepting the rest of the gesture.
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    public void setOnSeekBarChangeListener(ProgressListener lsnr) {
        this.lsnr = lsnr != null ? lsnr : (progress, fromUser) -> {
        };
    }

    public void setProgress(double progress) {
        setProgress(progress, true);
    }

    public void setProgress(double progress, boolean fromUser) {
        // Values outside 0 to 1, or equal to the current progress, are ignored with no callback.
        if (progress >= 0.0 && progress <= 1.0) {
            if (this.progress != progress) {
                this.progress = progress;
                View v = thumb;
                // For a track at x 0 with width 300 and height 20 and a thumb of width 30, the thumb
                // x is -5 + 280 * progress, so 0 gives -5 and 1 gives 275.
                v.setX((float) (seeker.getX() + seeker.getHeight() / 2.0 - v.getWidth() / 2.0 + (seeker.getWidth() - seeker.getHeight()) * this.progress));
                lsnr.onProgress(this.progress, fromUser);
            }
        }
    }

    /**
     * Same range check and thumb placement as setProgress, but the listener is not called.
     */
    public void setUiProgress(double progress) {
        if (progress >= 0.0 && progress <= 1.0) {
            if (this.progress != progress) {
                this.progress = progress;
                View v = thumb;
                v.setX((float) (seeker.getX() + seeker.getHeight() / 2.0 - v.getWidth() / 2.0 + (seeker.getWidth() - seeker.getHeight()) * this.progress));
            }
        }

    }
}

/*
 * Horizontal slider whose thumb position maps to a progress value in [0, 1]. A centered track
 * image takes 60% of the bar's height, and a square thumb slides along it. setPosition turns
 * progress into the thumb's x offset and runs after every measure and size change. onTouchEvent
 * works the other way, turning the finger's x into a clamped thumb offset and then into progress.
 * Both touches and setProgress end in change, which reports the progress and the action to the one
 * listener.
 */
package com.peldebex.widget.light;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.peldebex.widget.R;

public class CustomSeekBar extends RelativeLayout {

    private static final String TAG = CustomSeekBar.class.getSimpleName();
    public static boolean DEBUG = true;
    /**
     * Action reported for setProgress calls; MotionEvent action codes are never negative, so
     * listeners can tell the two apart.
     */
    public static final int EVENT_SET = -1;

    private ImageView ivBackground;
    private ImageView ivThumb;
    private double progress;
    private OnProgressChangeListener listener;

    public CustomSeekBar(Context context) {
        this(context, null);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        ivBackground = new ImageView(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(ivBackground, layoutParams);
        // Must run after ivBackground is created, because setBackgroundImage writes to it.
        setBackgroundImage(R.drawable.brt_line);

        // Thumb measures itself square, so its width equals the bar's full height.
        ivThumb = new Thumb(context);
        RelativeLayout.LayoutParams thumbParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Pinned to the left edge, so setX acts as an offset from the start of the track.
        thumbParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        addView(ivThumb, thumbParams);
        ivThumb.setImageResource(R.drawable.seeker_thumb);

    }

    private void change(int action) {
        if (listener == null) {
            return;
        }
        listener.onProgressChanged(this, progress, action);
    }

    private void setPosition() {
        // Uses measured sizes, so before the first measure both sizes are 0 and the thumb stays at
        // 0.
        int thumbSize = ivThumb.getMeasuredWidth();
        // Travel is the width minus the thumb width, so the thumb's right edge never passes the
        // end of the bar: width 300 and thumb 40 give travel 260, and progress 0.5 puts the
        // thumb's left edge at 130.
        int seekerWidth = getMeasuredWidth() - thumbSize;
        float position = (float)(seekerWidth * progress);
        // Clamped into [0, travel], which also covers a bar narrower than its thumb, where travel
        // is negative.
        position = position <= 0 ? 0 : position;
        position = position > seekerWidth ? (float)seekerWidth : position;
        ivThumb.setX(position);
    }

    public double getProgress() {
        return progress;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        ViewGroup.LayoutParams layoutParams = ivBackground.getLayoutParams();
        if (layoutParams != null) {
            // The track takes 60% of the bar's height and stays vertically centered through its
            // CENTER_IN_PARENT rule.
            layoutParams.height = (int)(getMeasuredHeight() * 0.6);
            ivBackground.setLayoutParams(layoutParams);
        }
        // Runs after super.onMeasure so that the children's measured widths used by setPosition
        // are current.
        setPosition();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        ViewGroup.LayoutParams layoutParams = ivBackground.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = (int)(h * 0.6);
            ivBackground.setLayoutParams(layoutParams);
        }
        // Places the thumb again for the new width, so it keeps the same progress.
        setPosition();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        getParent().requestDisallowInterceptTouchEvent(true);

        int eventAction = event.getAction();
        switch(eventAction) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:

                // Finger's coordinates
                float fx = event.getX();
                // Height stands in for thumb width because Thumb measures itself square.
                int thumbSize = ivThumb.getHeight();
                int seekerWidth = getWidth() - thumbSize;
                // Centers the thumb under the finger and clamps it to [0, travel]: width 300,
                // thumb 40 and a finger at 170 give 170 - 20 = 150, so progress is 150 / 260,
                // about 0.58.
                double x = fx - (double)thumbSize / 2;
                x = x > 0 ? x : 0;
                x = x > seekerWidth ? (double)seekerWidth : x;
                ivThumb.setX((float)x);

                progress = x / (double)seekerWidth;
                progress = progress > 1 ? 1 : progress;
                progress = progress < 0 ? 0 : progress;

                // The listener is called on every down, move and up, with that raw action.
                change(eventAction);

                if (DEBUG) {
                    String message = "New progress: " + progress + ", x: " + fx + ", left: " + x
                        + "/" + ivThumb.getX() + ", width: " + thumbSize;
                }

                break;
        }

        // Returning true, even for other actions, keeps the rest of the gesture coming to this
        // view.
        return true; //processed
    }

    public void setBackgroundImage(final int resId) {
        ivBackground.setBackgroundResource(resId);
    }

    public void setListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    public void setProgress(double progress) {
        this.progress = progress;
        // Out-of-range input is clamped to [0, 1] before the thumb is placed and the listener is
        // told.
        this.progress = this.progress > 1 ? 1 : this.progress;
        this.progress = this.progress < 0 ? 0 : this.progress;
        setPosition();
        change(EVENT_SET);
    }

    public interface OnProgressChangeListener {
        /**
         * @param seekbar the progress changed seekbar.
         * @param progress progress [0, 1]
         * @param event_action type of the event. e.g. MotionEvent.ACTION_MOVE
         */
        void onProgressChanged(CustomSeekBar seekbar, double progress, int event_action);
    }

    /**
     * Its square shape lets setPosition use the thumb's measured width and onTouchEvent use its
     * height as the same thumb size.
     */
    private static class Thumb extends AppCompatImageView {

        public Thumb(Context context) {
            super(context);
        }

        public Thumb(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public Thumb(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        // Keeps the thumb square, sized by its height
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int size = getMeasuredHeight();
            setMeasuredDimension(size, size);
        }
    }
}

/*
 * A horizontal color slider: a bar image with a round thumb whose border shows the color under it.
 * Dragging turns the thumb's x offset into a progress from 0 to 1 and asks SeekListener for that
 * color; touch down and up are reported as seek start and stop. setProgress positions the thumb
 * from code, and defers to onDraw until the thumb has been measured.
 */
package com.oe.platform.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.oe.platform.android.Styleables;
import com.oe.platform.android.white.neutral.R;
import com.ws.utils.Util;

public class ColorSeeker extends ViewGroup {
    /**
     * colorAt maps a 0-to-1 fraction to a color for the thumb border; touch calls pass
     * executeChange false, while setProgress forwards the caller's flag.
     */
    public interface SeekListener {
        void onSeekStart();

        void onSeekStop();

        int colorAt(float progress, boolean executeChange);
    }

    private final static String TAG = ColorSeeker.class.getSimpleName();
    private ViewGroup root;
    private RoundImageView ivSlider;
    private ImageView ivBg;
    private int width;

    private SeekListener onSeekListener;
    private float progress = 0F;
    /**
     * Set when setProgress runs before layout; onDraw then replays the stored progress and
     * executeChange.
     */
    private boolean needToSet = false;
    private boolean executeChange = false;

    public ColorSeeker(Context context) {
        this(context, null);
    }

    public ColorSeeker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorSeeker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A ViewGroup skips onDraw unless it is told it draws; onDraw replays a deferred setProgress.
        setWillNotDraw(false);
        root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.lay_color_seeker, this, false);
        addView(root);
        ivBg = root.findViewById(R.id.iv_bg);
        ivSlider = root.findViewById(R.id.iv_slider);

        ivSlider.setRoundEnable(true);
        Drawable drawable = getContext().getResources().getDrawable(R.drawable.shape_circle);
        DrawableCompat.setTint(drawable, Color.WHITE);
        ivSlider.setImageDrawable(drawable);

        // Attribute 0 sets the thumb border color, default transparent; attribute 1 picks the bar
        // image, default green_rgb_bar.
        TypedArray ta = context.obtainStyledAttributes(attrs, Styleables.ColorSeeker, defStyle, 0);
        ivSlider.setBorderColor(ta.getColor(0, Color.TRANSPARENT));
        ivBg.setImageResource(ta.getResourceId(1, R.drawable.green_rgb_bar));
        ta.recycle();
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (needToSet) {
            setProgress(progress, executeChange);
            needToSet = false;
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        root.layout(0, 0, r - l, b - t);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(root, widthMeasureSpec, heightMeasureSpec);
        measureChild(ivBg, widthMeasureSpec, heightMeasureSpec);
        measureChild(ivSlider, widthMeasureSpec, heightMeasureSpec);
        width = root.getMeasuredWidth();
        setMeasuredDimension(width, root.getMeasuredHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        getParent().requestDisallowInterceptTouchEvent(true);
        float event_x;
        event_x = event.getX();
        // The thumb follows only while the touch is at least half a thumb width from both edges.
        // With width 300 and thumb 40, any x from 20 up to 280 moves the thumb to x - 20 and gives
        // progress (x - 20) / 260.
        if (event_x >= (ivSlider.getWidth() * 0.5f) && event_x < getWidth() - (ivSlider.getWidth() * 0.5f)) {
            ivSlider.setX(event_x - (ivSlider.getWidth() * 0.5f));
            progress = ivSlider.getX() / (getWidth() - ivSlider.getWidth());
            if (onSeekListener != null) {
                ivSlider.setBorderColor(onSeekListener.colorAt(progress, false));
            } else {
                // Without a listener, the border color comes from Util.UIColor built from progress
                // and two components of 1.0.
                Util.UIColor uiColor = new Util.UIColor(progress, 1.0, 1.0);
                ivSlider.setBorderColor(uiColor.toArgb());
            }
        }
        // Start and stop are reported even when the touch lies outside the movable range.
        if (onSeekListener != null) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                onSeekListener.onSeekStart();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                onSeekListener.onSeekStop();
            }
        }
        return true;
    }

    @Override
    public void setBackgroundResource(int id) {
        ivBg.setImageResource(id);
    }

    public void setBorderColor(int borderColor) {
        ivSlider.setBorderColor(borderColor);
    }

    public void setOnSeekListener(SeekListener onSeekListener) {
        this.onSeekListener = onSeekListener;
    }

    public void setProgress(float progress, boolean executeChange) {
        this.progress = progress;
        // A zero measured thumb width means layout has not happened yet, so the values are kept
        // for onDraw.
        if (ivSlider.getMeasuredWidth() == 0) {
            needToSet = true;
            this.executeChange = executeChange;
        } else {
            // Uses the measured width: with width 300, thumb 40 and progress 0.5, the thumb sits
            // at x 130. Unlike a touch, this sets no border color when there is no listener.
            ivSlider.setX((width - ivSlider.getMeasuredWidth()) * progress);
            if (onSeekListener != null) {
                ivSlider.setBorderColor(onSeekListener.colorAt(progress, executeChange));
            }
        }
    }
}

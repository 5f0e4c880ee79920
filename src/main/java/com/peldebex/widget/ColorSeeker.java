/*
 * Colour picker strip: a background image with a round slider whose left margin inside the
 * inflated RelativeLayout marks a progress from 0 to 1. Touches and setProgress move the slider
 * and ask the ColorSeekListener for a colour, which becomes the slider's border. A setProgress
 * call that arrives before the slider is measured is saved in progress, needToSet and
 * executeChange. The next onMeasure or onDraw then replays it.
 */
package com.peldebex.widget;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.core.graphics.drawable.DrawableCompat;

public class ColorSeeker extends LinearLayout {

    private static final String TAG = ColorSeeker.class.getSimpleName();

    private ViewGroup root;
    private ImageView ivBg;
    private RoundImageView ivSlider;
    private RelativeLayout.LayoutParams sliderLp;

    /**
     * Width of the inflated root from the last measure; it is the span that setProgress scales
     * over.
     */
    private int width;

    private float progress = 0.f;
    /**
     * needToSet marks a deferred setProgress, and executeChange holds the flag that call carried
     * so the replay passes it on.
     */
    private boolean needToSet = false, executeChange = false;

    private ColorSeekListener onSeekListener;

    public ColorSeeker(Context context) {
        this(context, null);
    }

    public ColorSeeker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorSeeker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        root = (ViewGroup) LayoutInflater.from(context).inflate(LayoutIds.lay_color_seeker, this, false);
        addView(root);
        ivBg = root.findViewById(ViewIds.iv_bg);
        ivSlider = root.findViewById(ViewIds.iv_slider);
        ivSlider.setRoundEnable(true);
        // The slider image is a circle tinted white; only its border colour changes later, through
        // onColorChanged.
        Drawable drawable = getContext().getResources().getDrawable(DrawableIds.shape_circle);
        DrawableCompat.setTint(drawable, Color.WHITE);
        ivSlider.setImageDrawable(drawable);

        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.ColorSeeker, defStyleAttr, 0);
        ivSlider.setBorderColor(a.getColor(ResourceIds.ColorSeeker_initialSliderColor, 0x000000));
        ivBg.setImageResource(a.getResourceId(ResourceIds.ColorSeeker_seekBackground, DrawableIds.rgb_bar));
        a.recycle();
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Replays a deferred setProgress before drawing, as onMeasure also does. Clearing
        // needToSet makes the replay run once.
        if (needToSet) {
            setProgress(progress, executeChange);
            needToSet = false;
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(root, widthMeasureSpec, heightMeasureSpec);
        measureChild(ivBg, widthMeasureSpec, heightMeasureSpec);
        measureChild(ivSlider, widthMeasureSpec, heightMeasureSpec);

        // Cached for setProgress, which computes the slider margin from this width.
        width = root.getMeasuredWidth();
        setMeasuredDimension(width, root.getMeasuredHeight());

        if (needToSet) {
            setProgress(progress, executeChange);
            needToSet = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Layout params are copied from the slider once and reused for every later move.
        if (sliderLp == null)
            sliderLp = new RelativeLayout.LayoutParams(ivSlider.getLayoutParams());
        // Keeps an enclosing parent from taking over the drag once it starts here.
        getParent().requestDisallowInterceptTouchEvent(true);

        // 按照当前滑动位置设置滑块
        float toX = event.getX();
        // The slider moves only while the finger is at least half a slider width from both edges.
        // With a view 300 wide and a slider 40 wide, that means x from 20 up to below 280. A touch
        // at 120 gives margin 100 and progress 100/260, about 0.385. Outside that band, position
        // and progress stay as they were.
        if (toX >= ivSlider.getWidth() * 0.5f && toX < getWidth() - ivSlider.getWidth() * 0.5f) {
            toX -= ivSlider.getWidth() * 0.5f;
            sliderLp.leftMargin = (int) toX;
            ivSlider.setLayoutParams(sliderLp);

            progress = toX / (getWidth() - ivSlider.getWidth());
            if (onSeekListener != null) {
                // Touches always pass changed=true, and the returned int becomes the slider's
                // border colour.
                ivSlider.setBorderColor(onSeekListener.onColorChanged(this, progress, true));
            }
        }

        // Start and stop callbacks fire even when the touch fell outside the movable band.
        if (this.onSeekListener != null) {
            // 根据动作回调
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                this.onSeekListener.onStartTracking(this);
            else if (event.getAction() == MotionEvent.ACTION_UP)
                this.onSeekListener.onStopTracking(this);
        }

        return true;
    }

    @Override
    public void setBackgroundResource(@DrawableRes int resId) {
        ivBg.setImageResource(resId);
    }

    public void setBorderColor(@ColorInt int sliderColor) {
        ivSlider.setBorderColor(sliderColor);
    }

    public void setOnSeekListener(ColorSeekListener onSeekListener) {
        this.onSeekListener = onSeekListener;
    }

    public void setProgress(float progress, boolean executeChange) {
        if (progress > 1)
            progress = 1.f;
        // Stored before the measure check so that a deferred call replays with this value.
        this.progress = progress;

        if (ivSlider.getMeasuredWidth() == 0) {
            // 当前布局未堪测时，应该考虑推迟设置该属性
            this.needToSet = true;
            this.executeChange = executeChange;
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ivSlider.getLayoutParams());
            // The margin spans the root width minus the slider width: width 300, slider 40 and
            // progress 0.5 give 130.
            params.leftMargin = (int) ((width - ivSlider.getMeasuredWidth()) * progress);
            ivSlider.setLayoutParams(params);
            if (this.onSeekListener != null) {
                // executeChange is passed to the listener as its changed flag.
                ivSlider.setBorderColor(onSeekListener.onColorChanged(this, progress, executeChange));
            }
        }
    }


    // 滑动变化监听
    public interface ColorSeekListener {
        int onColorChanged(ColorSeeker seeker, float progress, boolean changed);

        void onStopTracking(ColorSeeker seeker);

        void onStartTracking(ColorSeeker seeker);
    }
}

/*
 * Image view that tints every drawable handed to it, choosing from four sources in priority order:
 * its own ColorStateList provider, its own single color, a static default provider, then a static
 * default color. Integer.MAX_VALUE marks a color as unset. Each drawable is mutated and, when
 * tinting applies, wrapped with DrawableCompat before the tint is set. Changing the tint settings
 * re-submits the current drawable through updateDrawable so the new tint takes effect. The static
 * defaults are shared by all instances and apply to drawables set afterwards.
 */
package com.oe.platform.android.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.drawable.DrawableCompat;

import com.oe.platform.android.Styleables;

public class TImageView extends AppCompatImageView {
    public interface TintColorProvider {
        ColorStateList getColorStateList();
    }

    private static String TAG = TintImageView.class.getSimpleName();
    /**
     * Shared by every instance; each static setter clears the other default, so at most one static
     * source is active.
     */
    private static int defaultTintColor = Integer.MAX_VALUE;
    private static TintColorProvider defaultColorGenerator = null;
    private int mTintColor = Integer.MAX_VALUE;//未设置着色颜色

    private TintColorProvider mTintColorGenerator;
    private boolean mWillTint = true;

    public static void setDefaultTintColor(int defaultTintColor) {
        TImageView.defaultTintColor = defaultTintColor;
        TImageView.defaultColorGenerator = null;
    }

    public static void setDefaultTintColorGenerator(TintColorProvider defaultColorGenerator) {
        TImageView.defaultColorGenerator = defaultColorGenerator;
        TImageView.defaultTintColor = Integer.MAX_VALUE;
    }

    public TImageView(Context context) {
        this(context, null);
    }

    public TImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, Styleables.TintImageView, defStyleAttr, 0);
        // Index 1 holds the tint color; if it is missing, the value stays at the unset marker.
        mTintColor = array.getColor(1, Integer.MAX_VALUE);
        array.recycle();

        if (mTintColor != Integer.MAX_VALUE || TImageView.defaultColorGenerator != null
                || TImageView.defaultTintColor != Integer.MAX_VALUE) {
            // Re-submits the drawable so that any image set while the superclass was being built
            // gets the color just read or the static default.
            updateDrawable();
        }
    }

    /**
     * Feeds the current drawable back through setImageDrawable so the latest tint settings are
     * applied to it.
     */
    private void updateDrawable() {
        if (getDrawable() != null) {
            setImageDrawable(getDrawable());
        }
        invalidate();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable == null) {
            super.setImageDrawable(null);
            return;
        }
        // Tinting is considered whenever any of the four sources is set, whether per view or
        // static.
        boolean needTint = mTintColorGenerator != null || mTintColor != Integer.MAX_VALUE
                || TImageView.defaultColorGenerator != null || TImageView.defaultTintColor != Integer.MAX_VALUE;

        // mutate gives this view its own drawable state, so tinting does not change other users of
        // the same resource.
        drawable = drawable.mutate();
        if (needTint && mWillTint) {
            drawable = DrawableCompat.wrap(drawable);
            if (mTintColorGenerator != null) {
                DrawableCompat.setTintList(drawable, mTintColorGenerator.getColorStateList());
            } else if (mTintColor != Integer.MAX_VALUE) {
                DrawableCompat.setTint(drawable, mTintColor);
            } else if (TImageView.defaultColorGenerator != null) {
                DrawableCompat.setTintList(drawable, defaultColorGenerator.getColorStateList());
            } else {
                DrawableCompat.setTint(drawable, TImageView.defaultTintColor);
            }
        }
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        // Sends resource images down the same tint path as drawables passed in directly.
        if (resId == 0) {
            setImageDrawable(null);
            return;
        }
        setImageDrawable(getResources().getDrawable(resId));
    }

    /**
     * Stores the flag and re-submits the current drawable; setImageDrawable skips tinting while
     * the flag is false.
     */
    public void setTint(boolean willTint) {
        this.mWillTint = willTint;
        if (!willTint && getDrawable() != null) {
            DrawableCompat.setTintList(getDrawable(), null);
        }
        updateDrawable();
    }

    /**
     * Setting a color drops the provider and turns tinting back on, so this color outranks any
     * static default.
     */
    public void setTintColor(int mTintColor) {
        this.mTintColor = mTintColor;
        this.mTintColorGenerator = null;
        this.mWillTint = true;
        updateDrawable();
    }

    public void setTintColorGenerator(TintColorProvider tintColorGenerator) {
        this.mTintColorGenerator = tintColorGenerator;
        this.mTintColor = Integer.MAX_VALUE;
        this.mWillTint = true;
        updateDrawable();
    }
}

/*
 * Image view with press dimming, inherited from SelectorImageView, that tints every drawable
 * handed to it. It chooses in priority order from its own ColorStateList provider, its own color,
 * a static default provider, then a static default color, with Integer.MAX_VALUE meaning unset. It
 * reads both a will-tint flag and a color from attributes. Tint changes and becoming visible
 * re-submit the current drawable through updateDrawable so the tint is applied again.
 */
package com.oe.platform.android.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.graphics.drawable.DrawableCompat;

import com.oe.platform.android.Styleables;

public class TintImageView extends SelectorImageView {
    public interface TintColorProvider {
        ColorStateList getColorStateList();
    }
    private           static  String    TAG = TintImageView.class.getSimpleName();
    /**
     * Static defaults shared by all instances; each static setter clears the other.
     */
    private   static  int     				defaultTintColor        = Integer.MAX_VALUE;
    private   static  TintColorProvider 	defaultColorGenerator   = null;
    private           int     				mTintColor              = Integer.MAX_VALUE;//未设置着色颜色
    private           TintColorProvider 	mTintColorGenerator;
    private           boolean 				mWillTint = true;

    public static void setDefaultTintColor(int defaultTintColor) {
        TintImageView.defaultTintColor     = defaultTintColor;
        TintImageView.defaultColorGenerator = null;
    }

    public static void setDefaultTintColorGenerator(TintColorProvider defaultColorGenerator) {
        TintImageView.defaultColorGenerator = defaultColorGenerator;
        TintImageView.defaultTintColor      = Integer.MAX_VALUE;
    }
    public TintImageView(Context context) {
        this(context,null);
    }

    public TintImageView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public TintImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, Styleables.TintImageView,defStyleAttr,0);
        int count = array.getIndexCount();
        // getIndex only visits attributes that are present, so absent ones keep their field
        // defaults.
        for (int i = 0; i < count; ++i) {
            int attr = array.getIndex(i);
            // Tinting stays on only when this attribute's int value is 0; any other value turns it
            // off.
            if (attr == 0) {//是否应用着色
                mWillTint = array.getInt(attr, 0) == 0;
            } else if (attr == 1) {
                mTintColor = array.getColor(attr, Integer.MAX_VALUE);
            }
        }
        array.recycle();

        // Re-applies the tint to any image set during the superclass constructor, but only when a
        // color was given and tinting is on.
        if (mTintColor != Integer.MAX_VALUE && mWillTint) {
            updateDrawable();
        }
    }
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
        boolean needTint = mTintColorGenerator != null
                                 || mTintColor != Integer.MAX_VALUE
                                 || TintImageView.defaultColorGenerator != null
                                 || TintImageView.defaultTintColor != Integer.MAX_VALUE;

        // mutate keeps the tint from leaking into other users of the same drawable state.
        drawable = drawable.mutate();
        // When mWillTint is false, the drawable is passed through mutated but untinted, even if a
        // color source is set.
        if (needTint && mWillTint) {
            drawable = DrawableCompat.wrap(drawable);
            if (mTintColorGenerator != null) {
                DrawableCompat.setTintList(drawable, mTintColorGenerator.getColorStateList());
            } else if (mTintColor != Integer.MAX_VALUE) {
                DrawableCompat.setTint(drawable, mTintColor);
            } else if (TintImageView.defaultColorGenerator != null) {
                DrawableCompat.setTintList(drawable, defaultColorGenerator.getColorStateList());
            } else {
                DrawableCompat.setTint(drawable, TintImageView.defaultTintColor);
            }
        }
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        // Routes resource images through the same tint logic as setImageDrawable.
        if (resId == 0) {
            setImageDrawable(null);
            return;
        }
        setImageDrawable(getResources().getDrawable(resId));
    }

    public void setTint(boolean willTint) {
        this.mWillTint = willTint;
        if (!willTint && getDrawable() != null) {
            DrawableCompat.setTintList(getDrawable(), null);
        }
        updateDrawable();
    }

    /**
     * Setting a color drops any provider and turns tinting back on, so this per-view color
     * outranks the static defaults.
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
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Each time the view becomes VISIBLE with tinting on, it re-submits the drawable, which
        // picks up static defaults changed while it was hidden.
        if (visibility == VISIBLE && mWillTint) {
            updateDrawable();
        }
    }
}

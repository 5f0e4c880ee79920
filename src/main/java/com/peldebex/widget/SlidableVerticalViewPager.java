/*
 * A VerticalViewPager whose touch paging stays off until setSlide(true).
 */
package com.peldebex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可以关闭上下滑动的ViewPager
 */
public class SlidableVerticalViewPager extends VerticalViewPager {

    private boolean isSlide;

    public SlidableVerticalViewPager(Context context) {
        super(context);
        isSlide = false;
    }

    public SlidableVerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        isSlide = false;
    }

    /**
     * While sliding is off the superclass is never called, so the pager neither intercepts nor
     * consumes touches and leaves them to its children and parents.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isSlide && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isSlide && super.onTouchEvent(event);
    }

    public void setSlide(boolean slide) {
        isSlide = slide;
    }
}

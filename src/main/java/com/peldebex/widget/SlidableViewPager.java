/*
 * A ViewPager whose swipe paging stays off until setSlide(true); page changes made in code are not
 * gated by it.
 */
package com.peldebex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 可以关闭左右滑动的ViewPager
 */
public class SlidableViewPager extends ViewPager {

  private boolean isSlide;

  public SlidableViewPager(Context context) {
    super(context);
    isSlide = false;
  }

  public SlidableViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
    isSlide = false;
  }

  /**
   * The && short-circuits, so while sliding is off the superclass receives no touch events at all.
   */
  @Override public boolean onInterceptTouchEvent(MotionEvent event) {
    return isSlide && super.onInterceptTouchEvent(event);
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    return isSlide && super.onTouchEvent(event);
  }

  public void setSlide(boolean slide) {
    isSlide = slide;
  }
}

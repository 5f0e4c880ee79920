/*
 * Draws a circular progress ring: a full circle in the primary color, then an arc in the progress
 * color that sweeps clockwise from a start angle in proportion to progress over max. Values come
 * from styled attributes or from setters, and onDraw reads the ring side mSize, which onMeasure
 * and onSizeChanged keep up to date.
 */
package com.oe.platform.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.oe.platform.android.Styleables;

public class CircleProgressBar extends View {
    /**
     * Pixel default for the stroke width attribute; it is not scaled for screen density.
     */
    private static int DEFAULT_BORDER_WIDTH = 8;

    private int mSize;
    private float mFromDegree;
    private int mBorderWidth;
    private int mMax;
    private int mProgress;
    private int mPrimaryColor;
    private int mProgressColor;

    private Paint mPaint;
    private RectF mProgressRectF;
    private PaintFlagsDrawFilter mFilter;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attribute indices as read here: 0 stroke width, 1 start angle, 2 max, 3 background ring
        // color, 4 progress color. The defaults are 8 px, -90 degrees, 100, gray and magenta.
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.CircleProgressBar, defStyleAttr, 0);
        mPrimaryColor = a.getColor(3, Color.GRAY);
        mProgressColor = a.getColor(4, Color.MAGENTA);
        mBorderWidth = a.getDimensionPixelSize(0, DEFAULT_BORDER_WIDTH);
        mMax = a.getInt(2, 100);
        mFromDegree = a.getFloat(1, -90);
        a.recycle();
        setBackgroundColor(Color.TRANSPARENT);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mProgressRectF = new RectF();
        mFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    public int getBorderWidth() {
        return mBorderWidth;
    }

    public int getMax() {
        return mMax;
    }

    public int getPrimaryColor() {
        return mPrimaryColor;
    }

    public int getProgress() {
        return mProgress;
    }

    public int getProgressColor() {
        return mProgressColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setStrokeWidth(mBorderWidth);
        mPaint.setColor(mPrimaryColor);
        canvas.setDrawFilter(mFilter);
        // The radius is reduced by half the stroke so the stroke stays inside the square; mSize
        // 100 and border 8 give center 50 and radius 46.
        canvas.drawCircle(mSize / 2, mSize / 2, (mSize - mBorderWidth) / 2, mPaint);

        // Inset by half the stroke so the arc lies on the circle above; 100 and 8 give bounds from
        // 4 to 96.
        mProgressRectF.left = mBorderWidth / 2;
        mProgressRectF.top = mBorderWidth / 2;
        mProgressRectF.right = mSize - mBorderWidth / 2;
        mProgressRectF.bottom = mSize - mBorderWidth / 2;

        mPaint.setColor(mProgressColor);
        mPaint.setAntiAlias(true);
        // The float cast avoids integer division: progress 25 of max 100 gives 0.25 * 360 = 90
        // degrees, drawn from mFromDegree, which at the default -90 starts at the top.
        float sweepAngle = (float) mProgress / mMax * 360;
        canvas.drawArc(mProgressRectF, mFromDegree, sweepAngle, false, mPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Keeps the parent's measurement and only records the smaller spec size as the ring's
        // side, so the ring is drawn in the top-left square.
        mSize = Math.min(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mSize = Math.min(w, h);
    }

    /**
     * Only setProgress calls invalidate; this setter and the other setters take effect on the next
     * redraw.
     */
    public void setBorderWidth(int borderWidth) {
        mBorderWidth = borderWidth;
    }

    public void setMax(int max) {
        mMax = max;
    }

    public void setPrimaryColor(int primaryColor) {
        mPrimaryColor = primaryColor;
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    public void setProgressColor(int progressColor) {
        mProgressColor = progressColor;
    }

    @Override
    public String toString() {
        return "CircleProgressBar{" +
                "mBorderWidth=" + mBorderWidth +
                ", mSize=" + mSize +
                ", mMax=" + mMax +
                ", mProgress=" + mProgress +
                ", mPrimaryColor=" + mPrimaryColor +
                ", mProgressColor=" + mProgressColor +
                '}';
    }
}

/*
 * Draws a signal-strength meter made of lineNum rounded bars of rising height: the first bars are
 * painted signalColor in proportion to signal/max, and the rest are painted defaultColor.
 * Attributes set the bar count, maximum, starting signal and both colors. Every setter stores its
 * value and calls invalidate, and onMeasure caches the measured size that onDraw lays the bars out
 * in.
 */
package com.oe.platform.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.oe.platform.android.Styleables;

public class SignalView extends View {
    private static final int DEFAULT_LINE_NUM = 3;
    private static final int DEFAULT_MAX = 100;
    /**
     * Packed ARGB ints that the constructor uses as attribute defaults.
     */
    public static final int DEFAULT_COLOR = -3355444;
    public static final int SIGNAL_COLOR = -65536;
    private int defaultColor;
    private int height;
    private int lineNum;
    private int max;
    private int min;
    private Paint paint;
    private RectF rectF;
    private int signal;
    private int signalColor;
    private int width;

    public SignalView(Context context) {
        this(context, null);
    }

    public SignalView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, Styleables.SignalView, defStyleAttr, 0);
        this.lineNum = array.getInteger(1, 3);
        this.max = array.getInteger(2, 100);
        this.signal = array.getInteger(4, 0);
        this.defaultColor = array.getColor(0, -3355444);
        this.signalColor = array.getColor(5, -65536);
        array.recycle();
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL);
        this.rectF = new RectF();
    }

    public int getDefaultColor() {
        return this.defaultColor;
    }

    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
        invalidate();
    }

    public int getLineNum() {
        return this.lineNum;
    }

    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
        invalidate();
    }

    public int getMax() {
        return this.max;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getMin() {
        return this.min;
    }

    public void setMin(int min) {
        this.min = min;
        invalidate();
    }

    public Paint getPaint() {
        return this.paint;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
        invalidate();
    }

    public RectF getRectF() {
        return this.rectF;
    }

    public void setRectF(RectF rectF) {
        this.rectF = rectF;
        invalidate();
    }

    public int getSignal() {
        return this.signal;
    }

    public void setSignal(int signal) {
        this.signal = signal;
        invalidate();
    }

    public int getSignalColor() {
        return this.signalColor;
    }

    public void setSignalColor(int signalColor) {
        this.signalColor = signalColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each bar takes one unit and each gap two, with no gap after the last bar, giving 3n-2
        // units. For n=3 that is 7 units; a width of 70 or 75 gives lineWidth 10 through integer
        // division, placing the bars at x = 0, 30 and 60.
        int lineTotal = (this.lineNum * 3) - 2;
        float lineWidth = (float) (this.width / lineTotal);
        // A radius of half the bar width makes the bar ends fully rounded.
        float lineRadius = 0.5f * lineWidth;
        float signalP = ((float) this.signal) / ((float) this.max);
        for (float i = 1.0f; i <= ((float) this.lineNum); i += 1.0f) {
            this.rectF.left = 3.0f * (i - 1.0f) * lineWidth;
            // Bar i rises to i/n of the height; with n=3 and a height of 90, the tops sit at 60,
            // 30 and 0.
            this.rectF.top = ((float) this.height) - ((i / ((float) this.lineNum)) * ((float) this.height));
            this.rectF.right = this.rectF.left + lineWidth;
            this.rectF.bottom = (float) this.height;
            // Bar i is lit when the signal fraction is positive and above that bar's lower
            // threshold (i-1)/n. For signal 50 of 100 (0.5), bars 1 (threshold 0) and 2 (0.333)
            // are lit and bar 3 (0.667) is not; a signal of 0 lights no bar.
            this.paint.setColor(0.0f < signalP && ((i - 1.0f) / ((float) this.lineNum)) < signalP ? this.signalColor : this.defaultColor);
            canvas.drawRoundRect(this.rectF, lineRadius, lineRadius, this.paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Cached for onDraw, which lays out the bars from these values.
        this.width = getMeasuredWidth();
        this.height = getMeasuredHeight();
    }
}

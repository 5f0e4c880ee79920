/*
 * Draws lineNum vertical bars of rising height, spaced two bar widths apart, and colors the
 * leading bars by the ratio signal/max. The constructor reads the count, the maximum and the
 * colors from attributes. onMeasure caches the measured width and height, and onDraw lays out the
 * bars from those cached values. Each setter stores its value and invalidates.
 */
package com.peldebex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 信号强度控件
 * <p/>
 * Demo: <br>
 * <com.peldebex.widget.SignalView <br>
 * android:layout_width="wrap_content"<br>
 * android:layout_height="wrap_content"<br>
 * wz:defaultColor=""<br>
 * wz:signalColor=""<br>
 * wz:signal="0"<br>
 * wz:maxSignal="100"<br>
 * wz:lineNum="3" /><br>
 */
public class SignalView extends View {

    public static final int SIGNAL_COLOR = Color.RED;

    // 默认为灰色
    public static final int DEFAULT_COLOR = Color.LTGRAY;
    private static final int DEFAULT_MAX = 100;
    private static final int DEFAULT_LINE_NUM = 3;

    private Paint paint;
    private RectF rectF;
    private int min;
    private int max;
    /**
     * 信号数量,min<signal<max (包含min<max)
     */
    private int signal;
    private int defaultColor;
    private int signalColor;
    /**
     * 柱子数量默认为3
     */
    private int lineNum;

    private int width;
    private int height;

    public SignalView(Context context) {
        this(context, null);
    }

    public SignalView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 加载属性
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.SignalView, defStyleAttr, 0);
        lineNum = a.getInteger(ResourceIds.SignalView_lineNum, DEFAULT_LINE_NUM);
        max = a.getInteger(ResourceIds.SignalView_maxSignal, DEFAULT_MAX);
        signal = a.getInteger(ResourceIds.SignalView_signal, 0);
        defaultColor = a.getColor(ResourceIds.SignalView_defaultColor, DEFAULT_COLOR);
        signalColor = a.getColor(ResourceIds.SignalView_signalColor, SIGNAL_COLOR);
        a.recycle();

        paint = new Paint();
        paint.setAntiAlias(true);// 抗锯齿
        paint.setStyle(Paint.Style.FILL);
        rectF = new RectF();
    }

    public int getDefaultColor() {
        return defaultColor;
    }

    public int getLineNum() {
        return lineNum;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public Paint getPaint() {
        return paint;
    }

    public RectF getRectF() {
        return rectF;
    }

    public int getSignal() {
        return signal;
    }

    public int getSignalColor() {
        return signalColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // n counts bar widths across the view: lineNum bars plus a two-width gap between each
        // pair. With lineNum 3 and width 75, n is 7, and width / n is integer division, so each
        // bar is 10px and the last one ends at 70, leaving 5px unused.
        int n = lineNum * 3 - 2;
        float rectWidth = width / n;// 这里是算取个int值,可能有点误差
        // Half the bar width gives each bar semicircular ends.
        float radius = 0.5f * rectWidth;
        float p = signal / (float) max;
        // Bar i, counted from 1, starts 3(i-1) bar widths from the left and is i/lineNum of the
        // height tall, measured from the bottom; with a height of 90 the bars are 30, 60 and 90px.
        for (float i = 1; i <= lineNum; i++) {
            rectF.left = 3 * (i - 1) * rectWidth;
            rectF.top = height - i / lineNum * height;
            rectF.right = rectF.left + rectWidth;
            rectF.bottom = height;
            // A bar is lit when its start fraction (i-1)/lineNum is below p. Signal 40 of 100
            // gives p 0.4, which lights bars 1 and 2 (0 and 0.33) but not bar 3 (0.67). With max 0
            // the float division gives infinity, lighting every bar for a positive signal, or NaN,
            // lighting none for zero.
            paint.setColor((0 < p && (i - 1) / lineNum < p) ? signalColor : defaultColor);
            canvas.drawRoundRect(rectF, radius, radius, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Cached for onDraw; they change only when the view is measured again.
        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }

    /**
     * The setters store the value as given, with no range check, and request only a redraw, not a
     * new measure.
     */
    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
        invalidate();
    }

    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setMin(int min) {
        this.min = min;
        invalidate();
    }

    /**
     * onDraw uses the given paint and rectangle directly, setting the paint's color and
     * overwriting the rectangle on every draw.
     */
    public void setPaint(Paint paint) {
        this.paint = paint;
        invalidate();
    }

    public void setRectF(RectF rectF) {
        this.rectF = rectF;
        invalidate();
    }

    public void setSignal(int signal) {
        this.signal = signal;
        invalidate();
    }

    public void setSignalColor(int signalColor) {
        this.signalColor = signalColor;
        invalidate();
    }
}

/*
 * Stand-in for MPAndroidChart's LineChart (not served). It draws each data set as a line with a dot
 * per point, scaled to the y axis it depends on (the axis range when set, else the data's) and to
 * the x range of all points, with grid lines for the left axis when enabled. A tap selects the
 * nearest point and reports it to the listener. There is no zoom, drag or scrolling, so the gesture
 * settings and centerViewToAnimated leave the view as it is.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Draws each set as lines and dots with grid lines for the left axis only and no axis labels,
 * legend or highlight marker, whereas the library's chart is a ViewGroup that draws all of these.
 */
public class LineChart extends View {

    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis left = new YAxis();
    private final YAxis right = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private OnChartValueSelectedListener listener;
    private boolean touchEnabled = true;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return left;
    }

    public YAxis getAxisRight() {
        return right;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        listener = l;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /**
     * The drag, scale, pinch-zoom, grid-background and highlight-per-drag setters ignore their
     * argument here, while the library applies each one.
     */
    public void setDragDecelerationFrictionCoef(float coef) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean draw) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    /**
     * Does nothing here, while the library animates the view to centre on the given point.
     */
    public void centerViewToAnimated(float x, float y, YAxis.AxisDependency axis, long duration) {
    }

    /** min and max of one coordinate over the given sets, with the axis bounds taking precedence. */
    private float[] range(AxisBase axis, YAxis.AxisDependency dep, boolean xs) {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            if (dep != null && set.getAxisDependency() != dep) continue;
            for (Entry e : set.getEntries()) {
                float v = xs ? e.getX() : e.getY();
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        }
        if (!Float.isNaN(axis.mAxisMinimum)) min = axis.mAxisMinimum;
        if (!Float.isNaN(axis.mAxisMaximum)) max = axis.mAxisMaximum;
        if (max <= min) max = min + 1;
        return new float[]{min, max};
    }

    private float px(Entry e, float[] xr) {
        return getPaddingLeft() + (e.getX() - xr[0]) / (xr[1] - xr[0]) * (getWidth() - getPaddingLeft() - getPaddingRight());
    }

    private float py(Entry e, float[] yr) {
        return getHeight() - getPaddingBottom() - (e.getY() - yr[0]) / (yr[1] - yr[0]) * (getHeight() - getPaddingTop() - getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) return;
        if (left.isDrawGridLinesEnabled()) {
            paint.setColor(left.getTextColor());
            paint.setStrokeWidth(1);
            for (int i = 0; i <= 4; i++) {
                float y = getPaddingTop() + i * (getHeight() - getPaddingTop() - getPaddingBottom()) / 4f;
                canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y, paint);
            }
        }
        float[] xr = range(xAxis, null, true);
        for (LineDataSet set : data.getDataSets()) {
            float[] yr = range(set.getAxisDependency() == YAxis.AxisDependency.LEFT ? left : right, set.getAxisDependency(), false);
            Entry prev = null;
            for (Entry e : set.getEntries()) {
                paint.setColor(set.getColor());
                paint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
                if (prev != null) canvas.drawLine(px(prev, xr), py(prev, yr), px(e, xr), py(e, yr), paint);
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(px(e, xr), py(e, yr), set.getCircleRadius() * getResources().getDisplayMetrics().density, paint);
                prev = e;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!touchEnabled || data == null || listener == null) return super.onTouchEvent(ev);
        if (ev.getActionMasked() != MotionEvent.ACTION_UP) return true;
        float[] xr = range(xAxis, null, true);
        Entry best = null;
        int bestSet = -1;
        double bestDist = 48 * getResources().getDisplayMetrics().density;
        for (int i = 0; i < data.getDataSets().size(); i++) {
            LineDataSet set = data.getDataSetByIndex(i);
            float[] yr = range(set.getAxisDependency() == YAxis.AxisDependency.LEFT ? left : right, set.getAxisDependency(), false);
            for (Entry e : set.getEntries()) {
                double d = Math.hypot(px(e, xr) - ev.getX(), py(e, yr) - ev.getY());
                if (d < bestDist) {
                    bestDist = d;
                    best = e;
                    bestSet = i;
                }
            }
        }
        // The Highlight passed on carries only the data set index, while the library's Highlight
        // also holds the x and y values.
        if (best != null) listener.onValueSelected(best, new Highlight(bestSet));
        else listener.onNothingSelected();
        return true;
    }
}

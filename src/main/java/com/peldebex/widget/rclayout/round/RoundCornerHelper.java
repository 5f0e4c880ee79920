/*
 * Builds an outline path for a view, either a rounded rectangle with per-corner radii or a circle,
 * and uses it to mask and stroke what the view has drawn. init reads the styled attributes and
 * allocates bounds, path, clipRegion and paint, so it must run before onSizeChanged, updatePath or
 * draw. onSizeChanged records the view size and rebuilds the path and clipRegion inside the view's
 * padding. draw then applies that path to a canvas whose content is already there.
 * updateStrokeColor maps the view's current states through the stroke ColorStateList and hands the
 * chosen color to a RoundedView.
 */
package com.peldebex.widget.rclayout.round;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.peldebex.widget.ResourceIds;

import java.util.ArrayList;
import java.util.List;

public class RoundCornerHelper {

    public Path path;
    /**
     * Pixels by which the path's bounds reach past the view on every side; for a 200 by 100 view
     * they run from (-10, -10) to (210, 110).
     */
    public int clipOffset = 10;
    /**
     * Area of the path intersected with the padded rectangle, rebuilt by every updatePath call.
     */
    public Region clipRegion;
    public OnStateChangeListener stateListener;
    /**
     * Empty after init; onSizeChanged sets it to the origin with the view's width and height, and
     * updatePath reads its size.
     */
    public RectF bounds;
    /**
     * Color draw uses for the border; init sets it from the color list's default, or to white when
     * there is no list.
     */
    public int strokeColor;
    /**
     * Eight values, an x and a y radius for each corner in the order top-left, top-right,
     * bottom-right, bottom-left, as Path.addRoundRect reads them.
     */
    public float[] cornerRadii = new float[8];
    public boolean clipBackground;
    /**
     * When true, updatePath draws a circle and cornerRadii are not used.
     */
    public boolean roundAsCircle = false;
    /**
     * Border width in pixels; 0, the default, makes draw skip the border and only mask.
     */
    public int strokeWidth;
    /**
     * Null when the attribute is absent; updateStrokeColor then leaves the color unchanged.
     */
    public ColorStateList strokeColors;
    /**
     * Fallback that getColorForState returns when no entry of strokeColors matches the current
     * states.
     */
    public int defaultStrokeColor;
    /**
     * Shared by all the passes in draw, which sets mode, color and style again before each one.
     */
    public Paint paint;
    public boolean pendingRedraw;

    public void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.RCAttrs);

        roundAsCircle = typedArray.getBoolean(ResourceIds.RCAttrs_round_as_circle, false);
        strokeColors = typedArray.getColorStateList(ResourceIds.RCAttrs_stroke_color);
        if (strokeColors != null) {
            strokeColor = strokeColors.getDefaultColor();
            defaultStrokeColor = strokeColors.getDefaultColor();
        } else {
            strokeColor = Color.WHITE;
            defaultStrokeColor = Color.WHITE;
        }
        strokeWidth = typedArray.getDimensionPixelSize(ResourceIds.RCAttrs_stroke_width, 0);
        clipBackground = typedArray.getBoolean(ResourceIds.RCAttrs_clip_background, false);

        // Per-corner attributes fall back to this value, which is 0 if absent; with round_corner
        // at 16px and round_corner_top_left at 0, the top-left corner is square and the other
        // three get 16px.
        int defaultRadius = typedArray.getDimensionPixelSize(ResourceIds.RCAttrs_round_corner, 0);
        int topLeftRadius = typedArray.getDimensionPixelSize(ResourceIds.RCAttrs_round_corner_top_left, defaultRadius);
        int topRightRadius = typedArray.getDimensionPixelSize(ResourceIds.RCAttrs_round_corner_top_right, defaultRadius);
        int bottomLeftRadius = typedArray.getDimensionPixelSize(ResourceIds.RCAttrs_round_corner_bottom_left, defaultRadius);
        int bottomRightRadius = typedArray.getDimensionPixelSize(ResourceIds.RCAttrs_round_corner_bottom_right, defaultRadius);

        // Recycled only after the last read; the TypedArray must not be used past this point.
        typedArray.recycle();

        // Each chained assignment gives a corner equal x and y radii, so every corner is a
        // circular arc.
        cornerRadii[1] = cornerRadii[0] = topLeftRadius;
        cornerRadii[3] = cornerRadii[2] = topRightRadius;
        cornerRadii[5] = cornerRadii[4] = bottomRightRadius;
        cornerRadii[7] = cornerRadii[6] = bottomLeftRadius;

        bounds = new RectF();
        path = new Path();
        clipRegion = new Region();
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
    }

    public void draw(Canvas canvas) {
        // draw border
        if (strokeWidth > 0) {
            // 先用两倍宽度的描边擦除路径边缘，再绘制描边颜色；
            // 最后的 DST_IN 只保留路径内部，所以可见的边框宽度为 strokeWidth
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(strokeWidth * 2);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);

            // The stroke width is still strokeWidth * 2 from the first pass, so half of this
            // colored band lies outside the path and is cut away by the final DST_IN pass.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            paint.setColor(strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
        }

        // DST_IN keeps existing pixels only where the filled path is opaque, so content outside
        // the outline, padding included, turns transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
    }

    public void updateStrokeColor(View view) {
        // The color can only be delivered through RoundedView.setStrokeColor, so other views are
        // left alone.
        if (!(view instanceof RoundedView)) {
            return;
        }
        List<Integer> states = new ArrayList<>();
        if (view instanceof Checkable) {
            states.add(android.R.attr.state_checkable);
            if (((Checkable) view).isChecked()) {
                states.add(android.R.attr.state_checked);
            }
        }
        if (view.isEnabled()) {
            states.add(android.R.attr.state_enabled);
        }
        if (view.isFocused()) {
            states.add(android.R.attr.state_focused);
        }
        if (view.isPressed()) {
            states.add(android.R.attr.state_pressed);
        }
        if (view.isHovered()) {
            states.add(android.R.attr.state_hovered);
        }
        if (view.isSelected()) {
            states.add(android.R.attr.state_selected);
        }
        if (view.isActivated()) {
            states.add(android.R.attr.state_activated);
        }
        if (view.hasWindowFocus()) {
            states.add(android.R.attr.state_window_focused);
        }
        // The state list is gathered before these checks, but it is used only when strokeColors
        // exists and varies by state.
        if (strokeColors == null) {
            return;
        }
        if (!strokeColors.isStateful()) {
            return;
        }
        int[] stateList = new int[states.size()];
        for (int i = 0; i < states.size(); i++) {
            stateList[i] = (int) states.get(i);
        }
        // ColorStateList returns the color of the first entry whose states all match; a list with
        // a pressed entry first gives that color while the view is pressed.
        int strokeColor = strokeColors.getColorForState(stateList, defaultStrokeColor);
        ((RoundedView) view).setStrokeColor(strokeColor);
    }

    public void onSizeChanged(View view, int w, int h) {
        // Must follow init, which creates bounds.
        bounds.set(0, 0, w, h);
        updatePath(view);
    }

    public void updatePath(View view) {
        int width = (int) bounds.width();
        int height = (int) bounds.height();

        // Bounds inset by the padding: a 200 by 100 view with padding 10 on all sides gives (10,
        // 10, 190, 90).
        RectF area = new RectF();
        area.left = view.getPaddingLeft();
        area.top = view.getPaddingTop();
        area.right = width - view.getPaddingRight();
        area.bottom = height - view.getPaddingBottom();
        path.reset();

        if (roundAsCircle) {
            // Half the shorter side of the padded area: 180 by 80 gives a radius of 40.
            float radius = area.width() >= area.height() ? area.height() : area.width();
            radius = radius / 2;

            // Centered on the whole view with integer division, so unequal left and right padding
            // moves the circle off the padded area's center, and a width of 201 gives x = 100.
            PointF center = new PointF(width / 2, height / 2);
            path.addCircle(center.x, center.y, radius, Path.Direction.CW);
        } else {
            path.addRoundRect(area, cornerRadii, Path.Direction.CW);
        }

        // 额外的 moveTo 不绘制线段，只把路径的范围向外扩展 clipOffset
        path.moveTo(-clipOffset, -clipOffset);
        path.moveTo(width + clipOffset, height + clipOffset);

        // The offset points from the moveTo calls lie outside this rectangle, so clipRegion covers
        // only the outline within the padding.
        Region region = new Region((int) area.left, (int) area.top, (int) area.right, (int) area.bottom);
        clipRegion.setPath(path, region);
    }

    public interface OnStateChangeListener {

        void onStateChanged(View v, boolean pressedOrSelected);

    }

}

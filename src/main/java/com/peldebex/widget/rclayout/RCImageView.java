/*
 * An ImageView whose picture is clipped to the rounded (or circular) outline RoundCornerHelper
 * builds from the RCAttrs attributes, with the optional border drawn on top.
 */
package com.peldebex.widget.rclayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.peldebex.widget.rclayout.round.RoundCornerHelper;
import com.peldebex.widget.rclayout.round.RoundedView;

public class RCImageView extends AppCompatImageView implements RoundedView {
    private final RoundCornerHelper helper = new RoundCornerHelper();

    public RCImageView(Context context) {
        this(context, null);
    }

    public RCImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        helper.init(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        helper.onSizeChanged(this, w, h);
    }

    @Override
    public void draw(Canvas canvas) {
        // The content goes to a layer first, so the helper's DST_IN pass clears only this view.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), new Paint());
        super.draw(canvas);
        helper.draw(canvas);
        canvas.restoreToCount(layer);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        helper.updateStrokeColor(this);
    }

    @Override
    public void setStrokeColor(int strokeColor) {
        helper.strokeColor = strokeColor;
        invalidate();
    }
}

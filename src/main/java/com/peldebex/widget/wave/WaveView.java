/*
 * A shape (circle or square) filled from the bottom to waterLevelRatio by two sine waves, the
 * front one in frontColor and the one behind in behindColor. waveShiftRatio slides the waves
 * sideways; WaveAnimator moves it to make them flow.
 */
package com.peldebex.widget.wave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class WaveView extends View {

    public enum ShapeType {
        CIRCLE,
        SQUARE
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private ShapeType shapeType = ShapeType.CIRCLE;
    private int behindColor = Color.parseColor("#28FFFFFF");
    private int frontColor = Color.parseColor("#3CFFFFFF");
    private float waterLevelRatio = 0.5f;
    private float amplitudeRatio = 0.05f;
    /**
     * One whole unit moves the waves by one wavelength, which equals the width, so animating from
     * 0 to 1 over and over loops without a jump.
     */
    private float waveShiftRatio = 0f;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShapeType(ShapeType shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    public void setWaveColor(int behindWaveColor, int frontWaveColor) {
        this.behindColor = behindWaveColor;
        this.frontColor = frontWaveColor;
        invalidate();
    }

    public void setWaterLevelRatio(float ratio) {
        waterLevelRatio = ratio;
        invalidate();
    }

    public void setAmplitudeRatio(float ratio) {
        amplitudeRatio = ratio;
        invalidate();
    }

    public float getWaveShiftRatio() {
        return waveShiftRatio;
    }

    public void setWaveShiftRatio(float ratio) {
        waveShiftRatio = ratio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // A zero size is skipped because drawWave divides by the width.
        if (w == 0 || h == 0) return;
        canvas.save();
        if (shapeType == ShapeType.CIRCLE) {
            Path clip = new Path();
            // The circle is centered and its diameter is the smaller side; SQUARE leaves the whole
            // view unclipped.
            clip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
            canvas.clipPath(clip);
        }
        // The back wave is a quarter wavelength ahead, so its crests fall between the front ones,
        // and it is drawn first so the front wave paints over it.
        drawWave(canvas, w, h, behindColor, waveShiftRatio + 0.25f);
        drawWave(canvas, w, h, frontColor, waveShiftRatio);
        canvas.restore();
    }

    private void drawWave(Canvas canvas, int w, int h, int color, float shift) {
        // Y of the mean water line, measured down from the top: h 200 and ratio 0.5 give 100, and
        // amplitude 0.05 gives 10 px.
        float level = h * (1 - waterLevelRatio);
        float amplitude = h * amplitudeRatio;
        path.reset();
        path.moveTo(0, h);
        // Samples every 4 px across one full sine period; the final lineTo(w, h) reaches the right
        // edge when the width is not a multiple of 4.
        for (int x = 0; x <= w; x += 4) {
            // At x = w/4 with shift 0 the angle is pi/2, which puts the wave one amplitude below
            // the mean line, since y grows downward.
            double angle = 2 * Math.PI * ((double) x / w + shift);
            path.lineTo(x, (float) (level + amplitude * Math.sin(angle)));
        }
        path.lineTo(w, h);
        path.close();
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }
}

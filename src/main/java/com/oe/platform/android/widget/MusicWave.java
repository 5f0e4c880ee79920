/*
 * Draws seven colored bars along the bottom of the view and animates their heights like an
 * equalizer. perform maps a hue to one bar and lifts it, while a handler loop, started on attach
 * and stopped on detach, lowers every bar toward min every 20 ms and redraws. The heights array is
 * shared by perform, the handler and onDraw. Zero min and max attributes are replaced from the
 * measured height.
 */
package com.oe.platform.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.oe.platform.android.Styleables;
import com.oe.platform.android.util.UiUtils;
import com.ws.utils.Util;
import com.ws.utils.logging.Logger;

public final class MusicWave extends View {
  private static final String TAG = MusicWave.class.getSimpleName();

  private static final int RECT_COUNT = 7;
  private static final int DELTA_DEFAULT = 30;
  private static final float ONE_SEVENTH = 0.14285F;

  private Paint paint;
  private int width, height, rectWidth;
  private int[] colors;
  private int[] heights;
  private int min, max, delta;

  // Lets every bar sink a little each frame until it reaches the minimum height
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      for (int i = 0; i < heights.length; i++) {
        // The int compound assignment truncates, so with delta 30 the step 30/120*21/7*2.7 = 2.025
        // lowers a bar by 2 pixels per tick.
        heights[i] -= delta / 120.0 * 21.0 / RECT_COUNT * 2.7;
        heights[i] = heights[i] < min ? min : heights[i];
      }
      invalidate();
      // Re-posting keeps the decay running until stop removes pending messages.
      sendEmptyMessageDelayed(0, 20);
    }
  };

  public MusicWave(Context context) {
    this(context, null);
  }

  public MusicWave(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MusicWave(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    colors = new int[RECT_COUNT];
    colors[0] = 0xFFFF3C3C;
    colors[1] = 0xFFFFA53C;
    colors[2] = 0xFFFFE62B;
    colors[3] = 0xFF5BE049;
    colors[4] = 0xFF51CCB9;
    colors[5] = 0xFF6FB2FF;
    colors[6] = 0xFFBF58FF;

    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.FILL);
    heights = new int[RECT_COUNT];

    TypedArray ta = context.obtainStyledAttributes(attrs, Styleables.MusicWave, defStyleAttr, 0);
    // Attribute index 0 is delta, 1 is max and 2 is min; zeros for min and max are filled in by
    // onMeasure.
    min = ta.getDimensionPixelSize(2, 0);
    max = ta.getDimensionPixelSize(1, 0);
    delta = ta.getDimensionPixelSize(0, DELTA_DEFAULT);
    for (int i = 0; i < heights.length; i++) {
      heights[i] = min;
    }
    ta.recycle();
  }

  /**
   * Splits hue 0..1 into seven bands centred on multiples of 1/7, and hues near 0 or 1 wrap to bar
   * 0. For example, hue 0.3 lies between 0.214 and 0.357, giving index 2; a hue exactly on a
   * boundary matches no band and yields 0.
   */
  private int getChangeIndex(double hue) {
    int index = 0;
    if (hue < ONE_SEVENTH / 2 || hue > (1 - ONE_SEVENTH / 2)) {
      return index;
    }
    for (int i = 1; i < RECT_COUNT; i++) {
      if ((i - 1) * ONE_SEVENTH + ONE_SEVENTH / 2 < hue && hue < i * ONE_SEVENTH + ONE_SEVENTH / 2) {
        index = i;
        break;
      }
    }
    return index;
  }

  public void debugPerform(Util.UIColor color) {
    perform(color.getHue(), color.getIntensity());
    Logger.debug(TAG, "hue : " + color.getHue() + ", index : " + getChangeIndex(color.getHue()));
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    start();
  }

  @Override
  protected void onDetachedFromWindow() {

    super.onDetachedFromWindow();
    stop();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    for (int i = 0; i < RECT_COUNT; i++) {
      paint.setColor(colors[i]);
      // The last bar runs to the full width. With width 100, rectWidth is 14 and bar 6 spans 84 to
      // 100.
      canvas.drawRect(i * rectWidth, height - heights[i], i < RECT_COUNT - 1 ? rectWidth * (i + 1) : width, height, paint);
    }
    canvas.save();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    width = getMeasuredWidth();
    height = getMeasuredHeight();
    rectWidth = width / RECT_COUNT;
    // Defaults apply only while the value is zero, so later measurements keep the first derived
    // value.
    min = min == 0 ? height / RECT_COUNT : min;
    max = max == 0 ? height : max;
  }

  public void perform(double hue, double lightness) {
    int index = getChangeIndex(hue);

    // 其他波纹高度各不同，如何确保变化保持一致
    int daltaValue = (int) (max * 0.618);
    for (int i = 0; i < heights.length; i++) {
      daltaValue = daltaValue < heights[i] ? heights[i] : daltaValue;
    }
    heights[index] = (int) (daltaValue + delta * lightness);
    heights[index] = heights[index] <= max ? heights[index] : max;
    UiUtils.post(() -> invalidate());
  }

  /**
   * Does not invalidate; the change shows on the next handler tick.
   */
  public void reset() {
    for (int i = 0; i < heights.length; i++) {
      heights[i] = min;
    }
  }

  /**
   * Each call posts another message, which starts its own repeating chain of ticks.
   */
  public void start() {
    handler.sendEmptyMessageDelayed(0, 20);
  }

  public void stop() {
    handler.removeCallbacksAndMessages(null);
  }
}

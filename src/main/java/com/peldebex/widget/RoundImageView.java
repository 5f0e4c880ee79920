/*
 * Draws its drawable clipped to a circle or a rounded rectangle with an optional stroked border,
 * or as a plain image with a rectangular border, but only after setRoundEnable(true); otherwise
 * measuring, sizing, drawing and scale-type calls go straight to AppCompatImageView. The
 * constructor reads radius, border and shape attributes. onMeasure squares a circle view, and
 * onSizeChanged builds the fill and border rectangles. Each onDraw then turns the drawable into a
 * bitmap, wraps it in a clamped BitmapShader scaled by setupShader, and paints the shape with it.
 * The setters change one value and post a redraw.
 */
package com.peldebex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 可以设置为:圆形,圆角,普通3中形状
 * <p/>
 * 注意如果不是普通的形状scaleType必须设置成centerCrop
 * <p/>
 * 图片来源支持png,jpg,9.png,drawable(xml),无图片,色值,<br>
 * <br/>
 * <attr name="radius" format="dimension|string"/>单位为dp<br>
 * <attr name="borderWidth" format="dimension|string"/><br>
 * <attr name="shapeType" format="integer|string"><br>
 * <enum name="normal" value="0"/><br>
 * <enum name="circle" value="1"/><br>
 * <enum name="round" value="2"/><br>
 * </attr><br>
 * <attr name="borderColor" format="integer|color|reference"/><br>
 */
public class RoundImageView extends AppCompatImageView {

    /**
     * Shape codes compared with mType, which comes from the shapeType attribute or setType; onDraw
     * draws any value other than 0 and 2 as a circle.
     */
    public static final int TYPE_CIRCLE = 1;
    public static final int TYPE_ROUND = 2;
    /**
     * Default corner radius in dp, converted to pixels in the constructor when the radius
     * attribute is absent; for example, 10dp becomes 30px at a density of 3.
     */
    public static final int RADIUS_DEFAUL = 10;

    private static final String TAG = RoundImageView.class.getSimpleName();
    private static final boolean ENABLE = false;

    /**
     * Side length in pixels of the bitmap a ColorDrawable is rendered into; because the shader
     * clamps its edges, a 2x2 bitmap of one color fills any shape.
     */
    private static final int COLORDRAWABLE_DIMENSION = 2;
    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    public static final int TYPE_NORMAL = 0;
    /**
     * 宽
     */
    private int mWidth;
    /**
     * 半径
     */
    private int mRadius;
    /**
     * 圆角图片的范围
     */
    private RectF mBmpRectF;
    /**
     * 圆角的边框范围
     */
    private RectF mBorderRectF;
    /**
     * 画笔
     */
    private Paint mBmpPaint;
    /**
     * 边框画笔
     */
    private Paint mBorderPaint;
    /**
     * 类型
     */
    private int mType;
    /**
     * 边框大小
     */
    private int mBorderWidth;
    /**
     * 边框颜色
     */
    private int mBorderColor;
    /**
     * Built anew from the current drawable on every rounded draw and installed on mBmpPaint.
     */
    private Shader mBmpShader;
    /**
     * 图片矩阵
     */
    private Matrix mBmpMatrix;

    /**
     * Gate for all shape handling; it is false by default, so the view acts as a plain image view
     * until setRoundEnable(true).
     */
    private boolean roundEnable = false;
    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        //在此处获得自定义属性值
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.RoundImageView, defStyle, 0);
        mRadius = a.getDimensionPixelSize(ResourceIds.RoundImageView_radius, (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, RADIUS_DEFAUL, getResources().getDisplayMetrics()));

        // Border width defaults to 0, shape to 0 (the normal type) and border color to white.
        mBorderWidth = a.getDimensionPixelSize(ResourceIds.RoundImageView_borderWidth, 0);
        mType = a.getInt(ResourceIds.RoundImageView_shapeType, 0);

        mBorderColor = a.getColor(ResourceIds.RoundImageView_borderColor, Color.WHITE);
        a.recycle();

        // Init paint.
        mBmpMatrix = new Matrix();
        mBmpPaint = new Paint();
        mBorderPaint = new Paint();
    }

    /**
     * Returns the backing bitmap of a BitmapDrawable directly. Any other drawable is painted into
     * a new ARGB_8888 bitmap at its intrinsic size, or at 2x2 for a ColorDrawable. A drawable with
     * no intrinsic size reports -1, for which Bitmap.createBitmap throws; the exception is caught
     * and null is returned, so setupShader stops without a shader.
     */
    private Bitmap getBitmapFromDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        if (drawable instanceof BitmapDrawable) {
            return (((BitmapDrawable) drawable).getBitmap());
        }

        try {
            Bitmap bitmap;

            if (drawable instanceof ColorDrawable) {
                bitmap = Bitmap.createBitmap(COLORDRAWABLE_DIMENSION, COLORDRAWABLE_DIMENSION, BITMAP_CONFIG);
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                        BITMAP_CONFIG);
            }

            Canvas canvas = new Canvas(bitmap);
            // The bounds must cover the whole bitmap, or the drawable would paint at whatever
            // bounds it had before.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs on every enabled onDraw with the current drawable, so a new image takes effect with no
     * extra call. For circle and round it forces CENTER_CROP; it copies the border color and width into mBorderPaint, and
     * sets a scale matrix that centres the bitmap in the shape. For a circle the
     * scale fits the short side to mWidth: a 400x300 bitmap in a 120px circle gives 120/300 = 0.4.
     * For round the larger ratio covers the view: a 200x100 view with a 400x400 bitmap gives
     * max(0.5, 0.25) = 0.5. Other types keep scale 1.
     */
    private void setupShader() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        mBmpPaint.setAntiAlias(true);
        if (mType != TYPE_NORMAL) {
            setScaleType(ScaleType.CENTER_CROP);
        }
        mBorderPaint.setColor(mBorderColor);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mBorderWidth);
        mBorderPaint.setAntiAlias(true);
        Bitmap bmp = getBitmapFromDrawable(drawable);
        if (bmp == null) {
            return;
        }
        mBmpShader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        float scale = 1f;

        if (mType == TYPE_CIRCLE) {
            // 圆形模式，取最短边进行缩放
            int bSize = Math.min(bmp.getWidth(), bmp.getHeight());
            scale = mWidth * 1.0f / bSize;
        } else if (mType == TYPE_ROUND) {
            scale = Math.max(getWidth() * 1.0f / bmp.getWidth(), getHeight() * 1.0f
                    / bmp.getHeight());
        }

        mBmpMatrix.setScale(scale, scale);
        if (mType == TYPE_CIRCLE) {
            mBmpMatrix.postTranslate((mWidth - bmp.getWidth() * scale) / 2f, (mWidth - bmp.getHeight() * scale) / 2f);
        } else if (mType == TYPE_ROUND) {
            mBmpMatrix.postTranslate((getWidth() - bmp.getWidth() * scale) / 2f, (getHeight() - bmp.getHeight() * scale) / 2f);
        }
        mBmpShader.setLocalMatrix(mBmpMatrix);
        mBmpPaint.setShader(mBmpShader);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With rounding off, none of the code below runs, including setupShader.
        if(!roundEnable){
            super.onDraw(canvas);
            return;
        }
        // 初始化shader
        setupShader();

        // The normal type draws the image through the superclass, then strokes a rectangle over
        // the whole canvas with the border paint.
        if (mType == TYPE_NORMAL) {
            super.onDraw(canvas);
            if (mBorderPaint != null) {
                // 画边框
                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mBorderPaint);
            }
        } else if (getDrawable() == null) {
            return;// couldn't do anything
        }else if (mType == TYPE_ROUND) {
            // Created here only when onSizeChanged did not build it, for example when the type was
            // switched to round after layout.
            if (mBmpRectF == null) {
                mBmpRectF = new RectF(0, 0, getWidth(), getHeight());
            }
            if (mBorderRectF == null) {
                mBorderRectF = new RectF(mBorderWidth / 2, mBorderWidth / 2, getWidth() - mBorderWidth / 2,
                        getHeight() - mBorderWidth / 2);
            }

            // 画圆角
            canvas.drawRoundRect(mBmpRectF, mRadius, mRadius, mBmpPaint);

            if (mBorderPaint != null) {
                // 画边框
                canvas.drawRoundRect(mBorderRectF, mRadius - 5, mRadius - 5, mBorderPaint);
            }
        } else {
            // Recomputed on each draw from the measured size, which overwrites the radius the
            // round type uses. The image circle is inset by the full border width, while the
            // border stroke is centered half a width in. With 120px and border 4, the image radius
            // is 56 and the stroke spans 56 to 60.
            mWidth = Math.min(getMeasuredWidth(), getMeasuredHeight());
            // 获取半径
            mRadius = mWidth / 2;
            // 画圆形
            canvas.drawCircle(mRadius, mRadius, mRadius - mBorderWidth, mBmpPaint);

            if (mBorderPaint != null) {
                // 画边框
                canvas.drawCircle(mRadius, mRadius, mRadius - mBorderWidth / 2, mBorderPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(!roundEnable){
            return;
        }
        // A circle view is made square on its shorter measured side: 200x120 becomes 120x120, with
        // mRadius 60.
        if (mType == TYPE_CIRCLE) {
            mWidth = Math.min(getMeasuredWidth(), getMeasuredHeight());
            mRadius = mWidth / 2;
            setMeasuredDimension(mWidth, mWidth);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(!roundEnable){
            return;
        }
        if (mType == TYPE_ROUND) {
            mBmpRectF = new RectF(0, 0, getWidth(), getHeight());
        }
        // Inset by half the stroke width so that a centered stroke ends at the view edge. Border 6
        // in a 200x100 view gives (3, 3, 197, 97); integer division makes an odd width such as 5
        // inset by 2.
        mBorderRectF = new RectF(mBorderWidth / 2, mBorderWidth / 2, getWidth() - mBorderWidth / 2,
                getHeight() - mBorderWidth / 2);
    }

    /**
     * Sets the border color of the image. 边框的颜色
     *
     * @param mBorderColor the border color 颜色
     */
    public void setBorderColor(int mBorderColor) {
        // An equal color skips the redraw; a new color reaches mBorderPaint at the next
        // setupShader.
        if (this.mBorderColor == mBorderColor) {
            return;
        }

        this.mBorderColor = mBorderColor;
        postInvalidate();
    }

    /**
     * Sets the border width of the image. 边框的大小
     *
     * @param mBorderWidth the width of the border. 大小
     */
    public void setBorderWidth(int mBorderWidth) {

        if (this.mBorderWidth == mBorderWidth) {
            return;
        }

        this.mBorderWidth = mBorderWidth;
        // Rebuilt here as well, because onSizeChanged only runs when the size changes.
        mBorderRectF = new RectF(mBorderWidth / 2, mBorderWidth / 2, getWidth() - mBorderWidth / 2,
                getHeight() - mBorderWidth / 2);
        postInvalidate();
    }

    /**
     * 是否启用圆角效果
     */
    public void setRoundEnable(boolean enable){
        // Sets only the flag; it requests no redraw or relayout, and onSizeChanged builds the
        // rectangles only while the flag is true.
        roundEnable = enable;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        if(!roundEnable){
            super.setScaleType(scaleType);
            return;
        }
        // For circle and round types, any other scale type is reported as a printed stack trace
        // instead of being thrown, and CENTER_CROP is applied anyway.
        if (mType != TYPE_NORMAL) {
            //只针对普通类型的才支持别的scaletype
            try {
                if (ScaleType.CENTER_CROP != scaleType) {
                    throw new IllegalArgumentException("scaleType of RoundImageView must be ScaleType.CENTER_CROP");
                }
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            super.setScaleType(ScaleType.CENTER_CROP);
        } else {
            super.setScaleType(scaleType);
        }
    }

    /**
     * Requests only a redraw; the squaring done in onMeasure for a circle happens at the next
     * measure pass.
     */
    public void setType(int mType) {
        if (this.mType != mType) {
            this.mType = mType;
            postInvalidate();
        }
    }
}

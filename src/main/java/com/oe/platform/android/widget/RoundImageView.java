/*
 * Image view that can clip its picture to a circle or rounded rectangle and stroke a border around
 * it, but only after setRoundEnable(true) has been called; while the flag is at its default false,
 * every override here falls straight through to the plain image view. The constructor reads
 * radius, border width, type and border color from styled attributes. onMeasure squares circle
 * views and stores the side in mWidth, and onSizeChanged builds the image and border rectangles.
 * onDraw then rebuilds a BitmapShader through setupShader on every pass and paints the shaded
 * shape followed by the border stroke. The color, width and type setters post a redraw only when
 * the value actually changes.
 */
package com.oe.platform.android.widget;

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

import com.oe.platform.android.Styleables;

public class RoundImageView extends AppCompatImageView {
    private   final   static String TAG = RoundImageView.class.getSimpleName();
    public static final int TYPE_NORMAL = 0; //普通类型 不裁剪
    public static final int TYPE_CIRCLE = 1; //圆形
    public static final int TYPE_ROUND  = 2; //圆角矩形
    /**
     * Default corner radius in dp; the constructor converts it to pixels with the display density.
     */
    public static final int RADIUS_DEFAUL = 10;
    private   final   static Bitmap.Config  BITMAP_CONFIG    = Bitmap.Config.ARGB_8888;
    /**
     * Side in pixels of the small bitmap a ColorDrawable is rendered into; the CLAMP shader
     * spreads its edge pixels over the rest of the shape.
     */
    private   final   static int            COLORDRAWABLE_DIMENSION = 2;
    private   final   static boolean        ENABLE = false;
    /**
     * Master switch checked first by onDraw, onMeasure, onSizeChanged and setScaleType; it is
     * false unless setRoundEnable(true) is called.
     */
    private boolean roundEnable = ENABLE;
    /**
     * 绘制圆角的半径.<br/>
     * 圆形：绘制时取控件短边的一半.<br/>
     */
    private int mRadius ;
    /** 图片的宽度 圆形类型时使用*/
    private int mWidth;
    /** 边框宽度.<br/>
     * 通过{@code mBorderColor}可以设置边框颜色 <br/>
     * */
    private int mBorderWidth;
    private int mBorderColor;

    /** 设置图片类型.<br/>
     *  普通：TYPE_NORMAL<br/>
     *  圆形：TYPE_CIRCLE<br/>
     *  圆角矩形：TYPE_ROUND<br/>
     *  图片的裁剪方式为居中裁剪
     */
    private int mType;
    private Paint mBmpPaint;//用于绘制图片
    private Matrix mBmpMatrix;
    private Shader mBmpShader;//bitmap的渲染方式 用于确定模式为平铺/拉伸/裁剪
    private Paint mBorderPaint;//用于绘制边框四边的颜色
    private RectF mBmpRectF;
    private RectF mBorderRectF;
    public RoundImageView(Context context) {
        this(context,null);
    }

    public RoundImageView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, Styleables.RoundImageView,defStyleAttr,0);
        // Index 2 holds the radius; when it is absent the 10 dp default is converted to pixels,
        // e.g. 30 px at a density of 3.
        mRadius = array.getDimensionPixelSize(2,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,RADIUS_DEFAUL,getResources().getDisplayMetrics()));
        mBorderWidth = array.getDimensionPixelSize(1,0);
        // onDraw treats any value other than TYPE_NORMAL and TYPE_ROUND as a circle, while
        // setupShader leaves such values at scale 1.
        mType = array.getInt(3,TYPE_NORMAL);
        mBorderColor = array.getColor(0,Color.WHITE);
        array.recycle();
        mBmpMatrix = new Matrix();
        mBmpPaint = new Paint();
        mBorderPaint = new Paint();
    }

    /**
     * A BitmapDrawable hands back its own bitmap; any other drawable is rendered into a new
     * ARGB_8888 bitmap at its intrinsic size, or at 2x2 for a plain color. Returns null for a null
     * drawable or when bitmap creation throws, for example when the intrinsic size is -1.
     */
    private Bitmap getBitmapFromDrawable(Drawable drawable) {
        if(drawable == null)
            return null;
        if(drawable instanceof BitmapDrawable ){
            return ((BitmapDrawable)drawable).getBitmap();
        }
        try{
            Bitmap bitmap;
            if(drawable instanceof  ColorDrawable){
                bitmap = Bitmap.createBitmap(COLORDRAWABLE_DIMENSION,COLORDRAWABLE_DIMENSION,BITMAP_CONFIG);
            }else{
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight(),BITMAP_CONFIG);
            }
            Canvas canvas = new Canvas(bitmap);
            // The bounds must match the new canvas, or the drawable would draw at whatever bounds
            // it held before.
            drawable.setBounds(0,0,canvas.getWidth(),canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Prepares both paints and a shader that maps the current drawable's bitmap into the view,
     * scaled to suit the type. It returns early, leaving the previous shader on mBmpPaint, when
     * there is no drawable or no bitmap can be made.
     */
    private void setupShader() {
        Drawable drawable = getDrawable();
        if(drawable == null)
            return;
        mBmpPaint.setAntiAlias(true);

        // Goes through the setScaleType override below, which when rounding is on hands
        // CENTER_CROP to the superclass for non-normal types.
        if (mType != TYPE_NORMAL)
            setScaleType(ScaleType.CENTER_CROP);
        //边框画笔设置
        mBorderPaint.setColor(mBorderColor);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mBorderWidth);
        mBorderPaint.setAntiAlias(true);

        Bitmap bmp = getBitmapFromDrawable(drawable);
        if(bmp == null)
            return;
        // CLAMP repeats the bitmap's edge pixels wherever the scaled image does not reach.
        mBmpShader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        float scale = 1.0f;
        if(mType == TYPE_CIRCLE){
            int bmpSize = Math.min(bmp.getWidth(),bmp.getHeight());
            // Scales the shorter bitmap side to the diameter, e.g. mWidth 200 with a 400x300
            // bitmap gives 200/300 ≈ 0.667. mWidth comes from onMeasure and onDraw.
            scale = mWidth * 1.0f / bmpSize;
        }else if(mType == TYPE_ROUND){
            //scale 确定图片的显示效果 分缩放效果 正常填充效果
            scale = Math.max(getWidth()*1.0f/bmp.getWidth(),getHeight()*1.0f/bmp.getHeight());
        }
        mBmpMatrix.setScale(scale,scale);
        if(mType == TYPE_CIRCLE){
            mBmpMatrix.postTranslate((mWidth - bmp.getWidth() * scale) / 2f, (mWidth - bmp.getHeight() * scale) / 2f);
        }else if(mType == TYPE_ROUND){
            mBmpMatrix.postTranslate((getWidth() - bmp.getWidth() * scale) / 2f, (getHeight() - bmp.getHeight() * scale) / 2f);
        }
        mBmpShader.setLocalMatrix(mBmpMatrix);
        mBmpPaint.setShader(mBmpShader);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!roundEnable) {
            super.onDraw(canvas);
            return;
        }
        /// 每次重绘 都重新创建Shader效果
        setupShader();
        // Normal type draws the ordinary image and then strokes a rectangle around the whole
        // canvas.
        if (mType == TYPE_NORMAL) {
            super.onDraw(canvas);
            if (mBorderPaint != null) {
                canvas.drawRect(0,0,canvas.getWidth(),canvas.getHeight(),mBorderPaint);
            }
        }else {
            if (getDrawable() == null) {
                return;
            }
            if (mType == TYPE_ROUND) {
                if (mBmpRectF == null) {
                    // Created here when onSizeChanged has not already built it.
                    mBmpRectF = new RectF(0,0,getWidth(),getHeight());
                }
                canvas.drawRoundRect(mBmpRectF,mRadius,mRadius,mBmpPaint);
                if (mBorderPaint != null && mBorderWidth > 0) {
                    // The border uses mBorderRectF, which is inset by half the stroke so the
                    // stroke stays inside the view, and its corners use a radius 5 px smaller than
                    // the image's.
                    if (mBorderRectF == null) {
                        mBorderRectF = new RectF(mBorderWidth/2,mBorderWidth/2,getWidth()-mBorderWidth/2,getHeight()-mBorderWidth/2);
                    }
                    canvas.drawRoundRect(mBorderRectF, mRadius - 5, mRadius - 5, mBorderPaint);
                }
            } else {
                // The diameter is recomputed from the measured size on every draw, and the circle
                // is centred at (mRadius, mRadius) inside the square that onMeasure produced.
                mWidth = Math.min(getMeasuredWidth(), getMeasuredHeight());
                mRadius = mWidth / 2;
                // The image circle shrinks by the full border width, while the border circle
                // shrinks by half because a stroke straddles its path. For example, radius 100 and
                // width 10 give an image radius of 90 and a stroke centred at 95 that covers 90 to
                // 100.
                canvas.drawCircle(mRadius,mRadius,mRadius - (mBorderWidth),mBmpPaint);
                if (mBorderPaint != null && mBorderWidth > 0) { /// 注意边框绘制绘制规则 所谓的居中值边框绘制 把边框分成两部分内外各一半
                    canvas.drawCircle(mRadius, mRadius, mRadius - (mBorderWidth / 2), mBorderPaint);
                }
            }
        }
    }

    /**
     * 该控件未自定义padding
     * 故padding相关属性无效状态
     */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!roundEnable) {
            return;
        }
        // Circle views become squares of the shorter measured side, e.g. 300x200 becomes 200x200
        // with mRadius 100.
        if (mType == TYPE_CIRCLE) {
            mWidth = Math.min(getMeasuredWidth(),getMeasuredHeight());
            mRadius = mWidth / 2;
            setMeasuredDimension(mWidth, mWidth);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!roundEnable) {
            return;
        }
        if (mType == TYPE_ROUND) {
            // Rebuilds the image rectangle at the new size, which onDraw then reuses for rounded
            // drawing.
            mBmpRectF = new RectF(0,0,getWidth(),getHeight());
        }
        /// 边框矩形向内缩进半个边框宽度
        mBorderRectF = new RectF(mBorderWidth/2,mBorderWidth/2,getWidth()-mBorderWidth/2,getHeight()-mBorderWidth/2);
    }

    public void setBorderColor(int borderColor) {
        if (mBorderColor != borderColor) {
            mBorderColor = borderColor;
            postInvalidate();
        }
    }
    public void setBorderWidth(int borderWidth) {
        if (mBorderWidth != borderWidth) {
            mBorderWidth = borderWidth;
            // Rebuilt right away because a width change alone does not trigger onSizeChanged.
            mBorderRectF = new RectF(mBorderWidth/2,mBorderWidth/2,getWidth()-mBorderWidth/2,getHeight()-mBorderWidth/2);
            postInvalidate();
        }
    }

    /**
     * Only stores the flag; mWidth, mRadius and the rectangles get values only when measure, size
     * change or draw next run with the flag on.
     */
    public void setRoundEnable(boolean enable) {
        this.roundEnable = enable;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        if (!roundEnable) {
            super.setScaleType(scaleType);
            return;
        }
        // Non-normal types always end up with CENTER_CROP: a different request only prints a stack
        // trace and is replaced, with nothing thrown to the caller. TYPE_NORMAL takes the request
        // as given.
        if (mType != TYPE_NORMAL) {
            try {
                if (ScaleType.CENTER_CROP != scaleType) {
                    throw new IllegalArgumentException("scaleType of RoundImageView must be ScaleType.CENTER_CROP");
                }
            }catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            super.setScaleType(ScaleType.CENTER_CROP);
        } else {
            super.setScaleType(scaleType);
        }
    }

    public void setType(int type) {
        if (mType != type) {
            mType = type;
            postInvalidate();
        }
    }
}

/*
 * Draws the image as a circle when the mode is TYPE_ROUND, and otherwise hands drawing to the
 * normal ImageView path. setType and setRadius store values and call invalidate, so onDraw picks
 * up the new mode on the next frame. Each circular draw reads the current drawable's bitmap,
 * scales it through a shader and paints a circle in the view's top-left square.
 */
package com.galronor.treadmill.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class RoundImageView extends AppCompatImageView {

    /**
     * 圆形
     */
    public static final int TYPE_ROUND = 0;
    /**
     * 圆角
     */
    public static final int TYPE_FILLET = 1;
    /**
     * 普通类型
     */
    public static final int TYPE_GENERAL = -1;

    private Paint mPaint = new Paint();
    /**
     * 圆角半径
     */
    private float radius = 0f;
    /**
     * 绘制类型
     */
    private int type;
    private int width;
    private int height;

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Views inflated from XML start as plain images until setType selects a drawing mode.
        type = TYPE_GENERAL;
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();

        // With no drawable there is nothing to shade, so the base class handles both this case and
        // the plain mode.
        if (drawable == null || type == TYPE_GENERAL) {
            super.onDraw(canvas);
            return;
        }

        width = getWidth();
        height = getHeight();
        /** 圆形处理  **/
        int min = Math.min(width, height);
        if (type == TYPE_ROUND) {
            Bitmap bitmap = drawableToBitmap(drawable);
            Shader mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Scaling by the shorter bitmap side makes that side match the circle's diameter; e.g.
            // a 200x100 view and a 400x300 bitmap give min 100 and scale 1/3, so the bitmap
            // becomes about 133x100, anchored at the top-left.
            float scale = min * 1.0f / Math.min(bitmap.getWidth(), bitmap.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            mShader.setLocalMatrix(matrix);
            mPaint.setShader(mShader);
            // Integer division puts centre and radius on whole pixels, so a 101-pixel square gives
            // a circle of radius 50 centred at (50, 50).
            canvas.drawCircle(min / 2, min / 2, min / 2, mPaint);
        }
    }

    /**
     * Requires a BitmapDrawable; any other drawable type makes the cast throw ClassCastException.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        return ((BitmapDrawable) drawable).getBitmap();
    }

    /**
     * 设置圆角值
     */
    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public void setType(int type) {
        this.type = type;
        invalidate();
    }

}

/*
 * Draws a filled line chart of 30 level values with a dot at each point, and lets the user drag a
 * point up or down to change its value. Values snap to steps of 0.5 and are clamped between 1 and
 * maxLevel. Every onDraw picks layout constants from an exact-width table, then fills levelData
 * with pixel positions. Touch hit testing reads levelData, so it uses the geometry from the last
 * draw. A listener receives the index and value of the point being edited, and the whole list when
 * the finger lifts.
 */
package com.galronor.treadmill.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galronor.treadmill.R;
import com.galronor.treadmill.util.DensityUtils;
import com.galronor.treadmill.util.StorageParam;

/***
 * 坡度曲线的绘制自定义view
 */
public class LineChartView extends View {

    private static final String TAG = "LineChartView";
    private Paint pain_line;
    private Paint paint_circle;
    private Paint painLevelFill;
    private Path levelLinePath;
    private Path levelFillPath;
    /**
     * Dot radius in pixels. Each width branch from 589 down sets it to 1, and nothing sets it back
     * to 3.
     */
    private int pointSize = 3;//点的半径
    /**
     * Every loop runs over this many points, so any array passed to setLevelList needs at least 30
     * entries.
     */
    private int maxItemNum = 30;

    private float levelList[] = new float[maxItemNum];


    /**
     * Pixel x and y for each point. It is rebuilt on every draw and read by both hit-test methods.
     */
    private float levelData[][] = new float[maxItemNum][2];

    private Shader levelShader;

    private int maxLevel;
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * x of the first point, pixel spacing between points, and pixels per level unit, in that
     * order.
     */
    private float leftSpace;
    private float xUnit;
    private float levelUnit;
    /**
     * The only draw type that onDraw and the hit tests handle. With any other value, the hit tests
     * return -1 and no chart is drawn.
     */
    public final int drawLevel = 0x01;

    private Bitmap bitmapLevel;

    private OnPointClick mOnPointClick;
    private Context mContext;
    private int drawType = drawLevel;
    /**
     * -1 means no highlighted point. Any other index gets the marker bitmap whether or not a touch
     * is active.
     */
    private int showItemNum = -1;
    private boolean clickable = true;
    private boolean isSelectPoint = false;//是否选择了
    private int selectPointNum = 0;//选择了第几个点

    /**
     * selectPointNum fires on a hit at touch down and on each drag step. listValue fires on lift
     * with the same array the view edits.
     */
    public interface OnPointClick {
        void selectPointNum(int position, float value);

        void listValue(float[] value);
    }


    public LineChartView(Context context) {
        this(context, null);
    }


    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    private void init() {
        maxLevel = StorageParam.getMaxLevel(mContext);
        bitmapLevel = buildBitmap(R.drawable.img_sportmode_profile_dot_speed);

        int color_level = ContextCompat.getColor(mContext, R.color.speed_incline_line);
        int color_circle = ContextCompat.getColor(mContext, R.color.line_point);
        int color_levelFill = ContextCompat.getColor(mContext, R.color.color_incline);
        //坡度线条
        pain_line = buildPain(1.5f, color_level, Paint.Style.STROKE);
        //点
        paint_circle = buildPain(0.2f, color_circle, Paint.Style.FILL_AND_STROKE);
        //坡度填充
        painLevelFill = buildPain(0.2f, color_levelFill, Paint.Style.FILL_AND_STROKE);
    }

    private Paint buildPain(float strokeWidth, int color, Paint.Style style) {
        Paint pain = new Paint();
        pain.setStrokeWidth(DensityUtils.dp2px(mContext, strokeWidth));
        pain.setAntiAlias(true);
        pain.setStyle(style);
        pain.setColor(color);
        return pain;
    }

    private Bitmap buildBitmap(int resID) {
        // The first decode only reads bounds. The second decodes at half width and half height.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(mContext.getResources(), resID, options);

        options.inSampleSize = 2;//缩放
        options.inJustDecodeBounds = false;// 计算完成

        return BitmapFactory.decodeResource(mContext.getResources(), resID, options);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (clickable) {
            switch (event.getAction()) {
                // Returning true here is what makes the view receive the move and up events that
                // follow.
                case MotionEvent.ACTION_DOWN: {
                    float x = (int) event.getX();
                    isSelectPoint = false;
                    int i = calcSelectPoint(event.getX(), event.getY());
                    selectPointNum = i;
                    if (mOnPointClick != null && isSelectPoint && drawType == drawLevel) {
                        mOnPointClick.selectPointNum(i, this.levelList[i]);
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    if (mOnPointClick != null && isSelectPoint) {
                        mOnPointClick.listValue(levelList);
                    }
                    isSelectPoint = false;
                    // isSelectPoint is cleared first, but calcSelectPoint sets it again if the
                    // finger lifts within range of a point, so the marker stays there.
                    selectPointNum = calcSelectPoint(event.getX(), event.getY());
                    invalidate();
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    // Touches below the baseline are ignored.
                    if (event.getY() > viewHeight) {
                        return false;
                    }
                    // The column is chosen from x alone. Dragging sideways therefore moves the
                    // edit to another point while the selection from touch down stays in effect.
                    int num = calcMovePoint(event.getX());
                    selectPointNum = num;
                    if (isSelectPoint && num != -1) {
                        if (drawType == drawLevel) {
                            // The value is rounded to tenths, then snapped: .0–.2 go down and
                            // .3–.7 go to .5. At width 1472 with y 290: (388-290)/12.5 = 7.84
                            // gives 7.8, i = 78, remainder 3, so the result is (15+1)*0.5 = 8.0.
                            float value = Math.round((viewHeight - event.getY()) / levelUnit * 10) / 10.0f;
                            int i = (int) (value * 10);
                            int yu = i % 5;
                            if (yu >= 3) {
                                yu = 1;
                            } else {
                                yu = 0;
                            }
                            value = ((i / 5) + yu) * 0.5f;
                            levelList[selectPointNum] = value;
                            // The stored value is clamped to between 1 and maxLevel.
                            if (value >= maxLevel) {
                                levelList[selectPointNum] = maxLevel;
                            } else if (value <= 1) {
                                levelList[selectPointNum] = 1;
                            }
                        }
                        if (mOnPointClick != null && drawType == drawLevel) {
                            mOnPointClick.selectPointNum(selectPointNum, levelList[selectPointNum]);
                        }
                        invalidate();
                    }
                    return true;
            }
        } else {
            isSelectPoint = false;
            selectPointNum = -1;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returns the first point within (xUnit+levelUnit)/2 in straight-line distance, which is 28.35
     * px at width 1472. It sets isSelectPoint as a side effect and leaves it unchanged when
     * nothing is hit.
     */
    private int calcSelectPoint(float x, float y) {
        float data[][] = null;
        float levelSize = 0;
        if (drawType == drawLevel) {
            data = levelData;
            levelSize = levelUnit;
        }
        if (data == null) {
            return -1;
        }
        float range = (xUnit + levelSize) / 2;

        for (int i = 0; i < maxItemNum; i++) {
            double powX = Math.pow((x - data[i][0]), 2);
            double powY = Math.pow((y - data[i][1]), 2);
            float fLen = (float) Math.sqrt(powX + powY);
            if (fLen <= range) {
                isSelectPoint = true;
                return i;
            }
        }
        return -1;
    }

    /**
     * Each column is matched by x alone, within half the spacing minus 1 px. At width 1472 that is
     * 21.1 px on each side of a 44.2 px step, so a 2 px gap between columns returns -1.
     */
    private int calcMovePoint(float x) {
        float data[][] = null;
        if (drawType == drawLevel) {
            data = levelData;
        }
        if (data == null) {
            return -1;
        }

        float range = (xUnit / 2) - 1;
        for (int i = 0; i < maxItemNum; i++) {
            float fLen = Math.abs(x - data[i][0]);
            if (fLen <= range) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //按宽度设置绘制尺寸
        setUpWidthHeight(getWidth());

        // The gradient is built once, from the bottom (begin color) to the top (end color), using
        // the height at the first draw.
        if (levelShader == null) {
            int color_levelBegin = ContextCompat.getColor(mContext, R.color.color_incline_begin);
            int color_levelEnd = ContextCompat.getColor(mContext, R.color.color_incline_end);
            levelShader = new LinearGradient(0, viewHeight, 0, 0, new int[]{color_levelBegin, color_levelEnd}, null, Shader.TileMode.CLAMP);
            painLevelFill.setShader(levelShader);
        }
        buildLevelPath();
        if (drawType == drawLevel) {
            canvas.drawPath(levelFillPath, painLevelFill);
            canvas.drawPath(levelLinePath, pain_line);
            drawCircle(canvas, pointSize, levelData);

            // The touch-selected marker is shown only while touches are accepted.
            if (clickable && isSelectPoint && selectPointNum != -1) {
                drawSelectPoint(canvas, levelData[selectPointNum][0], levelData[selectPointNum][1]);
            }
            if (showItemNum != -1) {
                drawSelectPoint(canvas, levelData[showItemNum][0], levelData[showItemNum][1]);
            }
        }

    }

    /**
     * Any width not in the table uses the 297 constants, whatever the real width is. viewHeight is
     * the y of value 0.
     */
    private void setUpWidthHeight(int measuredWidth) {
        if (measuredWidth == 1472) {
            viewWidth = 1472;
            viewHeight = 388;

            leftSpace = 110f;
            xUnit = 44.2f;
            levelUnit = 12.5f;
        } else if (measuredWidth == 1100) {
            viewWidth = 1100;
            viewHeight = 278;

            leftSpace = 81.5f;
            xUnit = 33f;
            levelUnit = 9f;
        } else if (measuredWidth == 1019) {
            viewWidth = 1019;
            viewHeight = 278;

            leftSpace = 81.5f;
            xUnit = 31f;
            levelUnit = 9f;
        } else if (measuredWidth == 1104) {
            viewWidth = 1104;
            viewHeight = 291;

            leftSpace = 81f;
            xUnit = 33f;
            levelUnit = 9.5f;
        } else if (measuredWidth == 981) {
            viewWidth = 981;
            viewHeight = 265;

            leftSpace = 79.2f;
            xUnit = 29.8f;
            levelUnit = 8.5f;
        } else if (measuredWidth == 883) {
            viewWidth = 883;
            viewHeight = 233;

            leftSpace = 68f;
            xUnit = 26.4f;
            levelUnit = 7.65f;
        } else if (measuredWidth == 825) {
            viewWidth = 825;
            viewHeight = 209;

            leftSpace = 62f;
            xUnit = 24.75f;
            levelUnit = 6.75f;
        } else if (measuredWidth == 736) {
            viewWidth = 736;
            viewHeight = 209;

            leftSpace = 59f;
            xUnit = 22.35f;
            levelUnit = 6.72f;
        } else if (measuredWidth == 660) {
            viewWidth = 660;
            viewHeight = 167;

            leftSpace = 48.5f;
            xUnit = 19.85f;
            levelUnit = 5.6f;
        } else if (measuredWidth == 589) {
            viewWidth = 589;
            viewHeight = 167;

            leftSpace = 47f;
            xUnit = 17.9f;
            levelUnit = 5.25f;
            pointSize = 1;
        } else if (measuredWidth == 441) {
            viewWidth = 441;
            viewHeight = 116;

            leftSpace = 34.5f;
            xUnit = 13.2f;
            levelUnit = 2.7f;
            pointSize = 1;
        } else if (measuredWidth == 397) {
            viewWidth = 397;
            viewHeight = 105;

            leftSpace = 30f;
            xUnit = 11.9f;
            levelUnit = 3.35f;
            pointSize = 1;
        } else if (measuredWidth == 330) {
            viewWidth = 330;
            viewHeight = 87;

            leftSpace = 24.25f;
            xUnit = 10.1f;
            levelUnit = 2.7f;
            pointSize = 1;
        } else {//297
            viewWidth = 297;
            viewHeight = 75;

            leftSpace = 21.825f;
            xUnit = 8.92f;
            levelUnit = 2.43f;
            pointSize = 1;
        }

    }

    public void setLevelList(float[] levelList) {
        // Keeps the caller's array, so drags write into it. Nothing is redrawn until the next
        // draw.
        this.levelList = levelList;
    }

    public void setDrawType(int drawType) {
        this.drawType = drawType;
    }

    public int getDrawType() {
        return drawType;
    }


    public void setShowItemNum(int showItemNum) {
        this.showItemNum = showItemNum;
    }

    public void setClickAble(boolean clickAble) {
        this.clickable = clickAble;
    }

    /**
     * 由其它地方设置下是否需要显示选中的点
     *
     * @param isShowSelectPoint
     */
    public void setSelectPoint(boolean isShowSelectPoint, int selectPointNum) {
        // postInvalidate lets this be called from threads other than the UI thread.
        this.isSelectPoint = isShowSelectPoint;
        this.selectPointNum = selectPointNum;
        postInvalidate();
    }

    private void buildLevelPath() {
        for (int i = 0; i < maxItemNum; i++) {
            // For example, at width 1472, point 2 with value 8 sits at x 110+2*44.2 = 198.4 and y
            // 388-8*12.5 = 288.
            levelData[i][0] = leftSpace + i * xUnit;
            levelData[i][1] = viewHeight - (levelList[i] * levelUnit);
        }
        levelLinePath = new Path();
        levelFillPath = new Path();
        buildPath(levelLinePath, levelFillPath, levelData);
    }

    private void buildPath(Path pathLine, Path fillPath, float[][] mapValue) {
        // The fill polygon runs from the baseline under the first point, through every point, down
        // to the baseline under the last point, and then closes.
        pathLine.moveTo(mapValue[0][0], mapValue[0][1]);
        fillPath.moveTo(leftSpace, viewHeight);
        fillPath.lineTo(mapValue[0][0], mapValue[0][1]);
        for (int i = 1; i < maxItemNum; i++) {
            pathLine.lineTo(mapValue[i][0], mapValue[i][1]);
            fillPath.lineTo(mapValue[i][0], mapValue[i][1]);
        }
        fillPath.lineTo(mapValue[maxItemNum - 1][0], viewHeight);
        fillPath.close();
    }

    private void drawCircle(Canvas canvas, float radius, float[][] data) {
        for (int i = 0; i < maxItemNum; i++) {
            canvas.drawCircle(data[i][0], data[i][1], radius, paint_circle);
        }
    }

    /**
     * 绘制已选择的位置的点
     */
    private void drawSelectPoint(Canvas canvas, float pointX, float pointY) {//绘制位置点
        // Centers the marker bitmap on the point.
        canvas.drawBitmap(bitmapLevel, pointX - bitmapLevel.getWidth() / 2f, pointY - bitmapLevel.getHeight() / 2f, null);
    }

    public void setOnPointClick(OnPointClick listener) {
        this.mOnPointClick = listener;
    }


}

/*
 * Shows a draggable dot button in a system-alert overlay window above the activity, and forwards
 * its taps to the virtual-scene activity. startFloat measures the screen, builds the window and
 * its layout params, adds the window and attaches the click and touch listeners. lockMoveParam,
 * performClick, showFloatWindow and hideFloatWindow use the view, params and sizes set there, so
 * startFloat must run first. The touch listener and lockMoveParam share wmParams and mIsShow. The
 * touch listener also decides whether a gesture counts as a drag or a click.
 */
package com.galronor.treadmill.runningActivity.virtualScenes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galronor.treadmill.R;
import com.galronor.treadmill.util.Support;

public class VrDotFloatWindow {
    private static final String TAG = "VrDotFloatWindow";


    // 悬浮窗变量
    private LinearLayout mFloatWindow = null;
    private ImageView back_float = null;

    /**
     * True only between a successful addView and removeView. It guards against adding twice and
     * against touch handling on a detached window.
     */
    private boolean mFloatAdded = false;
    private WindowManager mWindowManager;

    private int scn_w = -1;
    private int scn_h = -1;
    private int float_win_w = -1;
    private int float_win_h = -1;
    private int last_x = 0;
    private int last_y = 0;

    private int default_show_x;
    private int default_show_y;
    private WindowManager.LayoutParams wmParams;

    /**
     * Offset of the finger inside the dot, recorded on press. Subtracting it during a move keeps
     * the dot's corner from jumping to the finger.
     */
    private int touch_X;
    private int touch_y;

    /**
     * Selects the placement used by lockMoveParam and whether drags are limited vertically.
     */
    private boolean mIsShow = true;

    private Activity mContext;

    private VirtualScenesRunningActivity vrActivity;

    @SuppressLint("WrongConstant")
    public VrDotFloatWindow(Context context) {
        // The context must be an Activity, or the casts here throw.
        mWindowManager = (WindowManager) ((Activity) context).getApplication().getSystemService(Context.WINDOW_SERVICE);
        mContext = (Activity) context;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void startFloat() {

        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);

        scn_w = dm.widthPixels;
        scn_h = dm.heightPixels;

        float_win_w = mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_160_x);
        float_win_h = mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_115_y);

        // The window starts flush with the right edge, three window heights above the bottom. For
        // example, with a 1920x1080 screen and a 160x115 window it starts at x 1760, y 735.
        int default_x = scn_w - float_win_w;
        int default_y = scn_h - (int) (float_win_h * 3.0F);
        default_show_x = scn_w - float_win_w;
        default_show_y = scn_h - ((int) (float_win_h * 2.3F) + mContext.getResources().getDimensionPixelSize(R.dimen.win_dp_px_231_y));

        mFloatWindow = CreateFloatWindow(R.layout.float_window_back, Gravity.LEFT | Gravity.TOP, default_x, default_y, float_win_w, float_win_h);
        back_float = (ImageView) mFloatWindow.findViewById(R.id.btn_float_window_dot);

        AddView(mFloatWindow);
        setFloatViewListener();

        //点击事件
        back_float.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are forwarded only after setVrActivity has supplied the activity.
                if (vrActivity != null) {
                    vrActivity.onSurfaceViewClick();
                }
                if (mIsShow) {
                } else {
                }
            }
        });
    }

    private LinearLayout CreateFloatWindow(int id, int gavaty, int x, int y, int w, int h) {
        LinearLayout mWindow = (LinearLayout) GetView(id);
        //窗口管理
        final WindowManager.LayoutParams Params = new WindowManager.LayoutParams();
        // TYPE_SYSTEM_ALERT lets the dot float over other windows. FLAG_NOT_FOCUSABLE leaves key
        // input with the window beneath it.
        Params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        Params.format = 1;
        Params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        Params.gravity = gavaty;// 靠左靠上模式(坐标从屏幕左上角开始算)

        // 输入起始坐标(使用上面的gavaty后，起始坐标为左上角)
        Params.x = x;
        Params.y = y;

        // 窗口大小
        Params.width = w;
        Params.height = h;
        Params.windowAnimations = android.R.style.Animation_Translucent;

        setParams(Params);

        // The overlay's root view is drawn with a software layer.
        mWindow.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        return mWindow;
    }

    private View GetView(int id) {
        // Inflates with no parent and measures with unspecified specs, so the view has a measured
        // size before it is attached.
        View vv = (LinearLayout) LayoutInflater.from(mContext.getApplication()).inflate(id, null);
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        vv.measure(w, h);
        return vv;
    }

    private void setParams(WindowManager.LayoutParams param) {
        wmParams = param;
    }

    /**
     * Acts only on mFloatWindow, and only while it is attached. Any other view is ignored.
     */
    private synchronized void removeView(View view) {

        if (view == mFloatWindow) {
            if (!mFloatAdded) return;
        } else {
            return;
        }
        mWindowManager.removeView(view);
        mFloatAdded = false;
    }

    /**
     * Acts only on mFloatWindow, and only once until it is removed. It is synchronized together
     * with removeView so the flag and the window manager stay in step.
     */
    private synchronized void AddView(View view) {
        // 如果已经添加, 直接返回
        if (view == mFloatWindow) {
            if (mFloatAdded) return;
        } else {
            return;
        }

        mWindowManager.addView(view, wmParams);
        mFloatAdded = true;
    }

    public void setVrActivity(VirtualScenesRunningActivity activity) {
        vrActivity = activity;
    }

    /**
     * A buzzType of 0 rings the buzzer once before the simulated tap. Any other value taps
     * silently. Either way the tap goes through the click listener.
     */
    public void performClick(int buzzType) {
        if (buzzType == 0) {
            Support.buzzerRingOnce();
        }
        back_float.performClick();
    }

    /**
     * true puts the dot back at its startup position. false moves it to 1.3 window sizes in from
     * the bottom-right corner, for example x 1712, y 931 on a 1920x1080 screen with a 160x115
     * window.
     */
    public void lockMoveParam(boolean isShow) {
        mIsShow = isShow;
        if (isShow) {
            int default_x = scn_w - float_win_w;
            int default_y = scn_h - (int) (float_win_h * 3.0F);
            wmParams.x = default_x;
            wmParams.y = default_y;
            mWindowManager.updateViewLayout(mFloatWindow, wmParams);
        } else {
            int default_x = scn_w - (int) (float_win_w * 1.3F);
            int default_y = scn_h - (int) (float_win_h * 1.3F);
            wmParams.x = default_x;
            wmParams.y = default_y;
            mWindowManager.updateViewLayout(mFloatWindow, wmParams);
        }
    }

    public void showFloatWindow() {
        mFloatWindow.setVisibility(View.VISIBLE);
    }

    public void hideFloatWindow() {
        mFloatWindow.setVisibility(View.GONE);
    }

    public void stopFloat() {
        // After removal the window reference is cleared. Later calls to show, hide or
        // lockMoveParam therefore need a new startFloat.
        if (mFloatWindow != null && mFloatAdded) {
            removeView(mFloatWindow);
            mFloatWindow = null;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setFloatViewListener() {
        back_float.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 拖动监听事件
                if (!mFloatAdded) return false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 按下事件
                        back_float.setImageResource(R.drawable.btn_media_dot_2);

                        // Screen coordinates at press time. The release step compares against them
                        // to tell a drag from a tap.
                        last_x = (int) event.getRawX();
                        last_y = (int) event.getRawY();

                        touch_X = (int) event.getX();
                        touch_y = (int) event.getY();

                        break;
                    case MotionEvent.ACTION_MOVE:
                        // 移动事件
                        if (mIsShow) {
                            // 不允许下移
                            if (event.getRawY() + float_win_h * 2.3f > scn_h) {
                                break;
                            }
                            // 不允许上移
                            if (event.getRawY() < float_win_h * 2.3f) {
                                break;
                            }
                            // 更新浮动窗口位置参数
                            wmParams.x = (int) (event.getRawX() - touch_X);            // 真实左上角从移动(达到和安卓的坐标系一样)
                            wmParams.y = (int) (event.getRawY() - touch_y);            // 真实左上角从移动(达到和安卓的坐标系一样)
                        } else {
                            // 更新浮动窗口位置参数
                            wmParams.x = (int) (event.getRawX() - touch_X);           // 真实左上角从移动(达到和安卓的坐标系一样)
                            wmParams.y = (int) (event.getRawY() - touch_y);           // 真实左上角从移动(达到和安卓的坐标系一样)
                        }
                        mWindowManager.updateViewLayout(mFloatWindow, wmParams);   // 刷新显示


                        break;
                    case MotionEvent.ACTION_UP:
                        // 抬起事件
                        back_float.setImageResource(R.drawable.btn_media_dot_1);

                        int cur_x = (int) event.getRawX();
                        int cur_y = (int) event.getRawY();

                        // A release more than 12 pixels from the press point, on either axis,
                        // counts as a drag. Returning true consumes it, so onClick does not fire.
                        if (Math.abs(cur_x - last_x) > 12 || Math.abs(cur_y - last_y) > 12) {
                            return true;
                        }
                        break;
                }
                return false;
            }
        });
    }
}

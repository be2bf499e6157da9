/*
 * Runs one draggable overlay button added through WindowManager. startFloat reads screen and
 * window sizes, inflates the layout at a position from dimension resources, adds it, and wires a
 * click that calls hideCalCabFloatWindow or showCalCabWindow depending on mIsShow. A touch
 * listener drags the window, swaps the button image on press and release, and lets the click
 * through only for short taps. mFloatAdded makes adding and removing idempotent, and startFloat
 * must run before the move and show methods, which read wmParams and mFloatWindow.
 */
package com.galronor.treadmill.floatWindow;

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

public class CabFloatWindow {

    private WindowManager mWindowManager;
    private Activity mContext;
    private LinearLayout mFloatWindow = null;
    private ImageView cab_float = null;
    private WindowManager.LayoutParams wmParams;
    private boolean mFloatAdded = false;
    private int touch_X;//触摸的X坐标
    private int touch_y;//触摸的y坐标

    private int scn_w = -1;
    private int scn_h = -1;
    private int float_win_w = -1;
    private int float_win_h = -1;
    /**
     * Raw screen point of the last ACTION_DOWN, compared on ACTION_UP to tell a tap from a drag.
     */
    private int last_x = 0;
    private int last_y = 0;

    /**
     * Picks the click action and whether dragging is limited to a middle band; this class never
     * changes it.
     */
    public boolean mIsShow = true;

    private FloatWindowManager mFloatWindowManager;
    private static final String TAG = "BackFloatWindow";

    public CabFloatWindow(Context context) {
        super();
        // The context must be an Activity, or these casts throw ClassCastException; "window" is
        // the window service name.
        mWindowManager = (WindowManager) ((Activity) context).getApplication().getSystemService("window");
        mContext = (Activity) context;
    }

    public void startFloat(FloatWindowManager floatWindowManager) {
        mFloatWindowManager = floatWindowManager;
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        scn_w = dm.widthPixels;
        scn_h = dm.heightPixels;
        float_win_w = mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_140_x);
        float_win_h = mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_140_y);
        int default_x = mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1725_x);
        int default_y = mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_465_y);
        mFloatWindow = CreateFloatWindow(R.layout.float_window_cab, Gravity.LEFT | Gravity.TOP, default_x, default_y, float_win_w, float_win_h);

        cab_float = mFloatWindow.findViewById(R.id.btn_float_window_cab);
        AddView(mFloatWindow);

        setFloatViewListener();

        cab_float.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsShow) {
                    mFloatWindowManager.hideCalCabFloatWindow();
                } else {
                    mFloatWindowManager.showCalCabWindow();
                }
            }
        });
    }

    /**
     * Keeps the current position when the top is more than one window height down and the bottom
     * plus half a height plus 100 px stays above the screen bottom. Example: screen 1080 high,
     * window 140: y from 141 to 769 stays; otherwise the window snaps to the right edge.
     */
    public void moveToDefaultXY() {
        int default_show_x = scn_w - float_win_w;
        int default_show_y = scn_h - ((int) (float_win_h * 1.3f) + mContext.getResources().getDimensionPixelSize(R.dimen.win_dp_px_231_y));
        if (wmParams.y > float_win_h && (wmParams.y + float_win_h + float_win_h / 2 + 100) < scn_h) {
            return;
        }
        wmParams.x = default_show_x;
        wmParams.y = default_show_y;
        mWindowManager.updateViewLayout(mFloatWindow, wmParams);
    }

    /**
     * Unconditionally parks the window 30 px in from the bottom-right corner.
     */
    public void moveToHideDefaultXY() {
        int default_show_x = scn_w - float_win_w - 30;
        int default_show_y = scn_h - float_win_h - 30;
        wmParams.x = default_show_x;
        wmParams.y = default_show_y;
        mWindowManager.updateViewLayout(mFloatWindow, wmParams);
    }

    /**
     * Only builds the window and its params, stored in wmParams; nothing appears until AddView.
     * FLAG_NOT_FOCUSABLE keeps key focus with the window underneath.
     */
    private LinearLayout CreateFloatWindow(int id, int gravity, int x, int y, int w, int h) {
        LinearLayout mWindow = (LinearLayout) GetView(id);
        WindowManager.LayoutParams Params = new WindowManager.LayoutParams();
        Params.type = WindowManager.LayoutParams.TYPE_PHONE;
        Params.format = 1;
        Params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        Params.gravity = gravity;
        Params.x = x;
        Params.y = y;
        Params.width = w;
        Params.height = h;
        Params.windowAnimations = android.R.style.Animation_Translucent;
        setParams(Params);
        mWindow.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        return mWindow;
    }

    /**
     * Inflates without a parent and measures with UNSPECIFIED specs so the view reports its
     * natural size; the layout root must be a LinearLayout.
     */
    public View GetView(int id) {
        LinearLayout vv = (LinearLayout) LayoutInflater.from(mContext.getApplication()).inflate(id, null);
        vv.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return vv;
    }

    private void setParams(WindowManager.LayoutParams param) {
        wmParams = param;
    }

    /**
     * Acts only on the current overlay and only if it was added, so a second call returns without
     * calling removeView.
     */
    private synchronized void RemoveView(View view) {
        if (view == mFloatWindow) {
            if (!mFloatAdded) {
                return;
            }
            mWindowManager.removeView(view);
            mFloatAdded = false;
        }
    }

    private synchronized void AddView(View view) {
        if (view == mFloatWindow) {
            if (mFloatAdded) {
                return;
            }
            mWindowManager.addView(view, wmParams);
            mFloatAdded = true;
        }
    }

    /**
     * buzzType 0 rings the buzzer first; the click runs the same toggle as a tap.
     */
    public void performClick(int buzzType) {
        if (0 == buzzType) {
            Support.buzzerRingOnce();
        }

        if (null != mFloatWindow) {
            if (null != cab_float) {
                cab_float.performClick();
            }
        }
    }

    public void showFloatWindow() {
        mFloatWindow.setVisibility(View.VISIBLE);
    }

    public void hideFloatWindow() {
        if (null != mFloatWindow) {
            mFloatWindow.setVisibility(View.GONE);
        }
    }

    /**
     * After removal the field is null, so performClick and hideFloatWindow do nothing until
     * startFloat builds a new window.
     */
    public void stopFloat() {
        if (null != mFloatWindow && mFloatAdded) {
            RemoveView(mFloatWindow);
            mFloatWindow = null;
        }
    }

    private void setFloatViewListener() {
        cab_float.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!mFloatAdded) {
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //获取相对View的坐标，即以此View左上角为原点
                        cab_float.setImageResource(R.drawable.btn_media_cab_3);
                        // Raw coordinates measure travel for the tap test; the view-local point is
                        // the grab offset used during the drag.
                        last_x = (int) event.getRawX();
                        last_y = (int) event.getRawY();
                        touch_X = (int) event.getX();
                        touch_y = (int) event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        //获取相对屏幕的坐标，即以屏幕左上角为原点
                        if (mIsShow) {
                            // While mIsShow, moves within 2.3 window heights of the top or bottom
                            // are dropped. Example: screen 1080, window 140, limit 322: only raw y
                            // from 322 to 758 moves the window.
                            if (event.getRawY() + float_win_h * 2.3f > scn_h) return false;
                            if (event.getRawY() < float_win_h * 2.3f) return false;
                            // Subtracts the grab offset: raw x 500 grabbed 40 px in gives x 460.
                            wmParams.x = (int) (event.getRawX() - touch_X);
                            wmParams.y = (int) (event.getRawY() - touch_y);
                        } else {
                            wmParams.x = (int) (event.getRawX() - touch_X);
                            wmParams.y = (int) (event.getRawY() - touch_y);
                        }
                        mWindowManager.updateViewLayout(mFloatWindow, wmParams);

                        break;
                    case MotionEvent.ACTION_UP:
                        cab_float.setImageResource(R.drawable.btn_media_cab_2);
                        int mVelocityX = (int) event.getRawX() - last_x;//X轴方向的位移
                        int movedY = (int) event.getRawY();
                        int mVelocityY = movedY - last_y;//Y轴方向的位移
                        // More than 5 px of travel on either axis counts as a drag: returning true
                        // consumes the release so the click listener does not fire; smaller moves
                        // fall through to false and the tap toggles.
                        if ((Math.abs(mVelocityX) > 5) || (Math.abs(mVelocityY) > 5)) {
                            return true;
                        }
                        break;
                }

                return false;
            }
        });
    }
}

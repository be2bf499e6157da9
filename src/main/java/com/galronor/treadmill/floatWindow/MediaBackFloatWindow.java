/*
 * Puts a small overlay button on top of other apps that takes the user out of an external media
 * app. startFloat reads the display size, inflates the layout at the left edge and half height,
 * adds it through the WindowManager, stamps the manager's startTime and installs a click handler.
 * On a tap, the handler either relaunches the media app recorded in
 * RunningDataManager.mediaLastType and clears that record, or, when none is recorded, asks the
 * FloatWindowManager to go home or to the running screen. hideFloatWindow and showFloatWindow
 * toggle visibility, and show also re-places a window that sits out of range. setEnable toggles
 * the button, and stopFloat removes the overlay once.
 */
package com.galronor.treadmill.floatWindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galronor.android.ShellCmdUtils;
import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.util.Support;

public class MediaBackFloatWindow {
    private static final String TAG = "MediaBackFloatWindow";
    private FloatWindowManager mFloatWindowManager;

    private WindowManager mWindowManager;
    private LinearLayout mFloatWindow = null;
    private WindowManager.LayoutParams wmParams;
    private ImageView back_float = null;
    private boolean mFloatAdded = false;
    private boolean mIsShow = true;
    private Activity mContext;
    private int scn_w = -1;
    private int scn_h = -1;
    private int float_win_w = -1;
    private int float_win_h = -1;
    private long last_touch_time = 0;
    private int last_x = 0;
    private int last_y = 0;

    public MediaBackFloatWindow(Context context) {
        // The context must be an Activity, because it is cast both here and for mContext.
        mWindowManager = (WindowManager) ((Activity) context).getApplication().getSystemService(Context.WINDOW_SERVICE);
        mContext = (Activity) context;
    }

    public void startFloat(FloatWindowManager floatWindowManager) {
        mFloatWindowManager = floatWindowManager;
        // get screen size
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);

        this.scn_w = dm.widthPixels;
        this.scn_h = dm.heightPixels;
        this.float_win_w = this.mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_197_x);
        // getDimensionPixelSize rounds the resource sizes to whole pixels; the window is then
        // placed with its left edge at x = 1 and its top at half the screen height.
        this.float_win_h = this.mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_124_y);

        // create float window
        mFloatWindow = CreateFloatWindow(R.layout.float_window_media_back,
                Gravity.TOP | Gravity.LEFT, 1, this.scn_h / 2, this.float_win_w, this.float_win_h);
        back_float = mFloatWindow.findViewById(R.id.btn_float_window_back);
        AddView(mFloatWindow);

        // Stores the time the overlay was added in the manager's startTime field.
        mFloatWindowManager.startTime = System.currentTimeMillis();

        back_float.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Support.buzzerRingOnce();
                // -1 means no media app is remembered; any other value is compared against
                // MediaItem ordinals.
                int type = RunningDataManager.getInstance().mediaLastType;
                if (type != -1) {
                    // Facebook goes back to its login screen directly
                    if (type == CTConstant.MediaItem.MEDIA_FACEBOOK.ordinal()) {
                        ShellCmdUtils.getInstance().execCommand("am start -n com.facebook.katana/.LoginActivity");
                    } else if (type == CTConstant.MediaItem.MEDIA_MUSIC.ordinal()) {
                        Support.doStartApplicationWithPackageName(mContext, "com.android.music", "com.android.music.MusicBrowserActivity");
                    } else if(type == CTConstant.MediaItem.MEDIA_WIFI.ordinal()){
                        Support.doStartApplicationWithPackageName(mContext, "com.android.settings", "com.android.settings.wifi.WifiSettings");
                    } else if(type == CTConstant.MediaItem.MEDIA_BLE.ordinal()){
                        Support.doStartApplicationWithPackageName(mContext, "com.android.settings", "com.android.settings.bluetooth.BluetoothSettings");
                    }
                    else {
                        // For the remaining types, the ordinal indexes mediaENPkgName to find the
                        // package to launch, so it must fall within that array.
                        Log.d(TAG, " CTConstant.mediaENPkgName[item] " + CTConstant.mediaENPkgName[type]);
                        Support.doStartApplicationWithPackageName(mContext, CTConstant.mediaENPkgName[type]);
                    }
                    // Cleared after launching, so the next tap with nothing remembered falls
                    // through to backHomeOrRunningSurface.
                    RunningDataManager.getInstance().mediaLastType = -1;
                } else {
                    mFloatWindowManager.backHomeOrRunningSurface();
                }
            }
        });
    }

    private LinearLayout CreateFloatWindow(int id, int gravity, int x, int y,
                                           int w, int h) {
        // inflate float window to View(mFloatWindow)
        View view = GetView(id);
        LinearLayout mWindow = (LinearLayout) view;

        // set LayoutParams (mParams)
        WindowManager.LayoutParams Params = new WindowManager.LayoutParams();
        Params.type = WindowManager.LayoutParams.TYPE_PHONE;
        Params.format = PixelFormat.RGBA_8888;
        Params.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        Params.gravity = gravity;

        Params.x = x;
        Params.y = y;
        Params.width = w;
        Params.height = h;
        Params.windowAnimations = android.R.style.Animation_Translucent; // 设置动画

        setParams(Params);

        mWindow.setLayerType(1, null);

        return mWindow;
    }

    public View GetView(int id) {
        LinearLayout mWindow = (LinearLayout) LayoutInflater.from(mContext.getApplication()).inflate(id, null);
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Measuring here lets getMeasuredWidth and getMeasuredHeight return the natural size used
        // to center the window under the finger while dragging.
        mWindow.measure(w, h);

        return mWindow;
    }

    private void setParams(WindowManager.LayoutParams param) {
        wmParams = param;
    }

    synchronized private void RemoveView(View view) {
        if ((view != mFloatWindow) || (mFloatAdded == false)) {
            return;
        }
        mWindowManager.removeView(view);
        mFloatAdded = false;
    }

    synchronized private void AddView(View view) {
        // The same guard as in RemoveView: only the current window is added, and only when it is
        // not already attached.
        if ((view != mFloatWindow) || (mFloatAdded == true)) {
            return;
        }
        mWindowManager.addView(view, wmParams);
        mFloatAdded = true;
    }

    public void stopFloat() {
        if ((mFloatWindow == null) || (mFloatAdded == false)) {
            return; // 防止Float view被移除两次
        }
        RemoveView(mFloatWindow);
        // Once this is null, hideFloatWindow and showFloatWindow do nothing and further stopFloat
        // calls return early.
        mFloatWindow = null;
    }

    public void hideFloatWindow() {
        if (mFloatWindow != null) {
            mFloatWindow.setVisibility(View.GONE);
        }
    }

    public void showFloatWindow() {
        if (mFloatWindow != null) {
            mFloatWindow.setVisibility(View.VISIBLE);
            // The position is kept when the top lies more than one window height below the screen
            // top and the window, plus half its height plus 100 px, still fits above the bottom.
            // Example: on a 1080-pixel screen with a 124-pixel window at y = 540, 540 > 124 and
            // 540 + 124 + 62 + 100 = 826 < 1080, so the window stays.
            if (wmParams.y > (float_win_h) && (wmParams.y + float_win_h + float_win_h / 2 + 100) < scn_h) {

            } else {
                // Otherwise the window snaps flush against the right edge at half the screen
                // height.
                wmParams.x = scn_w - float_win_w;
                wmParams.y = scn_h / 2;
                // updateViewLayout applies the changed params to the attached window; the attached
                // state is not checked here.
                mWindowManager.updateViewLayout(mFloatWindow, wmParams);
            }
        }
    }

    public void setEnable(boolean enable) {
        if (back_float != null) {
            // Both flags are cleared so that taps are ignored while the button is disabled.
            back_float.setEnabled(enable);
            back_float.setClickable(enable);
        }
    }

    private void setFloatViewListener() {
        back_float.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touches are ignored once the window is detached, so a drag never updates the
                // layout of a window that is not attached.
                if (!mFloatAdded)
                    return false;
                boolean flag;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        last_touch_time = motionEvent.getEventTime();
                        last_x = (int) motionEvent.getRawX();
                        last_y = (int) motionEvent.getRawY();
                        flag = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mIsShow) {
                            // While mIsShow is set, a move too close to the bottom or the top
                            // returns false and leaves the window where it is.
                            if (motionEvent.getRawY() + float_win_w + float_win_w / 2 > scn_h) {
                                return false;
                            }
                            if (motionEvent.getRawY() < float_win_w * 1.5f) {
                                return false;
                            }
                            // 更新浮动窗口位置参数
                            wmParams.x = (int) motionEvent.getRawX()
                                    - mFloatWindow.getMeasuredWidth() / 2;
                            // Centers the window horizontally on the finger and puts its center 25
                            // px above the finger.
                            wmParams.y = (int) motionEvent.getRawY()
                                    - mFloatWindow.getMeasuredHeight() / 2 - 25;
                        } else {
                            // 更新浮动窗口位置参数
                            wmParams.x = (int) motionEvent.getRawX()
                                    - mFloatWindow.getMeasuredWidth() / 2;
                            wmParams.y = (int) motionEvent.getRawY()
                                    - mFloatWindow.getMeasuredHeight() / 2 - 25;
                        }
                        mWindowManager.updateViewLayout(mFloatWindow, wmParams); // 刷新显示
                        flag = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        back_float.setImageResource(R.drawable.btn_media_dot_1);
                        flag = false;
                        // a drag or long press is consumed instead of counting as a click
                        if (Math.abs((int) motionEvent.getRawX() - last_x) > 50
                                || Math.abs((int) motionEvent.getRawY() - last_y) > 50 || (motionEvent.getEventTime() - last_touch_time) > 220) {
                            flag = true;
                        }
                        break;
                    default:
                        flag = false;
                        break;
                }
                return flag;
            }
        });
    }
}

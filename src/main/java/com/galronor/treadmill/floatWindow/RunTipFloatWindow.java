/*
 * Shows a centred overlay text box during a run. startFloat inflates the tip layout, attaches it
 * hidden and stamps the start time on the shared FloatWindowManager. After that, either setText
 * overload fills the text view and makes the box visible in the same call. hideFloatWindow, isShow
 * and setText all check for a null view, so once stopFloat detaches the view and clears the
 * reference they do nothing, and isShow reports false. AddView and RemoveView share the
 * mFloatAdded flag, so each add is matched by at most one remove.
 */
package com.galronor.treadmill.floatWindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.galronor.treadmill.R;
import com.galronor.treadmill.widget.SelfTextView;

public class RunTipFloatWindow {
    private WindowManager mWindowManager;
    private Activity mContext;
    private LinearLayout mFloatWindow = null;
    private SelfTextView txt_running_status = null;
    private FloatWindowManager mFloatWindowManager;
    private WindowManager.LayoutParams wmParams;
    private boolean mFloatAdded = false;
    private int scn_w = -1;
    private int scn_h = -1;
    private int float_win_w = -1;
    private int float_win_h = -1;

    private long last_touch_time = 0;
    private int last_x = 0;
    private int last_y = 0;

    private boolean mIsShow = true;

    private static final String TAG = "RunConstantpowerStatusFloatWindow";

    public RunTipFloatWindow(Context context) {
        // Any Context that is not an Activity fails this cast with a ClassCastException.
        mWindowManager = (WindowManager) ((Activity) context).getApplication().getSystemService(Context.WINDOW_SERVICE);
        mContext = (Activity) context;

    }

    public void startFloat(FloatWindowManager FloatWindowManager) {
        mFloatWindowManager = FloatWindowManager;

        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        scn_w = dm.widthPixels;
        scn_h = dm.heightPixels;
        float_win_w = mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_910_x);
        float_win_h = mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_360_y);

        // The -1 x and y are offsets from the centre gravity. wmParams is set as a side effect of
        // this call, and the AddView call below needs it.
        mFloatWindow = CreateFloatWindow(R.layout.float_window_constantpower_status, Gravity.CENTER, -1, -1, float_win_w, float_win_h);
        // The layout must hold a SelfTextView with this id, because both setText overloads write
        // into it without checking it.
        txt_running_status = (SelfTextView) mFloatWindow.findViewById(R.id.txt_running_status);

        // The box stays hidden until a setText or showFloatWindow call.
        mFloatWindow.setVisibility(View.GONE);
        AddView(mFloatWindow);

        mFloatWindowManager.startTime = System.currentTimeMillis();
    }


    private LinearLayout CreateFloatWindow(int layout_id, int position, int x, int y, int w, int h) {
        LinearLayout Window = (LinearLayout) GetView(layout_id);

        WindowManager.LayoutParams Params = new WindowManager.LayoutParams();

        Params.type = WindowManager.LayoutParams.TYPE_PHONE;
        Params.format = PixelFormat.RGBA_8888;

        // FLAG_NOT_FOCUSABLE keeps key focus on the window underneath and lets touches outside the
        // box reach it.
        Params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        Params.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        Params.gravity = position;
        Params.x = x;
        Params.y = y;
        Params.width = w;
        Params.height = h;
        Params.windowAnimations = android.R.style.Animation_Translucent;

        setParams(Params);
        Window.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        return Window;
    }

    public View GetView(int layout_id) {
        LayoutInflater inflater = LayoutInflater.from(mContext.getApplication());

        // A null parent means the root's layout params are ignored, and the layout root must be a
        // LinearLayout or the cast throws.
        View vv = (LinearLayout) inflater.inflate(layout_id, null);

        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        vv.measure(w, h);

        return vv;
    }

    private void setParams(final WindowManager.LayoutParams param) {
        wmParams = param;
    }

    /**
     * 移除悬浮窗
     */
    private synchronized void RemoveView(View view) {
        if (view == mFloatWindow) {
            // Returns early when the view was never added, which happens when stopFloat runs
            // before startFloat.
            if (!mFloatAdded)
                return;

            mWindowManager.removeView(view);
            mFloatAdded = false;
        }
    }


    private synchronized void AddView(View view) {
        // Returns early when the view is already attached, so only the first add reaches the
        // window manager.
        if (view == mFloatWindow) {
            if (mFloatAdded)
                return;

            mWindowManager.addView(view, wmParams);
            mFloatAdded = true;
        }
    }


    public void stopFloat() {
        if (mFloatWindow != null) {
            if (mFloatAdded) {
                RemoveView(mFloatWindow);
                // The reference is cleared only after a removal; the null checks in the later
                // methods rely on it.
                mFloatWindow = null;
            }
        }
    }


    public void hideFloatWindow() {
        if (mFloatWindow != null) {
            mFloatWindow.setVisibility(View.GONE);
        }
    }

    public void showFloatWindow() {
        // Unlike the hide method, this dereferences the view directly, so it must only be called
        // between startFloat and stopFloat.
        mFloatWindow.setVisibility(View.VISIBLE);
        Log.d("oso", "======showFloatWindow==mFloatWindow=");
    }

    public boolean isShow() {
        if (null != mFloatWindow) {
            // Only VISIBLE counts. GONE, which is the state after startFloat or hideFloatWindow,
            // and INVISIBLE both give false.
            return mFloatWindow.getVisibility() == View.VISIBLE;
        } else {
            return false;
        }
    }

    public void setText(String text) {
        if (null != mFloatWindow) {
            // Setting text also reveals the box. When there is no view, the text is dropped
            // without any error.
            mFloatWindow.setVisibility(View.VISIBLE);
            txt_running_status.setText(text);
        }
    }

    /**
     * Takes a string resource id, which the text view resolves to its text.
     */
    public void setText(int stringId) {
        if (null != mFloatWindow) {
            mFloatWindow.setVisibility(View.VISIBLE);
            txt_running_status.setText(stringId);
        }
    }
}

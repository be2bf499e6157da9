/*
 * Keeps one overlay view alive while a run is active. It is added to the window manager once, in a
 * hidden state, and after that only its visibility changes until it is detached. startFloat must
 * run first. It sizes the view from dimension resources, stores its layout params through
 * CreateFloatWindow, adds it, and records the start time in the shared FloatWindowManager.
 * stopFloat detaches the view and drops the reference, so hide or show calls after it need a new
 * startFloat.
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

public class RunStatusFloatWindow {
    private WindowManager mWindowManager;
    private Activity mContext;
    private LinearLayout mFloatWindow = null;
    private SelfTextView txt_running_status = null;
    private FloatWindowManager mFloatWindowManager;
    private WindowManager.LayoutParams wmParams;
    /**
     * True only between a successful addView and the matching removeView; AddView and RemoveView
     * check it so a repeated start or stop leaves the window manager untouched.
     */
    private boolean mFloatAdded = false;
    private int scn_w = -1;
    private int scn_h = -1;
    private int float_win_w = -1;
    private int float_win_h = -1;

    private long last_touch_time = 0;
    private int last_x = 0;
    private int last_y = 0;

    private boolean mIsShow = true;


    private static final String TAG = "RunStatusFloatWindow";

    public RunStatusFloatWindow(Context context) {
        // The context must be an Activity, because any other Context fails this cast with a
        // ClassCastException; the window manager comes from its application.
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

        // The view is centred with an offset of -1 on both axes and given the resource-defined
        // size; this call also fills wmParams, which AddView passes on next.
        mFloatWindow = CreateFloatWindow(R.layout.float_window_runstatus, Gravity.CENTER, -1, -1, float_win_w, float_win_h);
        txt_running_status = (SelfTextView) mFloatWindow.findViewById(R.id.txt_running_status);

        // The view is attached hidden, so showFloatWindow can later reveal it without adding it
        // again.
        mFloatWindow.setVisibility(View.GONE);
        AddView(mFloatWindow);

        mFloatWindowManager.startTime = System.currentTimeMillis();
    }


    private LinearLayout CreateFloatWindow(int layout_id, int position, int x, int y, int w, int h) {
        LinearLayout Window = (LinearLayout) GetView(layout_id);

        WindowManager.LayoutParams Params = new WindowManager.LayoutParams();

        // TYPE_PHONE puts the view in a system overlay above application windows.
        // FLAG_NOT_FOCUSABLE keeps key focus on the window underneath and lets touches outside the
        // overlay pass to it.
        Params.type = WindowManager.LayoutParams.TYPE_PHONE;
        Params.format = PixelFormat.RGBA_8888;

        Params.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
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

        // Inflating with a null parent skips the root's layout params, and the cast throws if the
        // layout root is not a LinearLayout.
        View vv = (LinearLayout) inflater.inflate(layout_id, null);

        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);

        // Measuring with UNSPECIFIED specs gives the view its natural size before it is attached.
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
            if (!mFloatAdded)
                return;

            mWindowManager.removeView(view);
            mFloatAdded = false;
        }
    }


    private synchronized void AddView(View view) {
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
                // The reference is cleared only after a removal, so a view that was never added
                // keeps it.
                mFloatWindow = null;
            }
        }
    }


    public void hideFloatWindow() {
        // startFloat must have run, and stopFloat must not have run since, because the view is
        // used without a null check.
        mFloatWindow.setVisibility(View.GONE);
    }

    public void showFloatWindow() {
        mFloatWindow.setVisibility(View.VISIBLE);
        Log.d("oso", "======showFloatWindow==mFloatWindow=");
    }
}

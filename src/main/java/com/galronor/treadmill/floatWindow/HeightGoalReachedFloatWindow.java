/*
 * Shows a fixed, centered overlay window holding a text view, and registers this object with the
 * SerialUtils singleton while it is shown. startFloat registers, reads the display size, inflates
 * the layout, centers it and adds it through the WindowManager. setText writes into the text view,
 * and stopFloat removes the overlay and unregisters. mFloatAdded is guarded by the synchronized
 * add and remove methods, so the view is attached at most once per start; startFloat must run
 * before setText or stopFloat.
 */
package com.galronor.treadmill.floatWindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galronor.treadmill.R;
import com.galronor.treadmill.serialutil.SerialUtils;

public class HeightGoalReachedFloatWindow {
    private static final String TAG = "CoolDownPopFloatWindow";
    private FloatWindowManager mFloatWindowManager;
    private RelativeLayout mFloatWindow = null;
    private boolean mFloatAdded = false;

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams wmParams;
    private Activity mContext;
    private int scn_w = -1;
    private int scn_h = -1;
    private int float_win_w = -1;
    private int float_win_h = -1;

    private TextView reachedPop;

    public HeightGoalReachedFloatWindow(Context context) {
        // The context must be an Activity, because it is cast both here and for mContext; any
        // other Context fails with a ClassCastException.
        this.mWindowManager = (WindowManager) ((Activity) context).getApplication().getSystemService(Context.WINDOW_SERVICE);
        this.mContext = (Activity) context;
    }

    public void startFloat(FloatWindowManager floatWindowManager) {
        this.mFloatWindowManager = floatWindowManager;
        SerialUtils.getInstance().registerHeightGoalReachedFloatWin(this);
        // get screen size
        DisplayMetrics dm = new DisplayMetrics();
        this.mWindowManager.getDefaultDisplay().getMetrics(dm);

        // Cleared so that AddView accepts the newly created window.
        mFloatAdded = false;
        this.scn_w = dm.widthPixels;
        this.scn_h = dm.heightPixels;

        // create float window, centered on screen
        this.float_win_w = (int) this.mContext.getResources().getDimension(R.dimen.cooldown_pop_float_window_w);
        this.float_win_h = (int) this.mContext.getResources().getDimension(R.dimen.cooldown_pop_float_window_h);

        // Top-left gravity makes x and y offsets from the screen corner, so half the leftover
        // space centers the window: on a 1920x1080 display with a 600x400 window, x = 660 and y =
        // 340.
        this.mFloatWindow = CreateFloatWindow(R.layout.float_window_cooldown_pop,
                Gravity.TOP | Gravity.LEFT, (this.scn_w - this.float_win_w) / 2, (this.scn_h - this.float_win_h) / 2, this.float_win_w, this.float_win_h);

        this.reachedPop = mFloatWindow.findViewById(R.id.reachedPop);

        AddView(this.mFloatWindow);
    }

    private RelativeLayout CreateFloatWindow(int id, int gravity, int x, int y,
                                             int w, int h) {
        // inflate float window to View(mFloatWindow)
        View view = GetView(id);
        RelativeLayout mWindow = (RelativeLayout) view;

        // set LayoutParams (mParams)
        WindowManager.LayoutParams Params = new WindowManager.LayoutParams();
        // TYPE_PHONE places the window above ordinary app windows, and FLAG_NOT_FOCUSABLE leaves
        // key input with the window beneath.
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
        RelativeLayout mWindow = (RelativeLayout) LayoutInflater.from(
                mContext.getApplication()).inflate(id, null);
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        // Measuring with UNSPECIFIED specs records the layout's natural size before it is attached
        // to any window.
        mWindow.measure(w, h);

        return mWindow;
    }

    private void setParams(WindowManager.LayoutParams param) {
        this.wmParams = param;
    }

    synchronized private void AddView(View view) {
        // The identity check rejects any view other than the current window, and the flag prevents
        // a second addView of the same view.
        if ((view != mFloatWindow) || (mFloatAdded == true))
            return;

        mWindowManager.addView(view, wmParams);
        mFloatAdded = true;
    }

    synchronized private void RemoveView(View view) {
        if ((view != mFloatWindow) || (mFloatAdded == false))
            return;

        mWindowManager.removeView(view);
        mFloatAdded = false;
    }

    public void stopFloat() {
        // Returns early when nothing is shown, so the unregister call below runs only when a
        // window was actually removed.
        if ((mFloatWindow == null) || (mFloatAdded == false))
            return;
        RemoveView(mFloatWindow);
        SerialUtils.getInstance().unregisterHeightGoalReachedFloatWin(this);
        mFloatWindow = null;
    }

    public void setText(int resId) {
        // reachedPop is assigned only in startFloat, so this needs startFloat to have run first.
        reachedPop.setText(resId);
    }

}

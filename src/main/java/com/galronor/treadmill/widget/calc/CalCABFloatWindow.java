/*
 * Shows a draggable overlay remote-control keypad as a system alert window and relays its presses
 * over the CSAFE link: digits go out as character codes, and channel, enter and clear each have
 * their own command, while the volume and mute keys act on the local audio manager. startFloat
 * must run before anything else; it inflates the layout, wires each button to onClick, registers
 * this object as the CSAFE cab-data callback and adds the window, and stopFloat reverses the add
 * and the registration. The window position lives in wmParams, which the touch listener rewrites
 * while the user drags. Both close and enter hide the window through the FloatWindowManager handed
 * to startFloat.
 */
package com.galronor.treadmill.widget.calc;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.support.constraint.ConstraintLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galronor.csafe.CsafeHelper;
import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.floatWindow.FloatWindowManager;
import com.galronor.treadmill.manager.SelfAudioManager;
import com.galronor.treadmill.util.FormulaUtil;
import com.galronor.treadmill.util.Logger;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.UnitUtil;

import java.math.BigDecimal;

public class CalCABFloatWindow implements View.OnClickListener, CsafeHelper.CabDataCB {
    private static String TAG = "CalculatorPopWindowOfOther";
    public EditText editText;
    public TextView mTextView;
    public TextView text_cap1;
    public TextView text_cap2;
    /**
     * -1 means no chain type has been set; setChainType stores an enum ordinal here, and enter
     * clears the target's selection only while this is still -1.
     */
    public int chainType = -1;
    public int editType;
    /**
     * Set by enter and by setContainTextView; addNumber then replaces the field with the next
     * digit instead of appending to it, and clears the flag.
     */
    protected boolean isFirstChick = false;
    private int valuePoint = 0;
    private String valueUnit = "";
    public boolean isMetric = false;
    private PopupWindow mPopupWindow;
    /**
     * Heart-rate bounds filled in by setAgeForHrLimit; they stay -1 until it is called.
     */
    private int maxHr = -1;
    private int minHr = -1;
    private ConstraintLayout mFloatWindow = null;
    /**
     * Tracks whether mFloatWindow is attached to the window manager, so AddView and RemoveView
     * each run only once per attach.
     */
    private boolean mFloatAdded = false;
    /**
     * Layout params built in CreateFloatWindow; the drag listener edits x and y in place and
     * pushes them back with updateViewLayout.
     */
    private WindowManager.LayoutParams wmParams;
    private WindowManager mWindowManager;
    private FloatWindowManager mFloatWindowManager;

    private int float_win_w = -1;
    private int float_win_h = -1;
    public boolean mIsShow = true;
    private Activity mContext;

    private int lastShowX;
    private int lastShowY;
    private View lastShowView;
    /**
     * Screen size in pixels, recorded by startFloat from the default display.
     */
    private int scn_w = -1;
    private int scn_h = -1;

    public ImageView layout_cab_ctl;

    /**
     * The context must be an Activity, since it is cast for both the window service and mContext.
     * The window manager is taken from the Application, and the metric setting is read once at
     * construction.
     */
    public CalCABFloatWindow(Context context) {
        mWindowManager =
                (WindowManager) ((Activity) context).getApplication().getSystemService(Context.WINDOW_SERVICE);
        mContext = (Activity) context;
        isMetric = StorageParam.getIsMetric(mContext);
    }

    @Override
    public void onClick(View v) {
        // Every click buzzes once before it is dispatched, including the close, volume and enter
        // keys.
        Support.buzzerRingOnce();
        switch (v.getId()) {
            case R.id.btn_media_cab_volume_down:
                SelfAudioManager.getInstance(null).volumeUpOrDown(-1);
                mFloatWindowManager.setVolumeView();
                break;
            case R.id.btn_media_cab_volume_up:
                SelfAudioManager.getInstance(null).volumeUpOrDown(1);
                mFloatWindowManager.setVolumeView();
                break;
            //关闭
            case R.id.img_pop_cab_keyboard_x:
                if (mTextView != null) {
                    mTextView.setSelected(false);
                }
                // The close callback is optional, so it is only notified when one is registered.
                if (mCaculaterCallBack != null) {
                    mCaculaterCallBack.onClacClose();
                }
                mFloatWindowManager.hideCalCabFloatWindow();
                break;
            //清零
            case R.id.calc_cc:
                // The clear command goes to the CSAFE link even when the field is already empty.
                if (!editText.getText().toString().isEmpty()) {
                    editText.getText().clear();
                }
                CsafeHelper.getInstance().mCsafe.sendCcOpenOrClose();
                break;
            //回车键
            case R.id.calc_enter:
                // pressEnter hides the window through the manager before the enter command is
                // sent, and the flag set next makes the next digit replace the field's text.
                pressEnter();
                isFirstChick = true;
                if (mTextView != null && chainType == -1) {
                    mTextView.setSelected(false);
                }
                CsafeHelper.getInstance().mCsafe.sendEnter_STB();
                break;
            default:
                break;
        }

        // Only the keys in the switch below are held back by these guards. The keys above have
        // already run. For example, with "1234" in the field (length 4), digits and channel keys
        // send nothing, and the same holds for exactly "999".
        if ("999".equals(editText.getText().toString())) {
            return;
        }

        if (editText.getText().length() >= 4) {
            return;
        }
        // digit keys send their ASCII code ('0' = 0x30 ... '9' = 0x39)
        switch (v.getId()) {
            case R.id.calc_0:
                CsafeHelper.getInstance().mCsafe.sendChNum(0x30);
                break;
            case R.id.calc_1:
                CsafeHelper.getInstance().mCsafe.sendChNum(0x31);
                break;
            case R.id.calc_2:
                CsafeHelper.getInstance().mCsafe.sendChNum('2');
                break;
            case R.id.calc_3:
                CsafeHelper.getInstance().mCsafe.sendChNum('3');
                break;
            case R.id.calc_4:
                CsafeHelper.getInstance().mCsafe.sendChNum('4');
                break;
            case R.id.calc_5:
                CsafeHelper.getInstance().mCsafe.sendChNum('5');
                break;
            case R.id.calc_6:
                CsafeHelper.getInstance().mCsafe.sendChNum('6');
                break;
            case R.id.calc_7:
                CsafeHelper.getInstance().mCsafe.sendChNum('7');
                break;
            case R.id.calc_8:
                CsafeHelper.getInstance().mCsafe.sendChNum('8');
                break;
            case R.id.calc_9:
                CsafeHelper.getInstance().mCsafe.sendChNum('9');
                break;
            case R.id.btn_media_cab_channel_up:
                // The channel keys read the field text but send only a direction flag.
                getText();
                CsafeHelper.getInstance().mCsafe.sendChUpOrDown(true);
                break;
            case R.id.btn_media_cab_channel_down:
                getText();
                CsafeHelper.getInstance().mCsafe.sendChUpOrDown(false);
                break;

            default:
                break;
        }
    }

    private void sendToMcu() {
        Integer.parseInt(getText());
    }

    private String getText() {
        return editText.getText().toString();
    }

    /**
     * A digit is accepted when the flag is set, when the field is empty, or when the current value
     * is below 10^3. For example, "12" plus "3" gives "123", while "1000" blocks any further
     * digit. Once accepted, the cursor moves to the end of the text.
     */
    private void addNumber(String num) {
        if ((isFirstChick || editText.getText().toString().equals(""))
                || Double.valueOf(editText.getText().toString())
                < Math.pow(10, 3)) {
            if (!isFirstChick) {
                String newStr = editText.getText().append(num).toString();
                editText.setText(newStr);
            } else {
                isFirstChick = false;
                editText.setText(new BigDecimal(num).divide(
                        new BigDecimal(UnitUtil.getFloatToIntClear((float) Math.pow(10, 0)))).toString());
            }
            editText.setSelection(editText.getText().length());
        }
    }

    /**
     * -1 leaves that caption as it is; any other value is used as a string resource id.
     */
    public void setCap(int string1Id, int string2Id) {
        if (string1Id != -1) {
            text_cap1.setText(string1Id);
        }
        if (string2Id != -1) {
            text_cap2.setText(string2Id);
        }
    }

    /**
     * Derives the upper and lower heart-rate limits from age via FormulaUtil; the upper limit uses
     * a percentage argument of 100.
     */
    public void setAgeForHrLimit(int age) {
        maxHr = FormulaUtil.getTHR(age, 100);
        minHr = FormulaUtil.getMinTHR(age);
    }

    /**
     * The order matters: the window must be inflated before the views are looked up. editText and
     * the other view fields are null until this runs, so onClick depends on startFloat having been
     * called.
     */
    public void startFloat(FloatWindowManager m) {
        mFloatWindowManager = m;
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        scn_w = dm.widthPixels;
        scn_h = dm.heightPixels;
        CsafeHelper.getInstance().setCabDataCB(this);
        // Size and position come from dimension resources. With LEFT|TOP gravity, x and y are
        // offsets from the screen's top-left corner.
        float_win_w = mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1020_x);
        float_win_h = mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_608_y);
        mFloatWindow = CreateFloatWindow(R.layout.float_window_remote_control, Gravity.LEFT | Gravity.TOP,
                mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_455_x),
                mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_279_y),
                float_win_w, float_win_h);
        mFloatWindow.findViewById(R.id.calc_cc).setOnClickListener(this);
        mFloatWindow.findViewById(R.id.calc_0).setOnClickListener(this);
        mFloatWindow.findViewById(R.id.calc_1).setOnClickListener(this);
        mFloatWindow.findViewById(R.id.calc_2).setOnClickListener(this);
        mFloatWindow.findViewById(R.id.calc_3).setOnClickListener(this);
        mFloatWindow.findViewById(R.id.calc_4).setOnClickListener(this);
        mFloatWindow.findViewById(R.id.calc_5).setOnClickListener(this);
        mFloatWindow.findViewById(R.id.calc_6).setOnClickListener(this);
        mFloatWindow.findViewById(R.id.calc_7).setOnClickListener(this);
        mFloatWindow.findViewById(R.id.calc_8).setOnClickListener(this);
        mFloatWindow.findViewById(R.id.calc_9).setOnClickListener(this);
        mFloatWindow.findViewById(R.id.img_pop_cab_keyboard_x).setOnClickListener(this);
        mFloatWindow.findViewById(R.id.calc_enter).setOnClickListener(this);
        layout_cab_ctl = mFloatWindow.findViewById(R.id.layout_cab_ctl);
        editText = mFloatWindow.findViewById(R.id.calculator_editText);
        text_cap1 = mFloatWindow.findViewById(R.id.text_cap1);
        text_cap2 = mFloatWindow.findViewById(R.id.text_cap2);
        mFloatWindow.findViewById(R.id.btn_media_cab_volume_up).setOnClickListener(this);
        mFloatWindow.findViewById(R.id.btn_media_cab_volume_down).setOnClickListener(this);
        mFloatWindow.findViewById(R.id.btn_media_cab_channel_up).setOnClickListener(this);
        mFloatWindow.findViewById(R.id.btn_media_cab_channel_down).setOnClickListener(this);
        mFloatWindow.findViewById(R.id.btn_media_cab_volume_mute).setOnClickListener(this);
        mFloatWindow.findViewById(R.id.btn_media_cab_volume_mute).setOnClickListener(this);

        ImageView btn_media_cab_volume_up = mFloatWindow.findViewById(R.id.btn_media_cab_volume_up);
        ImageView btn_media_cab_volume_down = mFloatWindow.findViewById(R.id.btn_media_cab_volume_down);

        CheckBox btn_media_cab_volume_mute = mFloatWindow.findViewById(R.id.btn_media_cab_volume_mute);
        // The isPressed check limits this to user taps, so the programmatic setChecked(true) calls
        // below do not re-run the mute logic.
        btn_media_cab_volume_mute.setOnCheckedChangeListener((buttonView,isChecked)->{
            if (buttonView.isPressed()) {


                if (isChecked) {
                    SelfAudioManager.getInstance(null).setMute(true);
                    Logger.d(TAG, "静音之后 " + SelfAudioManager.getInstance(null).getCurrentPro(100));
                    btn_media_cab_volume_up.setEnabled(false);
                    btn_media_cab_volume_down.setEnabled(false);
                    mFloatWindowManager.setVolumeView();

                } else {
                    SelfAudioManager.getInstance(null).setMute(false);
                    Logger.d(TAG, "取消静音之后 " + SelfAudioManager.getInstance(null).getCurrentPro(100));

                    btn_media_cab_volume_up.setEnabled(true);
                    btn_media_cab_volume_down.setEnabled(true);
                    mFloatWindowManager.setVolumeView();

                }

                // After the change, the box is put back to checked if the stream still reports
                // muted.
                if (SelfAudioManager.getInstance(mContext).isStreamMute()) {
                    btn_media_cab_volume_mute.setChecked(true);
                }
            }

        });
        // Syncs the initial state: if the stream is already muted, the box starts checked and both
        // volume buttons start disabled.
        if (SelfAudioManager.getInstance(mContext).isStreamMute()) {
            btn_media_cab_volume_mute.setChecked(true);
            btn_media_cab_volume_up.setEnabled(false);
            btn_media_cab_volume_down.setEnabled(false);
        }
        // A detached TextView, so close, enter and setContainTextView can call setSelected before
        // a real target is supplied.
        mTextView = new TextView(mContext);
        AddView(mFloatWindow);

        setFloatViewListener();

    }


    /**
     * Builds an overlay of TYPE_SYSTEM_ALERT, which needs the overlay-window permission.
     * FLAG_NOT_FOCUSABLE keeps input focus with the window behind, so the keypad only takes
     * touches. The params are stored in wmParams for AddView and for dragging.
     */
    private ConstraintLayout CreateFloatWindow(int id, int gravity, int x, int y, int w,
                                               int h) {
        ConstraintLayout mWindow = (ConstraintLayout) GetView(id);
        WindowManager.LayoutParams Params = new WindowManager.LayoutParams();
        Params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        Params.format = PixelFormat.RGBA_8888;
        Params.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        Params.gravity = gravity;
        Params.x = x;
        Params.y = y;
        Params.width = w;
        Params.height = h;
        Params.windowAnimations =
                android.R.style.Animation_Translucent;

        setParams(Params);
        mWindow.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        return mWindow;
    }

    /**
     * Inflates with the Application context and no parent, then measures with UNSPECIFIED specs to
     * get the layout's natural size. The root must be a ConstraintLayout, or the cast throws.
     */
    public View GetView(int id) {
        ConstraintLayout vv = (ConstraintLayout) LayoutInflater.from(mContext.getApplication()).
                inflate(id, null);
        //检测测量宽高
        vv.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
        return vv;
    }

    private void setParams(WindowManager.LayoutParams param) {
        wmParams = param;
    }

    /**
     * Both add and remove are synchronized on this object and ignore any view other than
     * mFloatWindow.
     */
    private synchronized void RemoveView(View view) {
        if (view == mFloatWindow) {
            if (!mFloatAdded) return;
            mWindowManager.removeView(view);
            mFloatAdded = false;
        }
    }

    private synchronized void AddView(View view) {
        if (view == mFloatWindow) {
            if (mFloatAdded) return;
            mWindowManager.addView(view, wmParams);
            mFloatAdded = true;
        }
    }

    /**
     * Does nothing unless the window is attached. Afterwards mFloatWindow is null, so
     * showFloatWindow and hideFloatWindow do nothing until startFloat runs again.
     */
    public void stopFloat() {
        if (mFloatWindow != null && mFloatAdded) {
            RemoveView(mFloatWindow);
            CsafeHelper.getInstance().setCabDataCB(null);
            mFloatWindow = null;
        }
    }


    public void showFloatWindow() {
        if (mFloatWindow != null) {
            mFloatWindow.setVisibility(View.VISIBLE);
        }
    }

    public void hideFloatWindow() {
        if (mFloatWindow != null) {
            mFloatWindow.setVisibility(View.GONE);
        }
    }

    /**
     * Only GONE counts as hidden; INVISIBLE still reports shown.
     */
    public boolean getFloatWindowIsShow() {
        return mFloatWindow.getVisibility() != View.GONE;
    }

    public void setValuePoint(int point) {
        valuePoint = point;
    }

    public void setValueUnit(String unit) {
        // The leading space lets the unit be appended directly to a number, e.g. "km" becomes "
        // km".
        valueUnit = " " + unit;
    }

    public boolean isShowingPopWindow() {
        return mPopupWindow.isShowing();
    }

    public void setChainType(CTConstant.Calc type) {
        chainType = type.ordinal();
    }

    public interface CaculaterCallBack {
        void caculaterValue(CTConstant.Calc chainType, String str);

        void onClacClose();
    }

    public CaculaterCallBack mCaculaterCallBack;

    public void setCaculaterCallBackListener(CaculaterCallBack caculaterCallBack) {
        mCaculaterCallBack = caculaterCallBack;
    }

    /**
     * Runs on the UI thread and reads byte index 5, so a frame shorter than six bytes throws
     * inside the runnable.
     */
    @Override
    public void onData(byte[] data) {
        mContext.runOnUiThread(() -> {
            Logger.d("更新遥控器界面 " + data[5]);
        });
    }

    protected void pressEnter() {
        if (editType == CTConstant.Calc.PASSWORD.ordinal()) {

        }
        Log.d("hideCalCabFloatWindow", "hideCalCabFloatWindow2");
        mFloatWindowManager.hideCalCabFloatWindow();

    }

    protected void setContainTextString(String str) {
        mTextView.setText(str);

    }

    public void setEditType(CTConstant.Calc type) {
        editType = type.ordinal();

    }

    /**
     * Moves the selection highlight from the previous target to the new one. The target's text is
     * copied into the field without its unit, with the cursor placed at the end, and the flag is
     * set so the first digit typed replaces that text.
     */
    public void setContainTextView(TextView str) {
        isFirstChick = true;
        if (mTextView != null) {
            mTextView.setSelected(false);
        }
        this.mTextView = str;
        str.setSelected(true);
        if (str.getText().toString().equals("")) {
            editText.setText("");
        } else {
            editText.setText(StringUtil.removeUnit(str.getText().toString()));
            editText.setSelection(editText.getText().toString().length());
        }
    }

    private int touch_X;
    private int touch_y;

    /**
     * On ACTION_DOWN the touch offset inside the window is saved. On ACTION_MOVE the window is
     * placed so the same point stays under the finger: for a down at (40,30) and a raw position of
     * (500,400), the window goes to (460,370). Returning false leaves the event unconsumed.
     */
    private void setFloatViewListener() {
        mFloatWindow.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_X = (int) event.getX();
                    touch_y = (int) event.getY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    wmParams.x = (int) (event.getRawX() - touch_X);
                    wmParams.y = (int) (event.getRawY() - touch_y);
                    mWindowManager.updateViewLayout(mFloatWindow, wmParams);
                    break;
                default:
                    break;
            }
            return false;
        });
    }


}

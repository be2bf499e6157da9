/*
 * Shows six user slots, each backed by a UserInfoDB record whose serial number picks the slot, and
 * lets the operator pick one and log in as that user. onResume hides the slots, loads every record
 * asynchronously, draws each slot's avatar and name, and then re-selects the logged-in slot.
 * Choosing a slot signs out the current user and logs in the chosen one, first prompting on a
 * keypad if the record has a password. The info, favorite and workout buttons stay disabled until
 * a login succeeds. A ten-minute idle timer sends the screen to sleep when the belt is not moving,
 * and a three-second timer dismisses the wrong-password dialog.
 */
package com.galronor.treadmill.userActivity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.galronor.treadmill.BaseActivity;
import com.galronor.treadmill.IDLEActivity;
import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.db.UserInfoDB;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.UserInfoManager;
import com.galronor.treadmill.util.BaseTimer;
import com.galronor.treadmill.util.CustomTimer;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.Logger;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.widget.SelfTextView;
import com.galronor.treadmill.widget.calc.BaseCalculatorPopWindow;
import com.galronor.treadmill.widget.calc.CalculatorPopWindowOfOther;

import java.util.List;

import org.litepal.LitePal;
import org.litepal.crud.callback.FindMultiCallback;

/**
 * 个人管理页面
 */
public class UserActivity extends BaseActivity implements View.OnClickListener, BaseTimer.TimerCallBack, CustomTimer.TimerCallBack {

    /**
     * Disabled in init, in onResume when nobody is logged in, and at the start of every slot
     * click; only a completed login or re-selecting the logged-in slot enables all three.
     */
    private ImageView btn_choose_workout, btn_favorite, btn_user_info;
    private RadioGroup rg_user;
    private RadioButton rb_add_1, rb_add_2, rb_add_3, rb_add_4, rb_add_5, rb_add_6;
    private SelfTextView tv_name_1, tv_name_2, tv_name_3, tv_name_4, tv_name_5, tv_name_6;

    /**
     * Record of the slot chosen last, or null when that slot has no saved record.
     */
    private UserInfoDB currUserInfo;
    /**
     * Index is the record's serial number minus one, so slot 1 is index 0; entries are overwritten
     * by each load and nulled on deletion, never cleared in bulk.
     */
    private UserInfoDB[] mUserList = new UserInfoDB[6];

    private CalculatorPopWindowOfOther caculaterPopWindowOfOther;
    /**
     * The password keypad also accepts this value, besides the selected user's own password.
     */
    private String originPwd = "7699";
    /**
     * Anchor for the keypad popup; visible only while a password prompt is open.
     */
    private RelativeLayout rl_pwd;
    /**
     * Wrong-password dialog; kept so the pop timer and onDestroy can dismiss it.
     */
    private AlertDialog mAlertDialog;

    /**
     * Built-in avatars, indexed by a numeric head path from 0 to 5.
     */
    private int[] imgs = {R.drawable.btn_user_1, R.drawable.btn_user_2, R.drawable.btn_user_3, R.drawable.btn_user_4, R.drawable.btn_user_5, R.drawable.btn_user_6};

    /**
     * Hides or shows the radio group and all six name labels together, so the slots never appear
     * half-filled while records are loading.
     */
    private void hideOrShow(int visibility) {
        rg_user.setVisibility(visibility);
        tv_name_1.setVisibility(visibility);
        tv_name_2.setVisibility(visibility);
        tv_name_3.setVisibility(visibility);
        tv_name_4.setVisibility(visibility);
        tv_name_5.setVisibility(visibility);
        tv_name_6.setVisibility(visibility);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        init();
        startTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Slots stay hidden until the async load in initData calls hideOrShow(VISIBLE).
        hideOrShow(View.GONE);
        initData();
        if (UserInfoManager.getInstance().isLogin()) {
            // Child index is the login slot minus one, so the group's children must be in slot
            // order. On the first resume, loadDataOk is still false and onClick returns early; it
            // still restarts the idle timer.
            rg_user.getChildAt(UserInfoManager.getInstance().getCurrLoginIdx() - 1).performClick();
        } else {
            // With nobody logged in, no slot stays checked and every action button is disabled.
            rg_user.clearCheck();
            btn_user_info.setEnabled(false);
            btn_choose_workout.setEnabled(false);
            btn_favorite.setEnabled(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the keypad anchor when the screen is left, so a half-finished prompt is not shown
        // on return.
        if (rl_pwd.getVisibility() == View.VISIBLE) {
            rl_pwd.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the keypad popup and the error dialog before the activity is gone, so neither
        // window outlives it.
        if (caculaterPopWindowOfOther != null) {
            caculaterPopWindowOfOther.stopPopupWindow();
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
    }

    private void init() {
        rb_add_1 = (RadioButton) findViewById(R.id.rb_add_1);
        rb_add_2 = (RadioButton) findViewById(R.id.rb_add_2);
        rb_add_3 = (RadioButton) findViewById(R.id.rb_add_3);
        rb_add_4 = (RadioButton) findViewById(R.id.rb_add_4);
        rb_add_5 = (RadioButton) findViewById(R.id.rb_add_5);
        rb_add_6 = (RadioButton) findViewById(R.id.rb_add_6);
        tv_name_1 = (SelfTextView) findViewById(R.id.tv_name_1);
        tv_name_2 = (SelfTextView) findViewById(R.id.tv_name_2);
        tv_name_3 = (SelfTextView) findViewById(R.id.tv_name_3);
        tv_name_4 = (SelfTextView) findViewById(R.id.tv_name_4);
        tv_name_5 = (SelfTextView) findViewById(R.id.tv_name_5);
        tv_name_6 = (SelfTextView) findViewById(R.id.tv_name_6);
        btn_favorite = (ImageView) findViewById(R.id.btn_favorite);
        btn_choose_workout = (ImageView) findViewById(R.id.btn_choose_workout);
        rg_user = (RadioGroup) findViewById(R.id.rg_user);
        rl_pwd = (RelativeLayout) findViewById(R.id.rl_pwd);

        btn_user_info = (ImageView) findViewById(R.id.btn_user_info);
        // Actions stay disabled until a slot is chosen and logged in.
        btn_user_info.setEnabled(false);
        btn_choose_workout.setEnabled(false);
        btn_favorite.setEnabled(false);

        btn_favorite.setOnClickListener(this);
        btn_choose_workout.setOnClickListener(this);
        btn_user_info.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_home).setOnClickListener(this);

        rb_add_1.setOnClickListener(this);
        rb_add_2.setOnClickListener(this);
        rb_add_3.setOnClickListener(this);
        rb_add_4.setOnClickListener(this);
        rb_add_5.setOnClickListener(this);
        rb_add_6.setOnClickListener(this);
    }

    private void initData() {
        // currInx is 0 until a slot has been clicked, so this only matches once the logged-in slot
        // has been selected earlier on this screen.
        if (UserInfoManager.getInstance().getCurrLoginIdx() == currInx) {
            btn_favorite.setEnabled(true);
            btn_choose_workout.setEnabled(true);
        }

        long time1 = System.currentTimeMillis();

        // The query runs asynchronously, and onFinish fills the slots. Clicks before it completes
        // are ignored because loadDataOk is still false.
        LitePal.findAllAsync(UserInfoDB.class).listen(new FindMultiCallback() {
            @Override
            public <T> void onFinish(List<T> t) {
                List<UserInfoDB> userList = (List<UserInfoDB>) t;
                long time2 = System.currentTimeMillis();

                loadDataOk = true;
                long time3 = System.currentTimeMillis();
                // A null or empty result skips drawing, but the slots are still shown, with
                // whatever images and names they already had.
                if (userList != null && userList.size() >= 1) {
                    for(int i = 0 ; i < userList.size() ; i++){
                        // Expects each serial number to be 1 to 6; for example, a record with
                        // serial 3 lands at index 2 and is drawn on rb_add_3.
                        mUserList[userList.get(i).getSerial_num()-1] = userList.get(i);
                    }

                    // Only filled entries are redrawn; an empty slot keeps its layout image and
                    // default label.
                    if (mUserList[0] != null) {
                        setRbImg(rb_add_1, mUserList[0].getHead_path());
                        tv_name_1.setText(mUserList[0].getName());
                    }
                    if (mUserList[1] != null) {
                        setRbImg(rb_add_2, mUserList[1].getHead_path());
                        tv_name_2.setText(mUserList[1].getName());
                    }
                    if (mUserList[2] != null) {
                        setRbImg(rb_add_3, mUserList[2].getHead_path());
                        tv_name_3.setText(mUserList[2].getName());
                    }
                    if (mUserList[3] != null) {
                        setRbImg(rb_add_4, mUserList[3].getHead_path());
                        tv_name_4.setText(mUserList[3].getName());
                    }
                    if (mUserList[4] != null) {
                        setRbImg(rb_add_5, mUserList[4].getHead_path());
                        tv_name_5.setText(mUserList[4].getName());
                    }
                    if (mUserList[5] != null) {
                        setRbImg(rb_add_6, mUserList[5].getHead_path());
                        tv_name_6.setText(mUserList[5].getName());
                    }
                    long time4 = System.currentTimeMillis();
                    hideOrShow(View.VISIBLE);
                    // Logs how long the query took (time1 to time2) and how long the slots took to
                    // fill (time3 to time4).
                    Logger.i(TAG, "time1 == " + (time2 - time1) + "          time2 == " + (time4 - time3));
                } else {
                    hideOrShow(View.VISIBLE);
                }
                // onResume 的点击早于加载完成而被忽略，加载后再选中已登录的用户
                if (UserInfoManager.getInstance().isLogin()) {
                    rg_user.getChildAt(UserInfoManager.getInstance().getCurrLoginIdx() - 1).performClick();
                }
            }
        });
    }

    /**
     * On an E1200 device, a command with arg1 6 triggers the exit; on any other device type, arg1
     * 98 does. Either way, a one-second buzz sounds and any pending dialog timeout is cancelled
     * before releaseQuitProc(true, 0).
     */
    @Override
    public void onCmdEvent(Message msg) {

        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            if (msg.arg1 == 6) {
                Support.buzzerRingLong(1000);
                stopTimeToPop();
                releaseQuitProc(true,0);
            }
        } else if (msg.arg1 == 98) {
            Support.buzzerRingLong(1000);
            stopTimeToPop();
            releaseQuitProc(true,0);
        }
    }

    /**
     * Error 0 and errors that isLevelError accepts are ignored; any other error cancels the dialog
     * timeout and passes the code to releaseQuitProc with false.
     */
    @Override
    public void errorEventPro(int errorValue) {
        if (errorValue != 0 && !ErrorProcManager.getInstance().isLevelError(errorValue)) {
            stopTimeToPop();
            releaseQuitProc(false, errorValue);
        }
    }

    /**
     * Selected slot number, 1 to 6, set by the radio cases in onClick; 0 before any slot is
     * clicked.
     */
    private int currInx;
    /**
     * Set once the first async load finishes and never reset, so later resumes act on clicks
     * immediately, using the slot data already in memory.
     */
    private boolean loadDataOk;

    /**
     * Every click restarts the idle sleep timer, even when the click is then ignored because
     * loading is unfinished.
     */
    @Override
    public void onClick(View v) {
        //点击所有按钮都重置消息
        startTimer();
        if (!loadDataOk) return;
        // Slot clicks do not buzz here; the buzz at the end of onClick fires only when the chosen
        // slot differs from the logged-in one.
        if (v.getId() == R.id.rb_add_1 || v.getId() == R.id.rb_add_2 || v.getId() == R.id.rb_add_3
                || v.getId() == R.id.rb_add_4 || v.getId() == R.id.rb_add_5 || v.getId() == R.id.rb_add_6) {
        } else {
            Support.buzzerRingOnce();
        }
        Intent intent = null;
        switch (v.getId()) {
            // Home and back both cancel the dialog timeout and leave through signOutByHome.
            case R.id.btn_home:
            case R.id.btn_back:
                stopTimeToPop();
                IntentUtils.signOutByHome(UserActivity.this, true);
                return;

            // Finishes this screen with is_finish set, instead of starting IDLEActivity as a new
            // screen.
            case R.id.btn_choose_workout:
                intent = new Intent(UserActivity.this, IDLEActivity.class);
                intent.putExtra("is_finish", true);
                IntentUtils.animLeftFinishActivity(UserActivity.this, intent);
                return;

            case R.id.btn_favorite:
                intent = new Intent(this, FavoriteActivity.class);
                IntentUtils.leftAnimStartActivityForResult(this, intent, false);
                return;

            case R.id.btn_user_info:
                // Re-selecting the logged-in slot opens the info screen with no further login.
                if (UserInfoManager.getInstance().getCurrLoginIdx() == currInx) {
                    intent = new Intent(UserActivity.this, UserInfoActivity.class);
                    IntentUtils.leftAnimStartActivityForResult(this, intent, false);
                    return;
                }

                intent = new Intent(UserActivity.this, UserInfoActivity.class);

                // A record with a password goes through the keypad prompt, and the info screen is
                // not opened from here.
                if (currUserInfo != null) {
                    if (!StringUtil.isNullOrEmpty(currUserInfo.getPassword())) {
                        loginByPassWin();
                        return;
                    }
                    //登录
                    setUserInfoToManager(currUserInfo);
                    UserInfoManager.getInstance().login(currUserInfo.getId(), currInx);
                } else {//防止没有数据库的情况，直接加载默认值
                    // An empty slot gets a new record: the manager is reset, then a record is
                    // saved with the slot number as both serial and name, and default data.
                    UserInfoManager.getInstance().resetUserInfo();

                    UserInfoDB userInfoDB;
                    try {
                        // If saving throws, the error is logged and onClick returns, so no login
                        // happens and the info screen is not opened.
                        userInfoDB = new UserInfoDB(currInx, "" + currInx);
                        userInfoDB.setDefaultData();
                        userInfoDB.save();
                    } catch (Exception e) {
                        Log.e(TAG, "保存用户信息失败！");
                        e.printStackTrace();
                        return;
                    }

                    // For example, clicking info on empty slot 4 saves a record named "4", sets
                    // that name in the manager and logs in with the new record's id and slot 4.
                    UserInfoManager.getInstance().setmUserName("" + currInx);
                    UserInfoManager.getInstance().login(userInfoDB.getId(), currInx);
                }

                IntentUtils.leftAnimStartActivityForResult(this, intent, false);
                return;

            // Each slot case disables the actions, takes that slot's record (null if empty) and
            // sets currInx to the slot number; the shared code after the switch then decides on
            // login.
            case R.id.rb_add_1:
                //当前点击时，先禁用图片
                btn_user_info.setEnabled(false);
                btn_choose_workout.setEnabled(false);
                btn_favorite.setEnabled(false);

                if (mUserList[0] != null) {
                    currUserInfo = mUserList[0];
                } else {
                    currUserInfo = null;
                }
                currInx = 1;
                break;

            case R.id.rb_add_2:
                //当前点击时，先禁用图片
                btn_user_info.setEnabled(false);
                btn_choose_workout.setEnabled(false);
                btn_favorite.setEnabled(false);

                if (mUserList[1] != null) {
                    currUserInfo = mUserList[1];
                } else {
                    currUserInfo = null;
                }
                currInx = 2;
                break;

            case R.id.rb_add_3:
                //当前点击时，先禁用图片
                btn_user_info.setEnabled(false);
                btn_choose_workout.setEnabled(false);
                btn_favorite.setEnabled(false);

                if (mUserList[2] != null) {
                    currUserInfo = mUserList[2];
                } else {
                    currUserInfo = null;
                }
                currInx = 3;
                break;

            case R.id.rb_add_4:
                //当前点击时，先禁用图片
                btn_user_info.setEnabled(false);
                btn_choose_workout.setEnabled(false);
                btn_favorite.setEnabled(false);

                if (mUserList[3] != null) {
                    currUserInfo = mUserList[3];
                } else {
                    currUserInfo = null;
                }
                currInx = 4;
                break;

            case R.id.rb_add_5:
                //当前点击时，先禁用图片
                btn_user_info.setEnabled(false);
                btn_choose_workout.setEnabled(false);
                btn_favorite.setEnabled(false);

                if (mUserList[4] != null) {
                    currUserInfo = mUserList[4];
                } else {
                    currUserInfo = null;
                }
                currInx = 5;
                break;

            case R.id.rb_add_6:
                //当前点击时，先禁用图片
                btn_user_info.setEnabled(false);
                btn_choose_workout.setEnabled(false);
                btn_favorite.setEnabled(false);

                if (mUserList[5] != null) {
                    currUserInfo = mUserList[5];
                } else {
                    currUserInfo = null;
                }
                currInx = 6;
                break;

            default:
                return;
        }
        // Equivalent to "not logged in, or logged in to a different slot", so re-tapping the
        // current user's slot is silent.
        if (!UserInfoManager.getInstance().isLogin() || UserInfoManager.getInstance().isLogin() && currInx != UserInfoManager.getInstance().getCurrLoginIdx()) {
            Support.buzzerRingOnce();
        }

        //如果当前用户没有数据，可以直接进入用户信息
        if (currUserInfo == null) {
            // An empty slot enables only the info button, whose handler creates and logs in a
            // default record.
            btn_user_info.setEnabled(true);
        } else if (UserInfoManager.getInstance().getCurrLoginIdx() == currInx) {
            //的到数据后，激活按键
            btn_user_info.setEnabled(true);
            btn_favorite.setEnabled(true);
            btn_choose_workout.setEnabled(true);
        } else {

            //切换用户
            UserInfoManager.getInstance().signOut();

            // The previous user has already been signed out, so cancelling the keypad leaves
            // nobody logged in and the actions disabled.
            if (!StringUtil.isNullOrEmpty(currUserInfo.getPassword())) {
                loginByPassWin();
                return;
            }

            // Without a password, login happens at once and the record's fields are copied into
            // the manager.
            UserInfoManager.getInstance().login(currUserInfo.getId(), currInx);
            setUserInfoToManager(currUserInfo);

            btn_user_info.setEnabled(true);
            btn_favorite.setEnabled(true);
            btn_choose_workout.setEnabled(true);
        }
    }

    /**
     * Shows the anchor and opens a numeric keypad in password mode over it. The typed value
     * arrives through caculaterValue, and closing the keypad only hides the anchor.
     */
    private void loginByPassWin() {
        rl_pwd.setVisibility(View.VISIBLE);
        // A new popup is created on every prompt, and the field keeps only the last one for
        // onDestroy to stop.
        caculaterPopWindowOfOther = new CalculatorPopWindowOfOther(this);

        caculaterPopWindowOfOther.startPopupWindow(rl_pwd, getDimenValue(R.dimen.dp_px_726_x), getDimenValue(R.dimen.dp_px_255_y));

        caculaterPopWindowOfOther.setEditType(CTConstant.Calc.PASSWORD);
        caculaterPopWindowOfOther.setCap(R.string.keyboard_edit_psw, -1);

        caculaterPopWindowOfOther.setCaculaterCallBackListener(new BaseCalculatorPopWindow.CaculaterCallBack() {
            @Override
            public void caculaterValue(CTConstant.Calc type, String value) {
                if (type == CTConstant.Calc.PASSWORD) {

                    // Accepts the selected user's stored password or originPwd; currUserInfo must
                    // still be the record that caused the prompt.
                    if(!value.equals(currUserInfo.getPassword()) && !value.equals(originPwd)){

                        //弹窗提醒
                        showPwdErrorPopWin();
                        // A wrong entry shows the error dialog and starts a three-second timer
                        // that dismisses it; the keypad is not closed here.
                        startTimerToPop();
                        return;
                    }

                    //密码正确，则登录
                    UserInfoManager.getInstance().login(currUserInfo.getId(), currInx);
                    setUserInfoToManager(currUserInfo);
                    // A correct entry closes the keypad, enables all three actions and hides the
                    // anchor, completing the same state as a login without a password.
                    caculaterPopWindowOfOther.stopPopupWindow();
                    btn_user_info.setEnabled(true);
                    btn_favorite.setEnabled(true);
                    btn_choose_workout.setEnabled(true);
                    rl_pwd.setVisibility(View.GONE);
                }
            }

            @Override
            public void onClacClose() {
                // Cancelling only hides the anchor, so the user stays signed out and the actions
                // stay disabled.
                rl_pwd.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Copies the record's profile fields into the login manager, converting weight and height to
     * float.
     */
    private void setUserInfoToManager(UserInfoDB userinfo) {
        UserInfoManager.getInstance().setmUserName(userinfo.getName());
        UserInfoManager.getInstance().setmPassword(userinfo.getPassword());
        UserInfoManager.getInstance().setmAge(userinfo.getAge());
        UserInfoManager.getInstance().setmWeight((float) userinfo.getWeight());
        UserInfoManager.getInstance().setmHeight((float) userinfo.getHeight());
        UserInfoManager.getInstance().setmProgramTime(userinfo.getProgram_time());
        UserInfoManager.getInstance().setmTargetHeartRate(userinfo.getHeart_rate());
        UserInfoManager.getInstance().setmMyStrideLength(userinfo.getMy_stride_length());
        UserInfoManager.getInstance().setmHeadPath(userinfo.getHead_path());
    }

    /**
     * A numeric head path picks a built-in avatar: -1 is the add image and 0 to 5 index imgs. Any
     * other text is treated as a file path, and if the file cannot be found or decoded, the slot
     * falls back to imgs[0]. An empty or null path leaves the drawable null, which clears the top
     * image.
     */
    private void setRbImg(RadioButton v, String imgPath) {
        Drawable drawable = null;
        //先根据存储状态来判断
        try {
            if (!StringUtil.isNullOrEmpty(imgPath)) {
                // Runs before the parse, so every non-empty path starts from wrap-content sizing;
                // only the photo branch then applies changeSize.
                resetSize(v);
                // A file path throws NumberFormatException here, which sends it to the catch block
                // below.
                int imgId = Integer.valueOf(imgPath);
                if (imgId == -1) {
                    drawable = getDrawable(R.drawable.btn_user_add);
                } else {
                    // For example, "2" selects imgs[2], btn_user_3, drawn at 263 by 370 with no
                    // background.
                    drawable = getDrawable(imgs[imgId]);
                }
                drawable.setBounds(0, 0, getDimenValue(R.dimen.dp_px_263_x), getDimenValue(R.dimen.dp_px_370_y));
                v.setBackground(null);
            }
        } catch (NumberFormatException e) {
            // Paths that Support.isCheckExist rejects fall back to the first built-in avatar.
            if (!Support.isCheckExist(imgPath)) {

                Log.e(TAG, "================1==========");
                drawable = getDrawable(imgs[0]);
                drawable.setBounds(0, 0, getDimenValue(R.dimen.dp_px_263_x), getDimenValue(R.dimen.dp_px_370_y));

                v.setBackground(null);
            } else {
                try {
                    Log.e(TAG, "================2==========");
                    // The photo is cropped to a circle, drawn at 220 by 220 from 15 down, on the
                    // user_rb_bg background. Any exception from decoding or cropping falls back to
                    // imgs[0].
                    Bitmap bitmap = toRoundBitmap(BitmapFactory.decodeFile(imgPath));
                    changeSize(v);
                    drawable = new BitmapDrawable(getResources(), bitmap);
                    drawable.setBounds(0, getDimenValue(R.dimen.dp_px_15_y), getDimenValue(R.dimen.dp_px_220_x), getDimenValue(R.dimen.dp_px_235_y));
                    v.setBackground(getDrawable(R.drawable.user_rb_bg));

                } catch (Exception ex) {
                    Log.e(TAG, "================3=========");
                    drawable = getDrawable(imgs[0]);
                    drawable.setBounds(0, 0, getDimenValue(R.dimen.dp_px_263_x), getDimenValue(R.dimen.dp_px_370_y));
                    v.setBackground(null);
                }
            }
        }

        // The image goes in the top compound slot, so the label text sits below it.
        v.setCompoundDrawables(null, drawable, null, null);
    }

    /**
     * The cast holds because a RadioGroup child carries LinearLayout params. The button gets a
     * fixed square of dp_px_250_x with small top and left margins, to fit the circular photo.
     */
    private void changeSize(RadioButton v) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
        params.width = getDimenValue(R.dimen.dp_px_250_x);
        params.height = getDimenValue(R.dimen.dp_px_250_x);
        params.topMargin = getDimenValue(R.dimen.dp_px_27_y);
        params.leftMargin = getDimenValue(R.dimen.dp_px_17_x);
        v.setLayoutParams(params);
    }

    /**
     * Undoes changeSize, so a slot that switches from a photo back to a built-in avatar regains
     * wrap-content size and zero margins.
     */
    private void resetSize(RadioButton v) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.topMargin = 0;
        params.leftMargin = 0;
        v.setLayoutParams(params);
    }

    /**
     * Shows the wrong-password image in an AlertDialog styled AlertDialog_no_bg. The pop timer and
     * onDestroy dismiss it through mAlertDialog.
     */
    private void showPwdErrorPopWin() {

        ImageView img = new ImageView(this);
        img.setImageResource(R.drawable.img_pop_password_ng);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog_no_bg);
        mAlertDialog = builder.setView(img).create();
        mAlertDialog.show();
    }


    /**
     * Takes the largest square from the bitmap and masks it with a circle whose radius is half the
     * side. For a tall image the square is taken from the top; for a wide one it is centred.
     */
    public Bitmap toRoundBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float roundPx;
        float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
        // For example, a 200 by 300 image uses source rows 0 to 200, giving a 200 by 200 output
        // with a radius of 100.
        if (width <= height) {
            roundPx = width / 2;
            top = 0;
            bottom = width;
            left = 0;
            right = width;
            height = width;
            dst_left = 0;
            dst_top = 0;
            dst_right = width;
            dst_bottom = width;
        } else {
            roundPx = height / 2;

            // Integer division runs before the float conversion. A 301 by 200 image gives clip 50
            // and source columns 50 to 251, so 201 columns are scaled into the 200-pixel square.
            float clip = (width - height) / 2;
            left = clip;
            right = width - clip;
            top = 0;
            bottom = height;
            width = height;

            dst_left = 0;
            dst_top = 0;
            dst_right = height;
            dst_bottom = height;
        }

        // width and height were both set to the short side above, so the output is square.
        Bitmap output = Bitmap.createBitmap(width,
                height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
        final Rect dst = new Rect((int) dst_left, (int) dst_top, (int) dst_right, (int) dst_bottom);
        final RectF rectF = new RectF(dst);

        paint.setAntiAlias(true);
        // Clears the canvas to fully transparent, so only the circle drawn next has any alpha.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // SRC_IN keeps the photo only where the circle was painted, so the grey colour never shows
        // and the corners stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, dst, paint); //以Mode.SRC_IN模式合并bitmap和已经draw了的Circle

        return output;
    }


    /**
     * Only RESULT_OK results with request code 0x003 are handled. A summary result is ignored.
     * With no delete index, is_finish and error_code are passed back up and this screen finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 0x003) {
                Log.d(TAG, "onActivityResult requestCode: " + requestCode);
                boolean isFinsh = data.getBooleanExtra("is_finish", false);
                int errorCode = data.getIntExtra("error_code", 0);
                int deleteInx = data.getIntExtra("is_delete_inx", -1);
                boolean isSummary = data.getBooleanExtra("is_summary", false);

                if (isSummary) return;

                if (deleteInx == -1) {
                    Intent intent = new Intent();
                    intent.putExtra("is_finish", isFinsh);
                    intent.putExtra("error_code", errorCode);
                    IntentUtils.animLeftFinishActivity(UserActivity.this, intent);
                } else {
                    // A deletion clears that slot in memory, shows the add image via "-1" and
                    // resets the label to the slot number; for example, index 4 resets rb_add_4
                    // and tv_name_4 to "4".
                    switch (deleteInx) {
                        case 1:
                            mUserList[0] = null;
                            setRbImg(rb_add_1, "-1");
                            tv_name_1.setText(1+"");
                            break;
                        case 2:
                            mUserList[1] = null;
                            setRbImg(rb_add_2, "-1");
                            tv_name_2.setText(2+"");
                            break;
                        case 3:
                            mUserList[2] = null;
                            setRbImg(rb_add_3, "-1");
                            tv_name_3.setText(3+"");
                            break;
                        case 4:
                            mUserList[3] = null;
                            setRbImg(rb_add_4, "-1");
                            tv_name_4.setText(4+"");
                            break;
                        case 5:
                            mUserList[4] = null;
                            setRbImg(rb_add_5, "-1");
                            tv_name_5.setText(5+"");
                            break;
                        case 6:
                            mUserList[5] = null;
                            setRbImg(rb_add_6, "-1");
                            tv_name_6.setText(6+"");
                            break;
                    }
                }
            }
        }
    }


    /**
     * Converts a dimension resource to whole pixels for the current screen density.
     */
    private int getDimenValue(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    /**
     * Three-second timer that dismisses the wrong-password dialog; its callback is callback()
     * below.
     */
    private BaseTimer popTimer = new BaseTimer();

    /**
     * Closes any running countdown first, so repeated wrong entries restart the three seconds
     * instead of stacking timers.
     */
    private void startTimerToPop() {
        popTimer.closeTimer();
        popTimer.startTimer(3000, this);
    }

    private void stopTimeToPop() {
        popTimer.closeTimer();
    }

    /**
     * Runs when the pop timer fires. The Thread object is only used as a Runnable: runOnUiThread
     * runs its run method on the UI thread and never starts it.
     */
    @Override
    public void callback() {
        runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                if (mAlertDialog != null)
                    mAlertDialog.dismiss();
            }
        }));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the idle timer while the screen is not in front. onResume restarts it only through
        // the slot performClick, when a user is logged in.
        stopTimer();
    }

    /**
     * Idle timeout: 600 × 1000 ms, which is 10 minutes.
     */
    private final int SLEEP_TIME_VALUE = 600 * 1000;

    private CustomTimer waiteTimer = new CustomTimer();

    /**
     * Closes the previous countdown before starting a new one, so each click gives a fresh full
     * timeout instead of a second timer. The tag is this activity's local class name.
     */
    private void startTimer() {
        waiteTimer.closeTimer();
        waiteTimer.startTimer(SLEEP_TIME_VALUE, this);
        waiteTimer.setTag(this.getLocalClassName());
    }

    private void stopTimer() {
        waiteTimer.closeTimer();
    }

    /**
     * When the idle countdown ends, the screen goes to sleep only if curRpm is 0; otherwise the
     * countdown restarts for another ten minutes. The sleep is posted to mHandler rather than done
     * here.
     */
    @Override
    public void timerComply(long lastTime, String tag) {
        //倒计时到则需要进入休眠
        if (MachineManager.getInstance().curRpm == 0) {
            mHandler.sendEmptyMessage(ENTER_SLEEP);
            stopTimer();
        } else {
            startTimer();
        }
    }

    /**
     * Message code that mHandler treats as the request to enter sleep.
     */
    private final int ENTER_SLEEP = 300024;

    /**
     * Handles ENTER_SLEEP on the main looper: one buzz, then this screen finishes with is_finish
     * true and an is_sales extra.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ENTER_SLEEP) {
                Log.d(TAG, "=========ENT1ER_SLEEP==0=========");
                Support.buzzerRingOnce();
                Intent intent1 = new Intent();
                intent1.putExtra("is_finish", true);
                intent1.putExtra("is_sales", 6019);
                IntentUtils.animLeftFinishActivity(UserActivity.this, intent1);
            }
        }
    };
}

/*
 * Edits the signed-in user's profile: avatar, name, password, age, weight, height, program time,
 * target heart rate and stride. onCreate and init copy values from UserInfoManager into the views.
 * The user edits them in pop-up calculator windows or the name field, and saveDb writes them back
 * to the UserInfoDB row and UserInfoManager when the screen pauses or a USB photo copy finishes. A
 * worker thread copies a photo from the USB drive and reports through mHandler, while isCopying
 * mutes machine commands and errors. An idle timer, restarted on every click, posts ENTER_SLEEP
 * only when MachineManager reports zero rpm.
 */
package com.galronor.treadmill.userActivity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galronor.android.ShellCmdUtils;
import com.galronor.treadmill.BaseActivity;
import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.db.FavoriteDB;
import com.galronor.treadmill.db.HistoryDB;
import com.galronor.treadmill.db.RunningDataDB;
import com.galronor.treadmill.db.UserInfoDB;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.StorageStateManager;
import com.galronor.treadmill.manager.UserInfoManager;
import com.galronor.treadmill.util.CustomTimer;
import com.galronor.treadmill.util.FormulaUtil;
import com.galronor.treadmill.util.ImageUtil;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.TimeStringUtil;
import com.galronor.treadmill.util.UnitUtil;
import com.galronor.treadmill.widget.ActionModeCallbackInterceptor;
import com.galronor.treadmill.widget.RoundImageView;
import com.galronor.treadmill.widget.SelfTextView;
import com.galronor.treadmill.widget.calc.BaseCalculatorPopWindow;
import com.galronor.treadmill.widget.calc.CalculatorPopWindowOfHeight;
import com.galronor.treadmill.widget.calc.CalculatorPopWindowOfOther;
import com.galronor.treadmill.widget.calc.CalculatorPopWindowOfTime;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.litepal.LitePal;

/**
 * Every tappable view shares this class as its OnClickListener, so onClick is the single dispatch
 * point. TimerCallBack lets waiteTimer call timerComply when the idle period ends.
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener, CustomTimer.TimerCallBack {
    private RoundImageView img_user;
    private EditText tv_user_name;
    private SelfTextView tv_password;
    private SelfTextView tv_age;
    private SelfTextView tv_weight;
    private SelfTextView tv_height;
    private SelfTextView tv_program_time;
    private SelfTextView tv_heart_rate;
    private SelfTextView tv_my_stride;
    private SelfTextView tv_my_stride_tip;
    private ImageView btn_custom_workout;
    private ImageView btn_favorite;
    private ImageView btn_workout_history;
    private RelativeLayout error_status_layout;
    private ImageView img_photo_copy;
    private ImageView img_update_error;
    /**
     * Slots 0 to 5 hold the six built-in avatars and slot 6 holds the custom photo. Slot 6 may be
     * null when no photo loads, and the previous and next handlers step over a null slot.
     */
    private Drawable[] heardImg = new Drawable[7];
    /**
     * saveDb stores this index as the head path, except index 6, which is stored as the photo file
     * path instead.
     */
    private int currIdx = 0;  //用来确定当前头像，滑动头像的时候会用到
    private boolean isZh = false;
    /**
     * Length of the name text, recorded by the name watcher each time it runs.
     */
    private int oldNameCount;
    /**
     * Age text that thrP was last computed against; the heart-rate watcher compares the age field
     * to it to tell whether the age has just changed.
     */
    private String oldAge;
    /**
     * The old* values are snapshots taken in init. If a field's text still equals its snapshot,
     * saveDb reuses the exact stored kg or cm value instead of one converted back from rounded
     * text.
     */
    private String oldWeightLbString;
    private String oldWeightKgString;
    private float oldWeightKg;
    private float oldHeightCm;
    private String oldHeightFt;
    private BaseCalculatorPopWindow timeCalculator;
    private BaseCalculatorPopWindow otherCalculator;
    private BaseCalculatorPopWindow heightCalculator;
    private InputMethodManager imm;
    /**
     * True from the start of a USB photo copy until mHandler handles the result. While true,
     * onCmdEvent and errorEventPro return at once.
     */
    private boolean isCopying = false;
    private String usbFilePath;
    private Bitmap bitmap;
    private Drawable drawable;
    private String mUserName;
    private ImageView btn_delete;
    private ImageView btn_pop_yes;
    private ImageView btn_pop_no;
    private RelativeLayout rl_delete;
    /**
     * User id read in onCreate; it keys the UserInfoDB row, the history query and the photo file
     * name userphoto<id>.jpg.
     */
    private int id;
    /**
     * Recomputed by the heart-rate watcher and saved to UserInfoManager by saveDb.
     */
    private int thrP;//目标心率百分比
    private SelfTextView tv_tip_thr_p;
    /**
     * 10 * 60 * 1000 = 600000, the period passed to waiteTimer each time it is restarted.
     */
    private final int SLEEP_TIME_VALUE = 10 * 60 * 1000;
    private CustomTimer waiteTimer = new CustomTimer();
    private final int ENTER_SLEEP = 300024;
    /**
     * Message codes for mHandler: SD_ERROR is 111 and SD_COPY_FINISH is 112. Both are posted by
     * the photo copy thread.
     */
    private int SD_ERROR = 100 + 11;
    private int SD_COPY_FINISH = 100 + 12;
    /**
     * Created during activity construction, which runs on the main thread, so this Handler
     * delivers the copy thread's messages on the UI thread, where the views may be touched.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Shows the error image if the status overlay is hidden or still shows the copy
            // spinner. It also clears isCopying so that machine commands and errors are handled again.
            if (msg.what == SD_ERROR) {
                isCopying = false;
                if (error_status_layout.getVisibility() == View.GONE || img_photo_copy.getVisibility() == View.VISIBLE) {
                    error_status_layout.setVisibility(View.VISIBLE);
                    img_update_error.setVisibility(View.VISIBLE);
                    img_photo_copy.setVisibility(View.GONE);
                    img_photo_copy.clearAnimation();
                }

            } else if (msg.what == SD_COPY_FINISH) {
                // Copy succeeded: hide the overlay, show the decoded photo in the round layout,
                // store it in slot 6 and select it.
                isCopying = false;
                try {
                    error_status_layout.setVisibility(View.GONE);
                    img_update_error.setVisibility(View.VISIBLE);
                    img_photo_copy.setVisibility(View.GONE);
                    img_photo_copy.clearAnimation();
                    img_user.setImageBitmap(bitmap);
                    setRounImg();
                    heardImg[6] = drawable;
                    currIdx = 6;
                    // An empty name skips saving, the same rule onPause uses.
                    if (tv_user_name.getText().toString().equals("")) {
                        return;
                    }
                    try {
                        saveDb();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    // Reached only if the view updates throw; saveDb failures are caught and
                    // logged by the inner block. Reposting SD_ERROR shows the error image instead.
                    mHandler.sendEmptyMessage(SD_ERROR);
                }
            }
        }
    };

    /**
     * Reads the user id and name, builds the avatar table, settles currIdx from the stored head
     * path, then calls init and starts the idle timer. init has to run after currIdx is known
     * because it picks the image and layout from it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        id = UserInfoManager.getInstance().getUserId();
        mUserName = UserInfoManager.getInstance().getmUserName();

        heardImg[0] = resoutcesToDrawable(R.drawable.btn_user_info_user_1);
        heardImg[1] = resoutcesToDrawable(R.drawable.btn_user_info_user_2);
        heardImg[2] = resoutcesToDrawable(R.drawable.btn_user_info_user_3);
        heardImg[3] = resoutcesToDrawable(R.drawable.btn_user_info_user_4);
        heardImg[4] = resoutcesToDrawable(R.drawable.btn_user_info_user_5);
        heardImg[5] = resoutcesToDrawable(R.drawable.btn_user_info_user_6);
        // Slot 6 starts from the default per-user photo path. It may be replaced below if the head
        // path names another file.
        heardImg[6] = ImageUtil.getDrawable(mContext, CTConstant.rootPath + "/photo/userphoto" + id + ".jpg");

        //头像路径不是数字时，视为自定义头像文件路径
        String imgPath = UserInfoManager.getInstance().getmHeadPath();
        // A numeric head path selects a built-in avatar, so "3" gives currIdx 3. A non-numeric
        // value, such as the file path saveDb writes, throws NumberFormatException and selects
        // slot 6 loaded from that path. A null or empty path leaves currIdx at 0.
        try {
            if (!StringUtil.isNullOrEmpty(imgPath)) {
                int imgId = Integer.valueOf(imgPath);
                currIdx = imgId;
            }
        } catch (NumberFormatException e) {
            currIdx = 6;
            heardImg[6] = ImageUtil.getDrawable(this, imgPath);
        }

        init();

        Log.d(TAG, "================mContext.getFilesDir()============" + CTConstant.rootPath);
        startTimer();
    }

    /**
     * imm is fetched here, and onTouchEvent and hideSoftKeyboard rely on it. The history query
     * runs on every resume, so the button reflects records added or removed on other screens.
     */
    @Override
    public void onResume() {
        super.onResume();
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        //每次查询数据库中的运动记录，据此设置按钮状态
        List<HistoryDB> myHistoryDB = LitePal.where("user_id = ?", String.valueOf(id)).find(HistoryDB.class);
        if (myHistoryDB != null && myHistoryDB.size() != 0) {
            btn_workout_history.setEnabled(true); // 表示有数据
        } else {
            btn_workout_history.setEnabled(false); // 表示无数据
        }
    }

    /**
     * Binds views, fills them from UserInfoManager, snapshots the old age, weight and height texts
     * for saveDb, and attaches click listeners and text watchers.
     */
    private void init() {
        img_user = (RoundImageView) findViewById(R.id.img_user);
        tv_user_name = (EditText) findViewById(R.id.tv_user_name);
        tv_password = (SelfTextView) findViewById(R.id.tv_password);
        tv_age = (SelfTextView) findViewById(R.id.tv_age);
        tv_weight = (SelfTextView) findViewById(R.id.tv_weight);
        tv_height = (SelfTextView) findViewById(R.id.tv_height);
        tv_program_time = (SelfTextView) findViewById(R.id.tv_program_time);
        tv_heart_rate = (SelfTextView) findViewById(R.id.tv_heart_rate);
        tv_my_stride_tip = (SelfTextView) findViewById(R.id.tv_my_stride_tip);
        tv_my_stride = (SelfTextView) findViewById(R.id.tv_my_stride);

        btn_custom_workout = (ImageView) findViewById(R.id.btn_custom_workout);
        btn_favorite = (ImageView) findViewById(R.id.btn_favorite);
        btn_workout_history = (ImageView) findViewById(R.id.btn_workout_history);
        error_status_layout = (RelativeLayout) findViewById(R.id.error_status_layout);
        img_update_error = (ImageView) findViewById(R.id.img_update_error);
        img_photo_copy = (ImageView) findViewById(R.id.img_photo_copy);

        btn_delete = (ImageView) findViewById(R.id.btn_delete);
        tv_tip_thr_p = (SelfTextView) findViewById(R.id.tv_tip_thr_p);
        rl_delete = (RelativeLayout) findViewById(R.id.rl_delete);
        btn_pop_yes = (ImageView) findViewById(R.id.btn_pop_yes);
        btn_pop_no = (ImageView) findViewById(R.id.btn_pop_no);

        tv_user_name.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/DIN_Condensed_Bold.ttf"));

        // Only the custom photo needs the round layout here; built-in avatars keep the layout from
        // the XML until the user switches images.
        if (currIdx == 6) {
            setRounImg();
        }
        //中文环境下用户名限定4个字符，其他情况输入时限定10个字符
        if (Locale.getDefault().getLanguage().endsWith("zh")) {
            tv_user_name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});//中文环境下限制4个字符
        }
        // thrP comes from the stored age and target heart rate, and the tip shows it as, say, "70
        // %".
        thrP = FormulaUtil.getThrPByFloat(UserInfoManager.getInstance().getmAge(),UserInfoManager.getInstance().getmTargetHeartRate());
        tv_tip_thr_p.setText(getString(R.string.user_info_text_7, thrP + " %"));

        img_user.setImageDrawable(heardImg[currIdx]);
        tv_user_name.setText(mUserName);
        tv_user_name.setCursorVisible(false);
        // A null password is shown as an empty field.
        tv_password.setText(UserInfoManager.getInstance().getmPassword() == null ? "" : String.valueOf(UserInfoManager.getInstance().getmPassword()));
        tv_age.setText("" + UserInfoManager.getInstance().getmAge());
        oldAge = "" + UserInfoManager.getInstance().getmAge();
        // Program time is stored in seconds and multiplied by 1000 for the formatter, so 1800
        // becomes 1800000. getSecFromString turns the "H:M" text back into seconds.
        tv_program_time.setText(TimeStringUtil.getMsToHourMinValue(UserInfoManager.getInstance().getmProgramTime() * 1000L));
        tv_heart_rate.setText(UserInfoManager.getInstance().getmTargetHeartRate() + " " + getString(R.string.unit_bpm));
        tv_my_stride.setText(UserInfoManager.getInstance().getmMyStrideLength() + " " + getString(R.string.txt_stride));
        // On devices other than the E1200, the stride views are hidden but still filled. saveDb
        // reads tv_my_stride on every device.
        if (MachineManager.getInstance().deviceType != CTConstant.Device.E1200.ordinal()) {//隐藏自定义步幅
            tv_my_stride_tip.setVisibility(View.GONE);
            tv_my_stride.setVisibility(View.GONE);
        }

        // Weight is stored in kg, and the lb text is derived from it for imperial display.
        oldWeightKg = UserInfoManager.getInstance().getmWeight();
        oldWeightLbString = UnitUtil.getFloatToInt(UnitUtil.getKgToLb1(oldWeightKg)) + " " + getString(R.string.unit_lbs);//kg换算lb 之后的显示
        oldWeightKgString = UnitUtil.getFloatToInt(oldWeightKg) + " " + getString(R.string.unit_kg);//kg 的显示
        if (!isMetric) {
            tv_weight.setText(oldWeightLbString);
        } else {
            tv_weight.setText(oldWeightKgString);
        }



        oldHeightCm = UserInfoManager.getInstance().getmHeight();
        float curHeight = UserInfoManager.getInstance().getmHeight();
        float curFt = UnitUtil.getCmToFt(curHeight);
        // ft is the whole feet and in the remainder in inches. A non-positive remainder is forced
        // to 0, and a remainder of 12 or more carries into the feet, so 5 FT 12 IN becomes 6 FT 0
        // IN.
        int ft = UnitUtil.getFloatToIntClear(curFt);
        float curIn = UnitUtil.getCmToIn(curHeight);
        int in = UnitUtil.getFloatToInt(curIn - ft * 12);
        if (curIn - ft * 12 <= 0)
            in = 0;
        if (in >= 12) {
            ft++;
            in -= 12;
        }
        // Built in the same "ft FT in IN" format as the display, so saveDb can detect an untouched
        // imperial height by string equality.
        oldHeightFt = ft + " FT " + in + " IN";
        tv_height.setText(isMetric ? UnitUtil.getFloatToInt(curHeight) + " CM" : ft + " FT " + in + " IN");
        //禁止用户名输入框长按粘贴复制功能
        tv_user_name.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press, so no selection or paste menu opens.
                return true;
            }
        });

        tv_user_name.setOnClickListener(this);
        tv_password.setOnClickListener(this);
        tv_age.setOnClickListener(this);
        tv_weight.setOnClickListener(this);
        tv_height.setOnClickListener(this);
        tv_program_time.setOnClickListener(this);
        tv_heart_rate.setOnClickListener(this);
        tv_my_stride.setOnClickListener(this);
        btn_custom_workout.setOnClickListener(this);
        btn_favorite.setOnClickListener(this);
        btn_workout_history.setOnClickListener(this);
        btn_delete.setOnClickListener(this);
        btn_pop_yes.setOnClickListener(this);
        btn_pop_no.setOnClickListener(this);
        error_status_layout.setOnClickListener(this);

        findViewById(R.id.btn_choose_workout).setOnClickListener(this);
        findViewById(R.id.btn_info_last).setOnClickListener(this);
        findViewById(R.id.btn_info_next).setOnClickListener(this);
        findViewById(R.id.btn_info_upload).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_home).setOnClickListener(this);

        // One pop-up per input kind. Each field's click handler closes the other pop-ups, so at
        // most one is open at a time.
        timeCalculator = new CalculatorPopWindowOfTime(mContext);
        otherCalculator = new CalculatorPopWindowOfOther(mContext);
        heightCalculator = new CalculatorPopWindowOfHeight(mContext);

        tv_user_name.addTextChangedListener(new TextWatcher() {

            // setText inside afterTextChanged fires this watcher again. The flag makes that nested
            // call return early so truncation does not recurse.
            private boolean isStText = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isStText) {
                    return;
                }
                String edit = tv_user_name.getText().toString();
                oldNameCount = edit.length();
                // Text that isChineseByREG accepts is cut to 4 characters and other text to 10.
                // For example, a 12-letter name becomes its first 10 letters.
                isZh = StringUtil.isChineseByREG(edit);
                if (isZh) {//中文字符输入限定为4个字符
                    if (oldNameCount >= 4) {
                        isStText = true;
                        tv_user_name.setText(edit.subSequence(0, 4));
                    }
                } else {
                    if (oldNameCount >= 10) {//英文或数字输入限定为10个字符
                        isStText = true;
                        tv_user_name.setText(edit.subSequence(0, 10));
                    }
                }
                isStText = false;
                // mUserName always tracks the field, because saveDb reads it rather than the view.
                // setText resets the cursor, so it is moved back to the end.
                mUserName = tv_user_name.getText().toString();
                tv_user_name.setSelection(mUserName.length());
                isFinishInfo();
            }
        });

        //禁止用户名输入框长按复制功能
        ActionModeCallbackInterceptor interceptor = new ActionModeCallbackInterceptor();
        tv_user_name.setCustomSelectionActionModeCallback(interceptor);
        tv_user_name.setCustomInsertionActionModeCallback(interceptor);

        // A new age keeps the same percentage and recomputes the target bpm from it. Writing
        // tv_heart_rate then runs the heart-rate watcher below.
        tv_age.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                tv_heart_rate.setText(FormulaUtil.getTHR(Integer.parseInt(s.toString()), thrP) + " " + getString(R.string.unit_bpm));
            }
        });


        tv_heart_rate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The age field still equals oldAge only when the user edited the heart rate
                // directly; then the percentage is recomputed from age and the new bpm, parsed as
                // an int once removeUnit has been applied. A differing age means the age watcher
                // wrote this text, so oldAge is updated and thrP is recomputed from the new age.
                if (oldAge.equals(tv_age.getText().toString())) {//if语句中为相同年龄下，心率值的改变计算thr(p)
                    thrP = FormulaUtil.getThrP(Integer.parseInt(tv_age.getText().toString()), Integer.parseInt(StringUtil.removeUnit(s.toString())));
                } else {//表示在这之前已经更改了年龄
                    oldAge = tv_age.getText().toString();
                    thrP = FormulaUtil.getThrPByFloat(Integer.parseInt(tv_age.getText().toString()), FormulaUtil.getTHRReFloat(Integer.parseInt(tv_age.getText().toString()), thrP));
                }
                tv_tip_thr_p.setText(getString(R.string.user_info_text_7, thrP + " %"));
            }
        });
    }

    /**
     * 用户名不为空时启用按钮，为空时禁用按钮
     */
    private void isFinishInfo() {
        // The two checks cover complementary cases, so both buttons are enabled exactly when the
        // name is non-empty.
        if (tv_user_name.getText().length() > 0) {
            btn_custom_workout.setEnabled(true);
            btn_favorite.setEnabled(true);
        }
        if (tv_user_name.getText().toString().equals("")) {
            btn_custom_workout.setEnabled(false);
            btn_favorite.setEnabled(false);
        }
    }

    /**
     * 按下时若软键盘处于激活状态，则隐藏软键盘
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming the down event means a tap that dismisses the keyboard does nothing else.
        if (imm.isActive() && event.getAction() == MotionEvent.ACTION_DOWN) {
            hideSoftKeyboard();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Ignored during a photo copy. Command code 6 on an E1200, or 98 on other devices, sounds
     * buzzerRingLong(1000L) and quits through releaseQuitProc(true, 0); other codes are ignored.
     */
    @Override
    public void onCmdEvent(Message msg) {
        if (isCopying) {
            return;
        }
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            if (msg.arg1 == 6) {
                Support.buzzerRingLong(1000L);
                releaseQuitProc(true, 0);
            }
        } else {
            if (msg.arg1 == 98) {
                Support.buzzerRingLong(1000L);
                releaseQuitProc(true, 0);
            }
        }

    }

    @Override
    public void errorEventPro(int errorValue) {
        if (isCopying) {
            return;
        }
        // A zero value and any value ErrorProcManager classifies as a level error are ignored
        // here. Any other error quits with that code.
        if (errorValue != 0 && !ErrorProcManager.getInstance().isLevelError(errorValue)) {
            releaseQuitProc(false, errorValue);
            return;
        }
    }

    /**
     * Each click buzzes, restarts the idle timer and dispatches on the view id. Afterwards the
     * keyboard is hidden for every view except the name field.
     */
    @Override
    public void onClick(View v) {
        Support.buzzerRingOnce();//按键反馈，蜂鸣器响

        startTimer();
        switch (v.getId()) {
            case R.id.btn_back:
                // Clearing pending messages first stops a delayed SD_COPY_FINISH from running
                // after the activity has finished.
                if (mHandler != null) {
                    mHandler.removeCallbacksAndMessages(null);
                }
                finish();
                break;
            case R.id.btn_info_last:
                // Going backwards wraps from 0 to 6. If slot 6 is empty it drops to 5, so with no
                // photo, 0 goes to -1, then 6, then 5.
                if (--currIdx < 0) {
                    currIdx = heardImg.length - 1;
                }
                if (heardImg[currIdx] == null) {
                    currIdx = heardImg.length - 2;
                }
                // Slot 6 uses the fixed round layout and the others use the general layout.
                if (currIdx == heardImg.length - 1) {
                    setRounImg();
                } else {
                    setGeneralImg();
                }
                img_user.setImageDrawable(heardImg[currIdx]);
                break;
            case R.id.btn_info_next:
                // Going forwards from 6 wraps to 0. From 5 it goes to 6 when a photo exists and to
                // 0 when slot 6 is null.
                if (++currIdx > heardImg.length - 1) {
                    currIdx = 0;
                }
                if (heardImg[currIdx] == null) {
                    currIdx = 0;
                }
                if (currIdx == heardImg.length - 1) {
                    setRounImg();
                } else {
                    setGeneralImg();
                }
                img_user.setImageDrawable(heardImg[currIdx]);
                break;
            case R.id.btn_info_upload:
                // The file name is appended to getUdiskPath with no separator added. If that file
                // is absent, the click does nothing.
                usbFilePath = StorageStateManager.getInstance().getUdiskPath() + "userphoto.jpg";
                if (!Support.isCheckExist(usbFilePath)) {
                    break;
                }
                // The photo folder must exist before the worker thread saves the JPEG into it.
                File folder = new File(CTConstant.rootPath + "/photo/");
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                // The overlay shows the spinning copy image, and isCopying is set before the
                // thread starts.
                error_status_layout.setVisibility(View.VISIBLE);
                img_update_error.setVisibility(View.GONE);
                img_photo_copy.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
                animation.setInterpolator(new LinearInterpolator());
                img_photo_copy.startAnimation(animation);
                isCopying = true;
                // Decodes the USB image sized to img_user's current width and height, wraps it in
                // a drawable, and saves it to the per-user photo path. It then posts
                // SD_COPY_FINISH after a 500 delay. Any exception posts SD_ERROR. bitmap and
                // drawable are shared with the handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            bitmap = ImageUtil.decodeSampledBitmapFromPath(usbFilePath, img_user.getWidth(), img_user.getHeight());
                            drawable = new BitmapDrawable(getResources(), bitmap);
                            ImageUtil.saveBitampToFile(bitmap, new File(CTConstant.rootPath + "/photo/userphoto" + id + ".jpg"));
                            mHandler.sendEmptyMessageDelayed(SD_COPY_FINISH, 500);
                        } catch (Exception e) {
                            mHandler.sendEmptyMessage(SD_ERROR);
                        }
                    }
                }).start();
                break;
            case R.id.error_status_layout:
                // While the copy spinner is visible the overlay cannot be dismissed. Once the
                // error image shows, a tap hides it.
                if (img_photo_copy.getVisibility() == View.VISIBLE) {
                    break;
                }
                error_status_layout.setVisibility(View.GONE);
                break;
            case R.id.btn_workout_history:
                Intent historyIntent = new Intent(this, WorkoutHistoryActivity.class);
                IntentUtils.leftAnimStartActivityForResult(this, historyIntent, false);
                break;
            case R.id.btn_custom_workout:
                Intent mIntent = new Intent(this, CustomWorkoutActivity.class);
                IntentUtils.leftAnimStartActivityForResult(this, mIntent, false);
                break;
            case R.id.btn_favorite:
                Intent mfavIntent = new Intent(this, FavoriteActivity.class);
                IntentUtils.leftAnimStartActivityForResult(this, mfavIntent, false);
                break;
            case R.id.btn_home:
                if (mHandler != null) {
                    mHandler.removeCallbacksAndMessages(null);
                }
                IntentUtils.signOutByHome(this, true);
                break;
            // Returns to the previous screen with is_finish set to true.
            case R.id.btn_choose_workout:
                Intent intent = new Intent();
                intent.putExtra("is_finish", true);
                IntentUtils.animLeftFinishActivity(this, intent);
                break;
            case R.id.btn_delete:
                // Shows the confirmation panel and closes any open calculator so it does not cover
                // the panel.
                rl_delete.setVisibility(View.VISIBLE);
                if (timeCalculator.isShowingPopWindow()) {
                    timeCalculator.stopPopupWindow();
                }
                if (otherCalculator.isShowingPopWindow()) {
                    otherCalculator.stopPopupWindow();
                }
                if (heightCalculator.isShowingPopWindow()) {
                    heightCalculator.stopPopupWindow();
                }
                break;
            case R.id.btn_pop_no:
                rl_delete.setVisibility(View.GONE);
                break;
            case R.id.btn_pop_yes:
                try {
                    // RunningDataDB rows are found through the user's favorite ids, so they must
                    // be deleted before the FavoriteDB rows that supply those ids. Favorites,
                    // history and the user row follow.
                    List<FavoriteDB> favoriteDBList = LitePal.select("id").where("user_id = ?", String.valueOf(UserInfoManager.getInstance().getUserId())).find(FavoriteDB.class);
                    for (FavoriteDB mFavoriteDB : favoriteDBList) {
                        LitePal.deleteAll(RunningDataDB.class, "favorite_id = ?", String.valueOf(mFavoriteDB.getId()));
                    }
                    LitePal.deleteAll(FavoriteDB.class, "user_id = ?", String.valueOf(UserInfoManager.getInstance().getUserId()));//将指定用户的收藏内容删除
                    LitePal.deleteAll(HistoryDB.class, "user_id = ?", String.valueOf(UserInfoManager.getInstance().getUserId()));//将指定用户的历史记录内容删除

                    int deleteCount = LitePal.deleteAll(UserInfoDB.class, "id = ?", String.valueOf(UserInfoManager.getInstance().getUserId()));//将指定用户信息内容删除
                    // The photo file is removed even when no user row was deleted.
                    if (Support.isCheckExist(CTConstant.rootPath + "/photo/userphoto" + id + ".jpg")) {
                        new File(CTConstant.rootPath + "/photo/userphoto" + id + ".jpg").delete();
                    }
                    // Only a deleted user row signs out and returns. getCurrLoginIdx is read
                    // before signOut. On an exception the error is logged and the screen stays.
                    if (deleteCount > 0) {
                        Intent intent1 = new Intent(this, UserActivity.class);
                        intent1.putExtra("is_delete_inx", UserInfoManager.getInstance().getCurrLoginIdx());
                        intent1.putExtra("is_finish", true);
                        intent1.putExtra("error_code", 0);
                        UserInfoManager.getInstance().signOut();
                        IntentUtils.animLeftFinishActivity(this, intent1);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "删除用户失败！>>>" + e.toString());
                    e.printStackTrace();
                }
                break;
            case R.id.tv_age:
                // Opens the shared pop-up at a fixed offset inside the main layout, set up for
                // age. tv_age is passed as its target view, and any text change there runs the age
                // watcher.
                otherCalculator.startPopupWindow(findViewById(R.id.main), getResources().getDimensionPixelSize(R.dimen.dp_px_120_x), getResources().getDimensionPixelSize(R.dimen.dp_px_254_y));
                otherCalculator.setEditType(CTConstant.Calc.AGE);
                otherCalculator.setCap(R.string.keyboard_edit_age, -1);
                otherCalculator.setContainTextView(tv_age);
                if (timeCalculator.isShowingPopWindow()) {
                    timeCalculator.stopPopupWindow();
                }
                if (heightCalculator.isShowingPopWindow()) {
                    heightCalculator.stopPopupWindow();
                }
                hideSoftKeyboard();
                break;
            case R.id.tv_heart_rate:
                otherCalculator.startPopupWindow(findViewById(R.id.main), getResources().getDimensionPixelSize(R.dimen.dp_px_120_x), getResources().getDimensionPixelSize(R.dimen.dp_px_254_y));
                otherCalculator.setEditType(CTConstant.Calc.HEART_RATE);
                otherCalculator.setValueUnit(getString(R.string.unit_bpm));
                otherCalculator.setCap(R.string.keyboard_edit_target_hr, -1);
                // The current age is handed over as a limit for the heart-rate input; the age text
                // must parse as an int here.
                otherCalculator.setAgeForHrLimit(Integer.parseInt(tv_age.getText().toString()));
                otherCalculator.setContainTextView(tv_heart_rate);
                if (timeCalculator.isShowingPopWindow()) {
                    timeCalculator.stopPopupWindow();
                }
                if (heightCalculator.isShowingPopWindow()) {
                    heightCalculator.stopPopupWindow();
                }
                hideSoftKeyboard();
                break;
            case R.id.tv_my_stride:
                otherCalculator.startPopupWindow(findViewById(R.id.main), getResources().getDimensionPixelSize(R.dimen.dp_px_120_x), getResources().getDimensionPixelSize(R.dimen.dp_px_254_y));
                otherCalculator.setEditType(CTConstant.Calc.STRIDE);
                otherCalculator.setValueUnit(getString(R.string.txt_stride));
                otherCalculator.setCap(R.string.user_info_text_8, -1);
                otherCalculator.setContainTextView(tv_my_stride);
                if (timeCalculator.isShowingPopWindow()) {
                    timeCalculator.stopPopupWindow();
                }
                if (heightCalculator.isShowingPopWindow()) {
                    heightCalculator.stopPopupWindow();
                }
                hideSoftKeyboard();
                break;
            case R.id.tv_password:
                otherCalculator.startPopupWindow(findViewById(R.id.main), getResources().getDimensionPixelSize(R.dimen.dp_px_120_x), getResources().getDimensionPixelSize(R.dimen.dp_px_254_y));
                otherCalculator.setEditType(CTConstant.Calc.PASSWORD);
                otherCalculator.setCap(R.string.keyboard_edit_psw, -1);
                otherCalculator.setContainTextView(tv_password);
                if (timeCalculator.isShowingPopWindow()) {
                    timeCalculator.stopPopupWindow();
                }
                if (heightCalculator.isShowingPopWindow()) {
                    heightCalculator.stopPopupWindow();
                }
                hideSoftKeyboard();
                break;
            case R.id.tv_height:
                heightCalculator.startPopupWindow(findViewById(R.id.main), getResources().getDimensionPixelSize(R.dimen.dp_px_120_x), getResources().getDimensionPixelSize(R.dimen.dp_px_254_y));
                heightCalculator.setContainTextView(tv_height);
                // The height pop-up edits feet and inches or centimetres to match isMetric, the
                // same unit tv_height displays.
                if (!isMetric) {
                    heightCalculator.setEditType(CTConstant.Calc.HEIGHT_FT);
                    heightCalculator.setCap(R.string.keyboard_edit_height, R.string.keyboard_edit_height_ft);
                } else {
                    heightCalculator.setEditType(CTConstant.Calc.HEIGHT_CM);
                    heightCalculator.setCap(R.string.keyboard_edit_height, R.string.keyboard_edit_height_cm);
                }
                if (timeCalculator.isShowingPopWindow()) {
                    timeCalculator.stopPopupWindow();
                }
                if (otherCalculator.isShowingPopWindow()) {
                    otherCalculator.stopPopupWindow();
                }
                hideSoftKeyboard();
                break;
            case R.id.tv_program_time:
                timeCalculator.startPopupWindow(findViewById(R.id.main), getResources().getDimensionPixelSize(R.dimen.dp_px_120_x), getResources().getDimensionPixelSize(R.dimen.dp_px_254_y));
                // The time pop-up is set for hours and minutes, matching the "H:M" text that
                // getSecFromString parses.
                timeCalculator.setChainType(CTConstant.Calc.HR_MIN);
                timeCalculator.setEditType(CTConstant.Calc.HR);
                timeCalculator.setContainTextView(tv_program_time);
                if (otherCalculator.isShowingPopWindow()) {
                    otherCalculator.stopPopupWindow();
                }
                if (heightCalculator.isShowingPopWindow()) {
                    heightCalculator.stopPopupWindow();
                }
                hideSoftKeyboard();
                break;
            case R.id.tv_user_name:
                // The name field shows its cursor and closes every pop-up. It is excluded from the
                // final keyboard hide so typing can continue.
                tv_user_name.setSelected(true);
                tv_user_name.setCursorVisible(true);
                if (timeCalculator.isShowingPopWindow()) {
                    timeCalculator.stopPopupWindow();
                }
                if (otherCalculator.isShowingPopWindow()) {
                    otherCalculator.stopPopupWindow();
                }
                if (heightCalculator.isShowingPopWindow()) {
                    heightCalculator.stopPopupWindow();
                }
                break;
            case R.id.tv_weight:
                otherCalculator.startPopupWindow(findViewById(R.id.main), getResources().getDimensionPixelSize(R.dimen.dp_px_120_x), getResources().getDimensionPixelSize(R.dimen.dp_px_254_y));
                otherCalculator.setEditType(CTConstant.Calc.WEIGHT);
                otherCalculator.setValueUnit(getString(isMetric ? R.string.unit_kg : R.string.unit_lbs));
                otherCalculator.setCap(R.string.keyboard_edit_weight, -1);
                otherCalculator.setContainTextView(tv_weight);
                if (timeCalculator.isShowingPopWindow()) {
                    timeCalculator.stopPopupWindow();
                }
                if (heightCalculator.isShowingPopWindow()) {
                    heightCalculator.stopPopupWindow();
                }
                hideSoftKeyboard();
                break;
        }
        if (v.getId() != R.id.tv_user_name) {
            if (imm.isActive()) hideSoftKeyboard();
        }
    }

    @Override
    public void releaseQuitProc(boolean isFinish, int errorCode) {
        // Pending copy messages are dropped before the base class handles the exit.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.releaseQuitProc(isFinish, errorCode);
    }

    private Drawable resoutcesToDrawable(int id) {
        return ContextCompat.getDrawable(this, id);
    }


    /**
     * Saves on every pause unless the name is empty. That early return also skips hiding the
     * keyboard and stopping the timer. Save failures are only logged.
     */
    @Override
    public void onPause() {
        if (tv_user_name.getText().toString().equals("")) {
            super.onPause();
            return;
        }
        try {
            saveDb();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
        hideSoftKeyboard();
        stopTimer();
    }

    /**
     * Builds a UserInfoDB holding only the fields set here and updates the row with this id. It
     * then mirrors the saved values into UserInfoManager, including its age and weight arrays and
     * run height. Every numeric field must parse, or the method throws before writing.
     */
    private void saveDb() {

        UserInfoDB userinfoDB = new UserInfoDB();
        userinfoDB.setId(id);

        // Slot 6 is stored as the photo file path, which onCreate later reads as non-numeric;
        // other slots are stored as their number.
        if (currIdx == 6) {
            userinfoDB.setHead_path(CTConstant.rootPath + "/photo/userphoto" + id + ".jpg");
        } else
            userinfoDB.setHead_path(String.valueOf(currIdx));
        userinfoDB.setName(mUserName);
        userinfoDB.setPassword(tv_password.getText().toString());

        userinfoDB.setAge(Integer.valueOf(tv_age.getText().toString().trim()));

        float editWeight, editHeight;

        if (!isMetric) {//imperial
            // An unchanged lb text keeps oldWeightKg. Otherwise the typed whole pounds are
            // converted to kg.
            if (tv_weight.getText().toString().equals(oldWeightLbString)) {
                editWeight = oldWeightKg;
            } else {
                editWeight = UnitUtil.getLbToKg1(Integer.valueOf(StringUtil.removeUnit(tv_weight.getText().toString().trim())));
            }
            if (tv_height.getText().toString().equals(oldHeightFt)) {
                editHeight = oldHeightCm;
            } else {
                // "5 FT 8 IN" splits into "5 " and " 8 IN". removeUnit leaves 5 and 8, the 5 feet
                // are converted to inches, 8 is added, and the sum is converted to cm.
                String[] curValue = tv_height.getText().toString().trim().split("FT");
                curValue[0] = StringUtil.removeUnit(curValue[0]);
                curValue[1] = StringUtil.removeUnit(curValue[1]);
                float curFtToIn = UnitUtil.getFtToIn(Integer.valueOf(curValue[0]));
                float curInToCm = UnitUtil.getInToCm(curFtToIn + Integer.valueOf(curValue[1]));
                editHeight = curInToCm;
            }
        } else {//metric
            if (tv_weight.getText().toString().equals(oldWeightKgString)) {
                editWeight = oldWeightKg;
            } else {
                // A changed metric weight is taken as the typed whole number of kg.
                editWeight = Integer.valueOf(StringUtil.removeUnit(tv_weight.getText().toString().trim()));
            }
            // Metric height has no snapshot check and is always parsed from the text.
            editHeight = Integer.valueOf(StringUtil.removeUnit(tv_height.getText().toString().trim()));
        }

        userinfoDB.setWeight(editWeight);
        userinfoDB.setHeight(editHeight);

        userinfoDB.setProgram_time(getSecFromString(tv_program_time.getText().toString().trim()));//"时:分" 转化为秒
        userinfoDB.setHeart_rate(Integer.valueOf(StringUtil.removeUnit(tv_heart_rate.getText().toString().trim())));
        userinfoDB.setMy_stride_length(Integer.valueOf(StringUtil.removeUnit(tv_my_stride.getText().toString().trim())));
        userinfoDB.update(id);
        // Runs the shell sync command three times to flush filesystem buffers under /data after
        // the database write.
        ShellCmdUtils.getInstance().execCommand("sync /data");
        ShellCmdUtils.getInstance().execCommand("sync /data");
        ShellCmdUtils.getInstance().execCommand("sync /data");
        UserInfoManager.getInstance().setmUserName(mUserName);
        UserInfoManager.getInstance().setmHeadPath(userinfoDB.getHead_path());
        UserInfoManager.getInstance().setmPassword(userinfoDB.getPassword());
        UserInfoManager.getInstance().setmAge(userinfoDB.getAge());
        UserInfoManager.getInstance().setmWeight((float) userinfoDB.getWeight());
        UserInfoManager.getInstance().setmHeight((float) userinfoDB.getHeight());
        UserInfoManager.getInstance().setmProgramTime(userinfoDB.getProgram_time());
        UserInfoManager.getInstance().setmTargetHeartRate(userinfoDB.getHeart_rate());
        UserInfoManager.getInstance().setmMyStrideLength(userinfoDB.getMy_stride_length());
        UserInfoManager.getInstance().setThrP(thrP);
        // Every entry of the shared age and weight arrays is overwritten with the new value.
        Arrays.fill(UserInfoManager.getInstance().getArrayAge(), userinfoDB.getAge());
        Arrays.fill(UserInfoManager.getInstance().getArrayWeight(), (float) userinfoDB.getWeight());
        UserInfoManager.getInstance().setmRunHeight((float) userinfoDB.getHeight());
    }

    /**
     * 隐藏软键盘
     */
    private void hideSoftKeyboard() {
        // getCurrentFocus is dereferenced directly, so a focused view must exist. Clearing the
        // cursor and selection also marks the name field as no longer being edited.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        tv_user_name.setCursorVisible(false);
        tv_user_name.setSelected(false);
    }


    @Override
    public void onDestroy() {
        // Closes the idle timer so it cannot call back into a destroyed activity.
        stopTimer();
        super.onDestroy();
    }

    /**
     * 将String型的时间转换为秒钟
     *
     * @param time 时间的值
     * @return 秒钟
     */
    private long getSecFromString(String time) {
        // "1:30" gives 1 * 3600 + 30 * 60 = 5400. Only hours and minutes count, and the text needs
        // at least one ':'.
        String[] value = time.split(":");
        return Long.valueOf(value[0]) * 60 * 60 + Long.valueOf(value[1]) * 60;
    }

    /**
     * 将人物头像设置成圆形
     */
    private void setRounImg() {
        // Gives the photo a fixed square size and fixed margins from dimension resources.
        RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) img_user.getLayoutParams();
        imgParams.width = getDimenValue(R.dimen.dp_px_300_x);
        imgParams.height = getDimenValue(R.dimen.dp_px_300_x);
        imgParams.topMargin = getDimenValue(R.dimen.dp_px_258_y);
        imgParams.leftMargin = getDimenValue(R.dimen.dp_px_201_x);
        img_user.setLayoutParams(imgParams);
        img_user.setType(0);
    }

    private void setGeneralImg() {
        // Built-in avatars size to their content and get their own margins.
        RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) img_user.getLayoutParams();
        imgParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        imgParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        imgParams.topMargin = getDimenValue(R.dimen.dp_px_100_y);
        imgParams.leftMargin = getDimenValue(R.dimen.dp_px_178_x);
        img_user.setLayoutParams(imgParams);
        img_user.setType(-1);
    }

    private int getDimenValue(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    private void startTimer() {
        // Closing first makes each call restart the countdown instead of running a second timer.
        waiteTimer.closeTimer();
        waiteTimer.startTimer(SLEEP_TIME_VALUE, this);
        waiteTimer.setTag(this.getLocalClassName());
    }

    private void stopTimer() {
        waiteTimer.closeTimer();
    }

    @Override
    public void timerComply(long lastTime, String tag) {
        // When the timer runs out with zero rpm, ENTER_SLEEP is posted and the timer stops.
        // Otherwise the countdown restarts, so the screen never goes idle while the machine is
        // moving.
        if (MachineManager.getInstance().curRpm == 0) {
            mHandler.sendEmptyMessage(ENTER_SLEEP);
            stopTimer();
        } else {
            startTimer();
        }
    }
}

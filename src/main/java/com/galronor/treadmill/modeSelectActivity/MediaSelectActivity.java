/*
 * Screen where the user picks a media source before a workout run starts, then launches the
 * running screen that matches the stored run mode. Taps on the twelve main tiles go through the
 * Handler into setSelectMedia, which keeps at most one tile selected. The start button is enabled
 * only when a tile is selected and SafeKeyTimer reports the safe key as present. A separate device
 * popup has its own single selection; choosing the cab starts a background thread that sends
 * heartbeats until the cab answers or a timeout shows a warning popup. Every touch, resume and
 * nonzero hardware command re-arms an idle timer that returns home if the belt is stopped.
 */
package com.galronor.treadmill.modeSelectActivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galronor.csafe.CsafeHelper;
import com.galronor.csafe.cab.CabCsafe;
import com.galronor.treadmill.BaseActivity;
import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.common.SerialCommand;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.runningActivity.classics.ConstantPowerRunningActivity;
import com.galronor.treadmill.runningActivity.classics.GoalRunningActivity;
import com.galronor.treadmill.runningActivity.classics.HillRunningActivity;
import com.galronor.treadmill.runningActivity.classics.PlateauRunningActivity;
import com.galronor.treadmill.runningActivity.classics.RaceRunningActivity;
import com.galronor.treadmill.runningActivity.classics.RandomInclineRunningActivity;
import com.galronor.treadmill.runningActivity.fitnessTests.FitnessTestHrcsRunningActivity;
import com.galronor.treadmill.runningActivity.hrcs.HrcsRunningActivity;
import com.galronor.treadmill.runningActivity.intervals.CustomRunningActivity;
import com.galronor.treadmill.runningActivity.intervals.HiitRunningActivity;
import com.galronor.treadmill.runningActivity.intervals.IntervalsClassicRunningActivity;
import com.galronor.treadmill.runningActivity.quickStart.QuickStartRunningActivity;
import com.galronor.treadmill.runningActivity.userCustom.UserCustomRunningActivity;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.Logger;
import com.galronor.treadmill.util.SafeKeyTimer;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.Support;

/**
 * Acts as the click listener for every button on the screen and as the SafeKeyTimer callback, so
 * safe-key changes can re-evaluate the start button.
 */
public class MediaSelectActivity extends BaseActivity implements View.OnClickListener, SafeKeyTimer.SafeTimerCallBack {

    /**
     * Message code whose handler enables start only when value[0] is 0, the key is safe and a tile
     * is selected; a nonzero value disables start, and an unsafe key leaves start unchanged.
     */
    private final int MSG_PROC_ENABLE_CONTINUE = 1004;
    private final int MSG_PROC_REFRESH_MEDIA = 1005;

    private ImageView btn_start;
    private ImageView btn_back, btn_home;

    /**
     * Index order is the media type later passed to startRun, so the numbers sent from onClick
     * must match the order filled in init (for example, netflix is 2 and hulu is 3).
     */
    private ImageView[] medias = new ImageView[12];
    private TextView[] names = new TextView[12];
    /**
     * -1 means no tile is selected; nowSelect is also the value that the start button passes to
     * startRun.
     */
    private int oldSelect = -1;
    private int nowSelect = -1;

    /**
     * Device popup views; the popup's start button is shown only while a device entry is selected.
     */
    public ConstraintLayout btn_select_media_device_layout;
    public ImageView btn_device_start;
    public ImageView img_pop_media_device_x;
    /**
     * Created on the thread that builds the activity (the main thread), so handleMessage may touch
     * views directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROC_ENABLE_CONTINUE:
                    if (SafeKeyTimer.getInstance().getIsSafe()) {
                        int value[] = (int[]) msg.obj;
                        if (value[0] == 0) {
                            if (SafeKeyTimer.getInstance().getIsSafe()) {
                                if (nowSelect != -1) {
                                    if (!btn_start.isEnabled()) {
                                        btn_start.setEnabled(true);
                                    }
                                } else {
                                    if (btn_start.isEnabled()) {
                                        btn_start.setEnabled(false);
                                    }
                                }
                            } else {
                                btn_start.setEnabled(false);
                            }
                        } else {
                            btn_start.setEnabled(false);
                        }
                    }
                    break;
                // Selection changes are posted here instead of run inside onClick, which defers
                // them to the next pass of the message loop.
                case MSG_PROC_REFRESH_MEDIA:
                    int values[] = (int[]) msg.obj;
                    setSelectMedia(values[0]);
                    break;
                case CTConstant.MSG_PROC_BACK_TIMER:
                    // idle timeout: go back home when the belt is stopped
                    if (isCurAct) {
                        if (MachineManager.getInstance().curRpm == 0) {
                            // Goes through onClick, so an idle return takes the same path as a
                            // real tap on the home button.
                            btn_home.performClick();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Device indices are MediaItem ordinals minus 13; entries 2 and 3 are the same music and video
     * views as medias[8] and medias[9], whose clicks onClick routes to the main list.
     */
    private ImageView[] medias_device = new ImageView[4];
    private TextView[] names_device = new TextView[4];
    private int oldSelect_device = -1;
    private int nowSelect_device = -1;
    /**
     * Starts as an unstarted Thread, so interrupted() has a non-null thread even before any cab
     * attempt; interrupting a thread that is not alive has no effect.
     */
    private Thread cabOpenThread = new Thread();
    /**
     * Loop-continue flag for the cab thread; interrupted() clears it, and the loop exits at its
     * next check.
     */
    private boolean run = false;
    private RelativeLayout media_select_no_cab_pop;

    private void initDevice() {
        media_select_no_cab_pop = findViewById(R.id.media_select_no_cab_pop);
        // Dismissing the no-cab warning also stops any running cab thread and re-enables the
        // device buttons.
        media_select_no_cab_pop.setOnClickListener(v -> {
            media_select_no_cab_pop.setVisibility(View.GONE);
            interrupted();
        });

        btn_select_media_device_layout = (ConstraintLayout) findViewById(R.id.btn_select_media_device_layout);
        btn_device_start = (ImageView) findViewById(R.id.btn_device_start);

        img_pop_media_device_x = (ImageView) findViewById(R.id.img_pop_media_device_x);
        img_pop_media_device_x.setOnClickListener(this);

        btn_device_start.setOnClickListener(this);

        medias_device[0] = findViewById(R.id.btn_media_select_cab);
        medias_device[1] = findViewById(R.id.btn_media_select_hdmi);
        medias_device[2] = findViewById(R.id.btn_media_select_music);
        medias_device[3] = findViewById(R.id.btn_media_select_video);

        names_device[0] = findViewById(R.id.txt_select_cab);
        names_device[1] = findViewById(R.id.txt_select_hdmi);
        names_device[2] = findViewById(R.id.txt_select_music);
        names_device[3] = findViewById(R.id.txt_select_video);

        for (int i = 0; i < names_device.length; i++) {
            medias_device[i].setOnClickListener(this);
            names_device[i].setOnClickListener(this);
        }


    }

    /**
     * Toggle with one selection at most. Example: with entry 0 selected, tapping entry 1 sets
     * old=0, now=1, selects 1, shows start and then deselects 0. Tapping 1 again finds it
     * selected, clears it, hides start and resets both indices to -1.
     */
    private void setSelectMedia_device(int num) {
        oldSelect_device = nowSelect_device;
        nowSelect_device = num;
        if (medias_device[num].isSelected()) {
            medias_device[nowSelect_device].setSelected(false);
            btn_device_start.setVisibility(View.GONE);
            oldSelect_device = -1;
            nowSelect_device = -1;
        } else {
            medias_device[nowSelect_device].setSelected(true);
            btn_device_start.setVisibility(View.VISIBLE);
        }
        if (oldSelect_device != -1) {
            medias_device[oldSelect_device].setSelected(false);
        }
    }

    /**
     * Only reachable through the popup's start button, which is visible only while a device is
     * selected, so nowSelect_device is not -1 here.
     */
    private void startRun_device() {
        // device media items start at ordinal 13 of MediaItem
        int temp = nowSelect_device + 13;
        if (temp == CTConstant.MediaItem.MEDIA_CAB.ordinal()) {
            // Locks the popup for the whole attempt, so no second thread can be started and the
            // popup cannot be closed until interrupted() runs.
            setDeviceBtEnable(false);
            CabCsafe.timeOutCount = 5;
            CabCsafe.isRead = false;
            run = true;
            // Trace with timeOutCount starting at 5: heartbeats 1 to 5 bring it down to 0. The
            // sixth brings it to -1 and shows the warning. The tenth reaches -5, hides the warning
            // and stops the loop, so the attempt lasts about ten seconds at one heartbeat per
            // second.
            cabOpenThread = new Thread(() -> {
                while (!CabCsafe.isRead && run) {
                    Logger.d(TAG, "Thread " + Thread.currentThread().getName() + "  running");
                    CsafeHelper.getInstance().mCsafe.sendTestHeart();
                    CabCsafe.timeOutCount--;
                    if (CabCsafe.timeOutCount < 0) {
                        Logger.e(TAG, "CAB连接超时");
                        runOnUiThread(() -> {
                            // This block runs on every pass while the count is negative; the
                            // visibility checks make sure the popup is shown and the selection is
                            // reset only once.
                            if (btn_select_media_device_layout.getVisibility() == View.VISIBLE)
                                btn_select_media_device_layout.setVisibility(View.GONE);
                            if (media_select_no_cab_pop.getVisibility() == View.GONE) {
                                media_select_no_cab_pop.setVisibility(View.VISIBLE);
                                resetDevice();
                            }
                        });
                        if (CabCsafe.timeOutCount == -5) {
                            runOnUiThread(() -> media_select_no_cab_pop.setVisibility(View.GONE));
                            interrupted();
                        }
                    }
                    // SystemClock.sleep ignores interrupts, so interrupt() does not wake the
                    // thread; the loop stops at its next check of run, up to a second later.
                    SystemClock.sleep(1000);
                }
                // The run check keeps a late reply from starting a workout after the user has
                // already dismissed the attempt.
                if (CabCsafe.isRead && run) {
                    runOnUiThread(() -> {
                        media_select_no_cab_pop.setVisibility(View.GONE);
                        startRun(temp);
                        resetDevice();
                    });
                    interrupted();
                }
            });
            cabOpenThread.start();
        } else {
            startRun(temp);
        }
    }

    /**
     * Synchronized because both the UI thread and the cab thread call it. The re-enable is posted
     * with runOnUiThread because the caller may not be on the UI thread.
     */
    private synchronized void interrupted() {
        run = false;
        if (cabOpenThread != null) {
            cabOpenThread.interrupt();
            cabOpenThread = null;
        }
        runOnUiThread(() -> setDeviceBtEnable(true));
    }

    private void setDeviceBtEnable(boolean enable) {
        btn_device_start.setEnabled(enable);
        img_pop_media_device_x.setEnabled(enable);
        for (int i = 0; i < names_device.length; i++) {
            medias_device[i].setEnabled(enable);
            names_device[i].setEnabled(enable);
        }
    }

    /**
     * Order matters: init and initDevice fill the view arrays that setListener loops over, and
     * setInfo disables start before isOk applies the current safe state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_select);

        init();
        initDevice();
        setInfo();
        setListener();
        SafeKeyTimer.getInstance().registerSafeCb(this);
        isOk();

    }


    @Override
    public void onClick(View view) {
        // Every click except start rings the buzzer here; the home case rings it a second time.
        if (view.getId() != R.id.btn_start) {
            Support.buzzerRingOnce();
        }
        switch (view.getId()) {

            // Start is enabled only while nowSelect is 0 or more, so startRun receives a main-list
            // index from 0 to 11.
            case R.id.btn_start:
                startRun(nowSelect);
                break;
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_home:
                Support.buzzerRingOnce();
                IntentUtils.signOutByHome(this, true);
                break;

            case R.id.btn_media_select_chrome:
            case R.id.txt_media_select_chrome:
                sendMsgProc(MSG_PROC_REFRESH_MEDIA, 0);
                break;
            case R.id.btn_media_select_youtube:
            case R.id.txt_media_select_youtube:
                sendMsgProc(MSG_PROC_REFRESH_MEDIA, 1);
                break;
            case R.id.btn_media_select_hulu:
            case R.id.txt_media_select_hulu:
                sendMsgProc(MSG_PROC_REFRESH_MEDIA, 3);
                break;
            case R.id.btn_media_select_netflix:
            case R.id.txt_media_select_netflix:
                sendMsgProc(MSG_PROC_REFRESH_MEDIA, 2);
                break;
            case R.id.btn_media_select_facebook:
            case R.id.txt_media_select_facebook:
                sendMsgProc(MSG_PROC_REFRESH_MEDIA, 4);
                break;
            case R.id.btn_media_select_disney_plus:
            case R.id.txt_media_select_disney_plus:
                sendMsgProc(MSG_PROC_REFRESH_MEDIA, 5);
                break;
            case R.id.btn_media_select_instagram:
            case R.id.txt_media_select_instagram:
                sendMsgProc(MSG_PROC_REFRESH_MEDIA, 6);
                break;
            case R.id.btn_media_select_prime_video:
            case R.id.txt_media_select_prime_video:
                sendMsgProc(MSG_PROC_REFRESH_MEDIA, 7);
                break;
            case R.id.btn_media_select_spotity:
            case R.id.txt_media_select_spotity:
                sendMsgProc(MSG_PROC_REFRESH_MEDIA, 10);
                break;
            case R.id.btn_media_select_video:
            case R.id.txt_select_video:
                sendMsgProc(MSG_PROC_REFRESH_MEDIA, 9);
                break;
            case R.id.btn_media_select_music:
            case R.id.txt_select_music:
                sendMsgProc(MSG_PROC_REFRESH_MEDIA, 8);
                break;
            // Opens the device popup with its start button hidden until a device entry is chosen.
            case R.id.btn_media_select_device:
            case R.id.txt_media_select_device:
                btn_select_media_device_layout.setVisibility(View.VISIBLE);
                btn_device_start.setVisibility(View.GONE);
                break;

            case R.id.btn_device_start:
                startRun_device();
                break;


            case R.id.btn_media_select_cab:
            case R.id.txt_select_cab:
                // Subtracting 13 turns the enum ordinal into a popup index; startRun_device adds
                // 13 to turn it back.
                setSelectMedia_device(CTConstant.MediaItem.MEDIA_CAB.ordinal() - 13);
                break;
            case R.id.btn_media_select_hdmi:
            case R.id.txt_select_hdmi:
                setSelectMedia_device(CTConstant.MediaItem.MEDIA_HDMI.ordinal() - 13);
                break;

            case R.id.img_pop_media_device_x:
                btn_select_media_device_layout.setVisibility(View.GONE);
                resetDevice();
                break;
        }
    }


    /**
     * Clears the device selection and hides the popup's start button, leaving the main-list
     * selection unchanged.
     */
    private void resetDevice() {
        if (nowSelect_device != -1) {
            medias_device[nowSelect_device].setSelected(false);
        }
        oldSelect_device = -1;
        nowSelect_device = -1;
        btn_device_start.setVisibility(View.GONE);
    }

    /**
     * An unsafe key always disables start, but a safe key with no selection leaves the button as
     * it is; setInfo has already disabled it at creation.
     */
    public void isOk() {
        if (SafeKeyTimer.getInstance().getIsSafe()) {
            if (nowSelect >= 0) {
                btn_start.setEnabled(true);
            }
        } else {
            btn_start.setEnabled(false);
        }
    }

    @Override
    public void setSafeState() {
        // Posted to the UI thread because isOk changes view state.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isOk();
            }
        });
    }

    @Override
    public void onCmdEvent(Message msg) {
        // While an error that is not a level error is pending, all hardware commands are ignored,
        // including the idle-timer reset below.
        if (ErrorProcManager.getInstance().isHasERR && !ErrorProcManager.getInstance().isLevelError()) {
            return;
        }
        // E1200 units send 16 for start and 6 for quit; other units send 100 and 98. Start is
        // pressed only if the button is currently enabled.
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            if (msg.arg1 == 16) {
                if (btn_start.isEnabled()) {
                    Support.buzzerRingOnce();
                    btn_start.performClick();
                }
            } else if (msg.arg1 == 6) {
                Support.buzzerRingLong(1000);
                releaseQuitProc(true, 0);
            }
        } else {
            if (msg.arg1 == 100) {
                if (btn_start.isEnabled()) {
                    Support.buzzerRingOnce();
                    btn_start.performClick();
                }
            } else if (msg.arg1 == 98) {
                Support.buzzerRingLong(1000);
                releaseQuitProc(true, 0);
            }
        }


        // Any nonzero command counts as activity and restarts the idle timer; removing the pending
        // message first leaves only one timer queued.
        if (msg.arg1 != 0) {
            if (mHandler != null) {
                mHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
                mHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
            }
        }
    }

    @Override
    public void errorEventPro(int errorValue) {
        // A DC400 fold forces a quit no matter what the error value is; otherwise zero and level
        // errors are ignored.
        if (MachineManager.getInstance().isDC400Fold) {
            releaseQuitProc(false, errorValue);
            return;
        }
        if (errorValue != 0 && !ErrorProcManager.getInstance().isLevelError(errorValue)) {
            releaseQuitProc(false, errorValue);
        }
    }

    /**
     * The value travels as a one-element int array in obj, which the handler reads back as element
     * 0.
     */
    public void sendMsgProc(int msg, int value) {
        if (mHandler != null) {
            Message message = new Message();
            message.what = msg;
            int[] mesg = new int[]{value};
            message.obj = mesg;
            mHandler.sendMessage(message);
        }
    }

    private void init() {
        btn_start = (ImageView) findViewById(R.id.btn_start);
        btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_home = (ImageView) findViewById(R.id.btn_home);

        medias[0] = (ImageView) findViewById(R.id.btn_media_select_chrome);
        medias[1] = (ImageView) findViewById(R.id.btn_media_select_youtube);
        medias[2] = (ImageView) findViewById(R.id.btn_media_select_netflix);
        medias[3] = (ImageView) findViewById(R.id.btn_media_select_hulu);
        medias[4] = (ImageView) findViewById(R.id.btn_media_select_facebook);
        medias[5] = (ImageView) findViewById(R.id.btn_media_select_disney_plus);
        medias[6] = (ImageView) findViewById(R.id.btn_media_select_instagram);
        medias[7] = (ImageView) findViewById(R.id.btn_media_select_prime_video);
        medias[8] = (ImageView) findViewById(R.id.btn_media_select_music);
        medias[9] = (ImageView) findViewById(R.id.btn_media_select_video);
        medias[10] = (ImageView) findViewById(R.id.btn_media_select_spotity);
        medias[11] = (ImageView) findViewById(R.id.btn_media_select_device);

        names[0] = (TextView) findViewById(R.id.txt_media_select_chrome);
        names[1] = (TextView) findViewById(R.id.txt_media_select_youtube);
        names[2] = (TextView) findViewById(R.id.txt_media_select_netflix);
        names[3] = (TextView) findViewById(R.id.txt_media_select_hulu);
        names[4] = (TextView) findViewById(R.id.txt_media_select_facebook);
        names[5] = (TextView) findViewById(R.id.txt_media_select_disney_plus);
        names[6] = (TextView) findViewById(R.id.txt_media_select_instagram);
        names[7] = (TextView) findViewById(R.id.txt_media_select_prime_video);
        names[8] = (TextView) findViewById(R.id.txt_select_music);
        names[9] = (TextView) findViewById(R.id.txt_select_video);
        names[10] = (TextView) findViewById(R.id.txt_media_select_spotity);
        names[11] = (TextView) findViewById(R.id.txt_media_select_device);
    }

    /**
     * Start begins disabled and is enabled only after a selection is made while the key is safe.
     */
    private void setInfo() {
        btn_start.setEnabled(false);

    }

    private void setListener() {
        btn_start.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        btn_home.setOnClickListener(this);


        // Both arrays hold twelve entries, so one index wires each icon and its label.
        for (int i = 0; i < names.length; i++) {
            medias[i].setOnClickListener(this);
            names[i].setOnClickListener(this);
        }

    }

    /**
     * Same toggle rule as the device list. After it runs, start is enabled exactly when an item is
     * selected and the safe key is present.
     */
    private void setSelectMedia(int num) {
        // Example: with 2 selected, tapping 5 selects 5, deselects 2 and enables start if the key
        // is safe. Tapping 5 again deselects it, resets both indices to -1 and disables start.
        oldSelect = nowSelect;
        nowSelect = num;
        if (medias[num].isSelected()) {
            medias[nowSelect].setSelected(false);
            oldSelect = -1;
            nowSelect = -1;
        } else {
            medias[nowSelect].setSelected(true);
        }
        if (oldSelect != -1) {
            medias[oldSelect].setSelected(false);
        }
        if (nowSelect >= 0) {
            btn_start.setEnabled(SafeKeyTimer.getInstance().getIsSafe());
        } else if (nowSelect < 0) {
            btn_start.setEnabled(false);
        }
    }

    private void startRun(int select) {
        Log.d(TAG, "-----------------------11111");
        // The media flags and the stored run mode are set before the mode lookup, so they change
        // even when no running activity matches and nothing is launched.
        RunningDataManager.getInstance().isMediaMode = true;
        // select is a main-list index from 0 to 11 or, from the device path, a MediaItem ordinal.
        RunningDataManager.getInstance().mediaType = select;
        Intent intent = null;
        int curRunMode = RunningDataManager.getInstance().mRunMode;
        StorageParam.setRunMode(mContext, curRunMode);
        if (curRunMode == CTConstant.RunMode.IDLE_QUICK_START.ordinal()) {
            intent = new Intent(mContext, QuickStartRunningActivity.class);
        } else if (curRunMode == CTConstant.RunMode.IDLE_CLASSIC_GOAL.ordinal()) {
            intent = new Intent(mContext, GoalRunningActivity.class);
        } else if (curRunMode == CTConstant.RunMode.IDLE_CLASSIC_RANDOM_INCLINE.ordinal()) {
            intent = new Intent(mContext, RandomInclineRunningActivity.class);
        } else if (curRunMode == CTConstant.RunMode.IDLE_CLASSIC_HILL.ordinal()) {
            intent = new Intent(mContext, HillRunningActivity.class);
        } else if (curRunMode == CTConstant.RunMode.IDLE_CLASSIC_PLATEAU.ordinal()) {
            intent = new Intent(mContext, PlateauRunningActivity.class);
        } else if (curRunMode == CTConstant.RunMode.IDLE_CLASSIC_CONSTANT_POWER.ordinal()) {
            intent = new Intent(mContext, ConstantPowerRunningActivity.class);
        } else if (curRunMode == CTConstant.RunMode.IDLE_RACES_5K.ordinal()) {
            intent = new Intent(mContext, RaceRunningActivity.class);
        } else if (curRunMode == CTConstant.RunMode.IDLE_INTERVAL_CLASSIC.ordinal()) {
            intent = new Intent(mContext, IntervalsClassicRunningActivity.class);
        } else if (curRunMode == CTConstant.RunMode.IDLE_INTERVAL_HIIT.ordinal()) {
            intent = new Intent(mContext, HiitRunningActivity.class);
        } else if (curRunMode == CTConstant.RunMode.IDLE_INTERVAL_CUSTOM.ordinal()) {
            intent = new Intent(mContext, CustomRunningActivity.class);
        } else if (curRunMode == CTConstant.RunMode.IDLE_CUSTOM.ordinal()) {
            intent = new Intent(mContext, UserCustomRunningActivity.class);
        } else if (curRunMode == CTConstant.RunMode.IDLE_HRCS_TARGET.ordinal() ||
                curRunMode == CTConstant.RunMode.IDLE_HRCS_INTERVAL.ordinal() ||
                curRunMode == CTConstant.RunMode.IDLE_HRCS_FAT_BURN.ordinal() ||
                curRunMode == CTConstant.RunMode.IDLE_HRCS_CARDIO.ordinal()) {
            intent = new Intent(mContext, HrcsRunningActivity.class);
        } else if (curRunMode == CTConstant.RunMode.IDLE_FITNESS_TEST.ordinal()) {
            intent = new Intent(mContext, FitnessTestHrcsRunningActivity.class);
        }
        // Checked after the if-else chain, so IDLE_USER_CUSTOM also opens
        // UserCustomRunningActivity, the same target as IDLE_CUSTOM.
        if (curRunMode == CTConstant.RunMode.IDLE_USER_CUSTOM.ordinal()) {
            intent = new Intent(mContext, UserCustomRunningActivity.class);
        }
        if (intent != null) {
            // The system run status is set to normal only when a running screen is actually
            // launched.
            MachineManager.getInstance().sysRunStatus = SerialCommand.SYSRUNSTATUS.STA_NOR.ordinal();
            StorageParam.setRunMode(mContext, curRunMode);
            IntentUtils.leftAnimStartActivityForResult(this, intent, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-arms the idle timer each time the screen returns to the foreground.
        mHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
        mHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the idle timer so it cannot fire after destruction, and stops any cab thread
        // that is still polling.
        mHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
        interrupted();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch anywhere on the screen restarts the idle timer before the event is passed on.
        mHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
        mHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
        return super.dispatchTouchEvent(ev);
    }
}

/*
 * Runs a remote hardware diagnosis as a full-screen dialog. After an intro prompt it steps through
 * the test items that RemoteDiagnoseManager selected and shows a prompt image for each. It then
 * waits for a timer, a hardware callback or a yes/no press, stores pass or fail in
 * RemoteDiagnoseManager.repairResult and sends each verdict over its socket. curRepairId (the
 * position in the run list) and targetRes (the image on screen) together form the state that
 * onClick, the mHandler messages and the brightness thread branch on. Timers, key codes and the
 * storage, earphone and Bluetooth callbacks become mHandler messages. showToPopUpDialog must run
 * before any test starts, because it loads the item arrays and registers the callbacks;
 * hidePopUpDialog detaches them again.
 */
package com.galronor.treadmill.dotars;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galronor.treadmill.BaseActivity;
import com.galronor.treadmill.R;
import com.galronor.treadmill.dotars.DBean.ActionBean;
import com.galronor.treadmill.dotars.DBean.RepairSendBean;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.SelfAudioManager;
import com.galronor.treadmill.manager.StorageStateManager;
import com.galronor.treadmill.serialutil.SerialUtils;
import com.galronor.treadmill.util.Support;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the callback interfaces so that storage mounts, earphone plugging, Bluetooth
 * detection and touch-grid completion reach the running test; the first three only post a message
 * to mHandler.
 */
public class DiagosePopupDialog  implements View.OnClickListener, StorageStateManager.MountCallBack,
            EarphoneSoundCheck.EarphoneSwicthCB, BtCheckManager.CheckCallBack, TouchDisView.touchFinishListener
{
    private final String  TAG   = "DiagosePopupDialog";
    /**
     * Must be a BaseActivity: onClick, mHandler and hidePopUpDialog all cast it to one.
     */
    private Context mContext = null;
    /**
     * Created once in initDialog and reused: hidePopUpDialog only hides it, while
     * destoryToPopUpDialog dismisses it and sets it to null.
     */
    private Dialog mDialog = null;

    /**
     * Holds the large prompt image; its resource id is also kept in targetRes.
     */
    private  ImageView btn_reset_type = null;
    private  ImageView btn_pop_yes    = null;
    private  ImageView btn_pop_no     = null;
    private  ImageView btn_pop_skip   = null;
    private  ImageView btn_pop_try_again   = null;

    /**
     * Result screen that holds listView; endRepair shows it and initRepairParam hides it again.
     */
    private  RelativeLayout layout_result   = null;
    private ListView listView = null;
    private ImageView btn_home = null;
    private RepairItemAdapter adapter;

    private ImageView img_anim = null;
    private LinearLayout layout_confirm;

    /**
     * Live heart-rate value and pulse icon, visible only during the grip and chest tests.
     */
    private TextView txt_hr = null;
    private ImageView img_pulse = null;
    /**
     * Status line for the button, Bluetooth and USB items; during the button test it collects the
     * pressed key codes.
     */
    private TextView txt_btnvalue = null;
    /**
     * Extra caption placed by setTextPos on a Bluetooth or USB success screen.
     */
    private TextView txt_item = null;
    /**
     * Touch-grid screen for item 8: layout_grid replaces layout_tip while txt_time counts down and
     * touchDisView reports when the grid is complete.
     */
    private RelativeLayout layout_grid = null;
    private TouchDisView touchDisView = null;
    private TextView txt_time = null;
    /**
     * Holds the prompt image and the yes, no, try-again and skip buttons; hidden while the grid or
     * the result list is up.
     */
    private RelativeLayout layout_tip;
    /**
     * Hidden during calibration so the activity can run it, and shown again by endRepairCali.
     */
    private RelativeLayout layout_main_dialog;

    private View mView = null;
    /**
     * Resource id of the image now on screen, or -1 for none. It also serves as the phase of the
     * current item: most tests start on a "_1" image and their timeout message switches to a "_2"
     * image. onClick, onCmdEvent, onTouchFinishListener and the brightness thread all check it.
     */
    private int targetRes = -1;
    private boolean isShow = false;
    /**
     * Language code of the configured locale, read once in initDialog; setTextPos chooses its
     * margins from it.
     */
    private String language = null;

    /**
     * Message codes for mHandler. The READYEND codes end a test's waiting phase, SCREEN_TIMER and
     * SHOWHR_TIMER are ticks that reschedule themselves, and the SHOW codes carry key presses and
     * hardware callbacks onto the handler thread.
     */
    private final int MSG_CLOSE_DIALOG                 = 1000;
    private final int MSG_REPAIR_CALI_READYEND         = 1001;
    private final int MSG_REPAIR_BUTTON_READYEND       = 1002;
    private final int MSG_REPAIR_BLE_READYEND          = 1003;
    private final int MSG_REPAIR_HANDHR_READYEND       = 1004;
    private final int MSG_REPAIR_WIREHR_READYEND       = 1005;
    private final int MSG_REPAIR_USB_READYEND          = 1006;
    private final int MSG_REPAIR_SPEAKER_READYEND      = 1007;
    private final int MSG_REPAIR_HEADPHONE_READYEND    = 1008;
    private final int MSG_REPAIR_SCREEN_READYEND       = 1009;
    private final int MSG_REPAIR_DISPLAY_READYEND      = 1010;
    private final int MSG_REPAIR_CALI_WAITSTOP         = 1013;

    private final int MSG_REPAIR_SHOW_KEY              = 1014;
    private final int MSG_REPAIR_SHOW_U_STATE          = 1015;
    private final int MSG_REPAIR_SHOW_EARPHONE_STATE   = 1016;
    private final int MSG_REPAIR_SHOW_BT               = 1017;

    private final int MSG_REPAIR_SCREEN_TIMER          = 1011;
    private final int MSG_REPAIR_SHOWHR_TIMER          = 1012;

    /**
     * Names of all known test items, indexed by item id (the cases of procReadyUi).
     */
    private String[] repairItems;
    /**
     * Item ids to run, in order; only the first repairCount entries are used, and curRepairId
     * indexes this array.
     */
    private int[]    repairCurItems;
    /**
     * Seconds left on the touch-grid countdown, set to 30 whenever the grid appears.
     */
    private int sceenTimer           = 30;
    /**
     * Looping test sound for the speaker and headphone items; null when nothing is playing.
     */
    private MediaPlayer mPlayer = null;

    private int repairCount          = 0;
    /**
     * Position in repairCurItems of the running test. -1 means the intro prompt is showing, and
     * the value reaches repairCount once the last item is confirmed. The same index selects the
     * slot in repairResult.
     */
    private int curRepairId          = -1;
    /**
     * Alternates between 0 and 1 to swap the two pulse images on each 200 ms tick that has a
     * reading.
     */
    private int hrSwitchPic          = 0;

    /**
     * Builds the view and the dialog at once but does not show them.
     */
    public DiagosePopupDialog(Context context, Boolean isSetButton) {
        mContext = context;
        initDialog(isSetButton);
    }

    /**
     * Only stores the context: mView and mDialog stay null until initDialog is called.
     */
    public DiagosePopupDialog(Context context, String tips) {
        mContext = context;
    }

    /**
     * Inflates the layout, looks up the widgets, creates the AlertDialog and wires the listeners.
     * Any exception is caught and printed, and the fields not yet set stay null.
     */
    @SuppressLint("InflateParams") 
    public void initDialog(Boolean isSetButton) {
        try {
            mView = LayoutInflater.from(mContext).inflate(R.layout.activity_dialog_repair_pop_up, null);

            layout_main_dialog = (RelativeLayout) mView.findViewById(R.id.layout_main_dialog);
            layout_tip = (RelativeLayout) mView.findViewById(R.id.layout_tip);
            btn_reset_type = (ImageView) mView.findViewById(R.id.btn_reset_type);

            txt_hr       = (TextView)  mView.findViewById(R.id.txt_hr);
            img_pulse    = (ImageView) mView.findViewById(R.id.img_pulse);
            txt_btnvalue = (TextView)  mView.findViewById(R.id.txt_btnvalue);
            txt_item     = (TextView)  mView.findViewById(R.id.txt_item);

            img_anim     = (ImageView) mView.findViewById(R.id.img_anim);

            layout_confirm  = (LinearLayout)  mView.findViewById(R.id.layout_confirm);
            btn_pop_yes     = (ImageView) mView.findViewById(R.id.btn_pop_yes);
            btn_pop_no      = (ImageView) mView.findViewById(R.id.btn_pop_no);
            btn_pop_skip    = (ImageView) mView.findViewById(R.id.btn_pop_skip);
            btn_pop_try_again    = (ImageView) mView.findViewById(R.id.btn_pop_try_again);

            layout_result = (RelativeLayout) mView.findViewById(R.id.layout_result); 
            listView = (ListView) mView.findViewById(R.id.listView);
            btn_home = (ImageView) mView.findViewById(R.id.btn_home);

            layout_grid     = (RelativeLayout) mView.findViewById(R.id.layout_grid);
            touchDisView    = (TouchDisView) mView.findViewById(R.id.touchDisView);
            txt_time        = (TextView)  mView.findViewById(R.id.txt_time);

            // The adapter stays empty until endRepair fills it.
            adapter = new RepairItemAdapter(mContext); 
            listView.setAdapter(adapter);    

            // Returning false leaves every key to the dialog's default handling; with
            // setCancelable(false) below, the back key does not close it.
            DialogInterface.OnKeyListener keyListener=new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    return false;
                }
            };

            mDialog = new AlertDialog.Builder(mContext).create();
            mDialog.setOnKeyListener(keyListener);
            // Transparent, so only the inflated layout is seen; endRepair switches it to black for
            // the result list and initRepairParam restores it.
            mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            mDialog.hide();

            // All clicks go to onClick, which also rings the buzzer once for each click.
            layout_main_dialog.setOnClickListener(this);
            layout_tip.setOnClickListener(this);
            btn_pop_yes.setOnClickListener(this);
            btn_pop_no.setOnClickListener(this);
            btn_pop_skip.setOnClickListener(this);
            btn_pop_try_again.setOnClickListener(this);
            btn_home.setOnClickListener(this);

            // Logs touch positions on the grid and returns false, so the event is not consumed
            // here.
            layout_grid.setOnTouchListener(new View.OnTouchListener() 
            {

                @Override
                public boolean onTouch(View v, MotionEvent event) 
                {
                    Log.d(TAG," onDown ---- arg0.getX(): " + event.getX() + " arg0.getY(): " + event.getY());
                    return false;
                }
            });

            mDialog.setCancelable(false);
            // Read once, so a later locale change is not seen by setTextPos.
            Locale l = mContext.getResources().getConfiguration().locale;
            language = l.getLanguage();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the dialog full screen with image res and prepares a run: it loads the item list from
     * RemoteDiagnoseManager and registers this object for storage, earphone and Bluetooth events.
     * curRepairId is left as it is; it is -1 on first use and after initRepairParam.
     */
    @SuppressLint("InflateParams")
    public void showToPopUpDialog(int res) 
    {
        // Resets the key state of the serial send handler before the run;
        // MSG_REPAIR_BUTTON_READYEND later reads getFailKey() from the same handler.
        SerialUtils.getInstance().m_SendDataHandler.resetKey();
        btn_reset_type = (ImageView) mView.findViewById(R.id.btn_reset_type);

        // A res of -1 keeps the image already set; any other value also becomes targetRes.
        if (-1 != res) {
            btn_reset_type.setImageResource(res);
            targetRes = res;
        }
        if (null != mDialog) 
        {
            mDialog.show();

            // The window is stretched to the display's full pixel size after show().
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            int height = dm.heightPixels;

            WindowManager.LayoutParams attributes = mDialog.getWindow().getAttributes();
            attributes.width = width;
            attributes.height = height;
            mDialog.getWindow().setAttributes(attributes);

            // Set after show(), because AlertDialog installs its own layout when first shown and
            // that would replace a view set earlier.
            mDialog.setContentView(mView);
            isShow = true;
        }
        btn_pop_yes.setVisibility(View.VISIBLE);
        btn_pop_no.setVisibility(View.VISIBLE);

        // These arrays belong to RemoteDiagnoseManager and are read again on every show, so a new
        // item list takes effect on the next show.
        repairItems = RemoteDiagnoseManager.getInstance().repairAllItem;
        repairCurItems = RemoteDiagnoseManager.getInstance().repairCurItems;
        repairCount = RemoteDiagnoseManager.getInstance().repairCount;

        // Needs repairCurItems to hold at least repairCount ids, each a valid index into
        // repairItems.
        for (int i = 0; i < repairCount; i++) {
            Log.d(TAG," -----1-----  " + repairCurItems[i] + "  " + repairItems[repairCurItems[i]]);
        }

        // hidePopUpDialog undoes this registration by setting each callback to null.
        StorageStateManager.getInstance().setMountCallBackFun(this);
        EarphoneSoundCheck.getInstance(mContext).setEarphoneSwitchCallBackFun(this);
        BtCheckManager.getInstance().setCheckCallBackFun(this);
        // Discovery starts now, so a device may already be found when the Bluetooth item runs;
        // procReadyUi checks isCheckBt() at that point.
        BtCheckManager.getInstance().initBluetoothAdapter(mContext);
        BtCheckManager.getInstance().discoveryBluetooth();


        touchDisView.setOnDialogClickListener(this);
    }
    /**
     * Repeats the callback registration and Bluetooth discovery of showToPopUpDialog, without
     * showing the dialog or loading the item list.
     */
    public void registerCb(){
        StorageStateManager.getInstance().setMountCallBackFun(this);
        EarphoneSoundCheck.getInstance(mContext).setEarphoneSwitchCallBackFun(this);
        BtCheckManager.getInstance().setCheckCallBackFun(this);
        BtCheckManager.getInstance().initBluetoothAdapter(mContext);
        BtCheckManager.getInstance().discoveryBluetooth();
    }

    /**
     * Continues the run after an outside calibration. If the calibration image is still current,
     * it stores the result from repairCaliSuc, advances curRepairId and starts the next item or
     * the summary. In every case it shows the main layout again, which MSG_REPAIR_CALI_READYEND
     * had hidden.
     */
    public void endRepairCali() {
        if (targetRes == R.drawable.img_pop_calibration)
        {
            confirmYes(repairCurItems[curRepairId]);

            curRepairId++;
            if (curRepairId >= RemoteDiagnoseManager.getInstance().repairCount) {
                endRepair();
            } else {
                procReadyUi(repairCurItems[curRepairId]);
            }
        }
        layout_main_dialog.setVisibility(View.VISIBLE);
    }

    /**
     * Returns to the intro state. It empties the texts, hides the result list, closes the
     * diagnosis socket and clears isStartDiag. It then sets curRepairId and targetRes to -1, with
     * only yes and no visible over the intro image.
     */
    public void initRepairParam() {
        txt_item.setVisibility(View.GONE);
        txt_item.setText("");
        txt_btnvalue.setText("");
        mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        layout_result.setVisibility(View.GONE); 
        layout_tip.setVisibility(View.VISIBLE);

        // Callers send their final ActionBean before calling this, so that send is issued before
        // the socket is closed.
        RemoteDiagnoseManager.getInstance().closeSocketConnect();
        RemoteDiagnoseManager.getInstance().isStartDiag = false;
        curRepairId = -1;

        targetRes  = -1;
        btn_pop_yes.setVisibility(View.VISIBLE);
        btn_pop_no.setVisibility(View.VISIBLE);
        btn_pop_skip.setVisibility(View.GONE);
        btn_pop_try_again.setVisibility(View.GONE);  
        btn_reset_type.setImageResource(R.drawable.img_pop_remote_background_control);
    }

    /**
     * Shows the summary. It builds parallel name and status arrays in run order, where status i is
     * repairResult[i] (1 for pass), and hands them to the adapter.
     */
    public void endRepair()
    {
        // Setting -1 also ends the brightness sweep if it is still running.
        targetRes = -1;
        mDialog.getWindow().setBackgroundDrawableResource(android.R.color.black);
        layout_tip.setVisibility(View.GONE);
        layout_result.setVisibility(View.VISIBLE);

        String[] items  = new String[repairCount];
        int[] status = new int[repairCount];
        for (int i = 0; i < repairCount; i++)
        {
            items[i] =  new String(repairItems[repairCurItems[i]]);
            status[i] =  RemoteDiagnoseManager.getInstance().repairResult[i];
        }
        adapter.setItemStatus(items, status);
        adapter.notifyDataSetChanged();
    }

    /**
     * Drives the sequence. Yes stores the current item (there is none on the intro, where
     * curRepairId is -1), advances, and starts the next item or the summary. No fails and advances
     * the screens listed below, or on the intro declines the whole diagnosis. Try again reruns the
     * current item.
     */
    @Override
    public void onClick(View v) {
        BaseActivity mContext = (BaseActivity) this.mContext;
        Support.buzzerRingOnce();
        switch (v.getId()) {

            case R.id.btn_home:
                // Sends "finished" before initRepairParam closes the socket.
                ActionBean mActionBean = new ActionBean("finished");
                RemoteDiagnoseManager.getInstance().sendSocketData(mActionBean);
                initRepairParam();
                Log.d(TAG, "------------AA-------3");
                hidePopUpDialog();
                break;

            case R.id.btn_pop_yes:

                // Hides every choice at once so a second tap cannot confirm the same item again;
                // procReadyUi or the timeout messages show them again.
                btn_pop_yes.setVisibility(View.GONE);
                btn_pop_no.setVisibility(View.GONE);
                btn_pop_skip.setVisibility(View.GONE);
                btn_pop_try_again.setVisibility(View.GONE);

                // On the speaker screen and the headphone "_2" screen, yes means the sound was
                // heard: the shared repairSpeakerSuc is set to 1, which confirmYes reads for items
                // 6 and 7.
                if (targetRes == R.drawable.img_pop_music) {
                    stopPlayFromRawFile();
                    RemoteDiagnoseManager.getInstance().repairSpeakerSuc = 1;
                }
                if (targetRes == R.drawable.img_pop_headset_2) {
                    stopPlayFromRawFile();
                    RemoteDiagnoseManager.getInstance().repairSpeakerSuc = 1;
                }
                // The lights test has no flag of its own; its result is written here directly and
                // confirmYes leaves it unchanged.
                if (targetRes == R.drawable.img_pop_lights_up_1) {
                    RemoteDiagnoseManager.getInstance().repairResult[curRepairId] = 1;
                }

                // On the intro there is no item to store yet.
                if (curRepairId != -1) {
                    confirmYes(repairCurItems[curRepairId]);
                }

                // Example: with repairCount 3 and curRepairId -1, yes starts repairCurItems[0];
                // after the third item is confirmed, curRepairId is 3 and endRepair shows the
                // list. With repairCount 0 the first yes goes straight to the summary.
                curRepairId++;
                if (curRepairId < repairCount) 
                {
                    Log.d(TAG, "btn_pop_yes-----------1 repairCurItems " + repairCurItems[curRepairId]);
                    procReadyUi(repairCurItems[curRepairId]);
                } else {
                    Log.d(TAG, "btn_pop_yes-----------2");
                    endRepair();
                }
                Log.d(TAG, "btn_pop_yes curRepairId " + curRepairId + " repairCount " + repairCount);

                break;
            case R.id.btn_pop_no:
                Log.d(TAG, "btn_pop_no");
                btn_pop_yes.setVisibility(View.GONE);
                btn_pop_no.setVisibility(View.GONE);
                btn_pop_try_again.setVisibility(View.GONE);

                // On these screens, no stores the item through confirmYes and moves on; on any
                // other test screen it only hides the buttons.
                if (targetRes == R.drawable.img_pop_music
                    || targetRes == R.drawable.img_pop_headset_2
                    || targetRes == R.drawable.img_pop_lights_up_1
                    || targetRes == R.drawable.img_pop_grip_2
                    || targetRes == R.drawable.img_pop_heart_rate_chest_2
                 ) 
                {
                    // Stops the looping sound and marks it as not heard.
                    if (targetRes == R.drawable.img_pop_music
                        || targetRes == R.drawable.img_pop_headset_2) {
                        RemoteDiagnoseManager.getInstance().repairSpeakerSuc = 0;
                        stopPlayFromRawFile();
                    }
                    if (targetRes == R.drawable.img_pop_lights_up_1) {
                        RemoteDiagnoseManager.getInstance().repairResult[curRepairId] = 0;
                    }
                    confirmYes(repairCurItems[curRepairId]);
                    curRepairId++;
                    if (curRepairId < repairCount) 
                    {
                        procReadyUi(repairCurItems[curRepairId]);
                    } else {
                        Log.d(TAG, "btn_pop_no-----------3");
                        endRepair();
                    }
                }

                // Any test that the block above advanced leaves curRepairId at 1 or more, so this
                // branch handles only the intro prompt. It sends "rejected", resets the state and
                // hides the dialog.
                if (curRepairId == -1) {

                    ActionBean mActionBean1 = new ActionBean("rejected");
                    RemoteDiagnoseManager.getInstance().sendSocketData(mActionBean1);
                    initRepairParam();
                    Log.d(TAG, "------------AA-------2");
                    hidePopUpDialog();
                } 
                break;

            // Hides yes and skip, but does not store a result or advance.
            case R.id.btn_pop_skip:
                btn_pop_yes.setVisibility(View.GONE);
                btn_pop_skip.setVisibility(View.GONE);
                break;

            case R.id.btn_pop_try_again:
                // On the speaker screen the buttons stay visible; procReadyUi shows them again for
                // that item anyway.
                if (targetRes != R.drawable.img_pop_music) 
                {
                    btn_pop_yes.setVisibility(View.GONE);
                    btn_pop_no.setVisibility(View.GONE);
                    btn_pop_try_again.setVisibility(View.GONE);
                }
                // Any looping sound is stopped first, because playFromRawFile creates a new player
                // on each call.
                stopPlayFromRawFile();
                // Reruns the same item without changing curRepairId; success flags set during the
                // earlier attempt are kept.
                procReadyUi(repairCurItems[curRepairId]);
                break;
            default:
                break;
        }
    }



    /**
     * Starts test item ids. It sets the item's prompt image as targetRes, turns on the matching
     * isStart flag in RemoteDiagnoseManager where one exists, and schedules the message that ends
     * the waiting phase. Id 10 and unknown ids change nothing and schedule nothing.
     */
    private void procReadyUi(int ids) 
    {
        // Cancels every pending message of the previous item, so a late READYEND or tick cannot
        // change this item's screen.
        mHandler.removeCallbacksAndMessages(null);
        txt_btnvalue.setVisibility(View.GONE);
        txt_item.setVisibility(View.GONE);
        txt_item.setText("");

        switch (ids) 
        {
            // Calibration: img_anim spins, and after 2 s (MSG_REPAIR_CALI_WAITSTOP) plus 1 s more
            // the activity takes over.
            case 0://Calibration
                btn_reset_type.setImageResource(R.drawable.img_pop_calibration);
                targetRes = R.drawable.img_pop_calibration;
                img_anim.setVisibility(View.VISIBLE);
                startAnimation();

                mHandler.sendEmptyMessageDelayed(MSG_REPAIR_CALI_WAITSTOP, 2000);
                break;
            case 1://Button
                txt_btnvalue.setVisibility(View.VISIBLE);
                txt_btnvalue.setText("");

                // onCmdEvent accepts key codes only while targetRes is img_pop_button_1. The test
                // ends after 90 s, or as soon as getFailKey() is empty after a key.
                RemoteDiagnoseManager.getInstance().isStartTestBun = true;
                btn_reset_type.setImageResource(R.drawable.img_pop_button_1);
                targetRes = R.drawable.img_pop_button_1;

                mHandler.sendEmptyMessageDelayed(MSG_REPAIR_BUTTON_READYEND, 90000);
                break;
            case 2://Bluetooth
                txt_btnvalue.setVisibility(View.VISIBLE);
                txt_btnvalue.setText("");

                // If a device was already found, the test passes at once and ends after 3 s;
                // otherwise it waits up to 30 s for CheckEventProc.
                if(BtCheckManager.getInstance().isCheckBt()){
                    txt_btnvalue.setText(R.string.string_bledetected);
                    RemoteDiagnoseManager.getInstance().repairBleSuc = 1;    
                    mHandler.sendEmptyMessageDelayed(MSG_REPAIR_BLE_READYEND, 3000);
                }else{
                    txt_btnvalue.setText(R.string.string_blenotdetected);
                    mHandler.sendEmptyMessageDelayed(MSG_REPAIR_BLE_READYEND, 30000);
                }
                RemoteDiagnoseManager.getInstance().isStartTestBle = true;
                btn_reset_type.setImageResource(R.drawable.img_pop_smartphone_app_1);
                targetRes = R.drawable.img_pop_smartphone_app_1;
                break;
            case 3:// HandGrip
                // count feeds commCounter; starting from 0 means 25 fresh ticks with a reading are
                // needed.
                count = 0;
                txt_hr.setText("0");
                RemoteDiagnoseManager.getInstance().isStartHandHr = true;
                btn_reset_type.setImageResource(R.drawable.img_pop_grip_1);
                targetRes = R.drawable.img_pop_grip_1;

                txt_hr.setVisibility(View.VISIBLE);
                img_pulse.setVisibility(View.VISIBLE);
                // The 200 ms reading tick and the 30 s timeout run side by side; a pass stops the
                // tick and clicks yes before the timeout fires.
                mHandler.sendEmptyMessageDelayed(MSG_REPAIR_SHOWHR_TIMER, 200);
                mHandler.sendEmptyMessageDelayed(MSG_REPAIR_HANDHR_READYEND, 30000);
                break;
            case 4://HearRate
                count = 0;
                RemoteDiagnoseManager.getInstance().isStartWireHr = true;
                btn_reset_type.setImageResource(R.drawable.img_pop_heart_rate_chest_1);
                targetRes = R.drawable.img_pop_heart_rate_chest_1;

                txt_hr.setVisibility(View.VISIBLE);
                img_pulse.setVisibility(View.VISIBLE);
                mHandler.sendEmptyMessageDelayed(MSG_REPAIR_SHOWHR_TIMER, 200);
                mHandler.sendEmptyMessageDelayed(MSG_REPAIR_WIREHR_READYEND, 30000);
                break;
            case 5://USB
                txt_btnvalue.setVisibility(View.VISIBLE);
                txt_btnvalue.setText("");
                // A disk that is already present ends the test after 3 s, otherwise the wait is up
                // to 15 s; a mount event in MSG_REPAIR_SHOW_U_STATE can shorten it to 3 s.
                if(StorageStateManager.getInstance().getUdiskState()){
                    txt_btnvalue.setText(R.string.string_udiskinsert);
                    mHandler.sendEmptyMessageDelayed(MSG_REPAIR_USB_READYEND, 3000);
                }else{
                    txt_btnvalue.setText(R.string.string_udisknotinsert);
                    mHandler.sendEmptyMessageDelayed(MSG_REPAIR_USB_READYEND, 15000);
                }
                btn_reset_type.setImageResource(R.drawable.img_pop_usb_1);
                targetRes = R.drawable.img_pop_usb_1;
                break;
            // Speaker: there is no timer, and the sound loops until yes, no or try again is
            // pressed.
            case 6:
                btn_reset_type.setImageResource(R.drawable.img_pop_music);
                targetRes = R.drawable.img_pop_music;
                btn_pop_yes.setVisibility(View.VISIBLE);
                btn_pop_no.setVisibility(View.VISIBLE);
                btn_pop_try_again.setVisibility(View.VISIBLE);
                playFromRawFile(mContext);
                break;
            // Headphone: the sound plays for 15 s, then MSG_REPAIR_HEADPHONE_READYEND stops it and
            // asks the user.
            case 7:
                btn_reset_type.setImageResource(R.drawable.img_pop_headset_1);
                targetRes = R.drawable.img_pop_headset_1;
                mHandler.sendEmptyMessageDelayed(MSG_REPAIR_HEADPHONE_READYEND, 15000);
                playFromRawFile(mContext);
                break;
            // Touch grid: resets the touched cells and shows the instructions for 5 s, then the
            // grid with a 30 s countdown.
            case 8:
                touchDisView.resetTouchFlag();
                btn_reset_type.setImageResource(R.drawable.img_pop_16_grid_1);
                targetRes = R.drawable.img_pop_16_grid_1;
                mHandler.sendEmptyMessageDelayed(MSG_REPAIR_SCREEN_READYEND, 5000);
                break;
            // Lights: the brightness sweeps on a background thread while yes, no and try again are
            // already shown.
            case 9:
                btn_reset_type.setImageResource(R.drawable.img_pop_lights_up_1);
                targetRes = R.drawable.img_pop_lights_up_1;
                btn_pop_yes.setVisibility(View.VISIBLE);
                btn_pop_no.setVisibility(View.VISIBLE);
                btn_pop_try_again.setVisibility(View.VISIBLE);
                sreenLightChange();
                break;
            case 10:
                break;
            default:
                break;
        }
    }

    /**
     * Stores repairResult[curRepairId] for item ids and sends it to the remote side as "PASS"
     * (value 1) or "NG" (any other value). Most items copy a success flag that a test or callback
     * set to 1, then reset that flag to -1. Items 9 and 10 keep whatever value is already stored.
     */
    private void confirmYes(int ids) {
        switch (ids) {
            case 0:
                RemoteDiagnoseManager.getInstance().repairResult[curRepairId] 
                        = (RemoteDiagnoseManager.getInstance().repairCaliSuc == 1) ? 1 : 0;
                break;
            case 1:
                // Clears the running flag that procReadyUi set before reading the result.
                RemoteDiagnoseManager.getInstance().isStartTestBun = false;
                RemoteDiagnoseManager.getInstance().repairResult[curRepairId] 
                        = (RemoteDiagnoseManager.getInstance().repairBunSuc == 1) ? 1 : 0;
                RemoteDiagnoseManager.getInstance().repairBunSuc = -1;
                break;
            case 2:
                RemoteDiagnoseManager.getInstance().isStartTestBle = false;
                RemoteDiagnoseManager.getInstance().repairResult[curRepairId] 
                        = (RemoteDiagnoseManager.getInstance().repairBleSuc == 1) ? 1 : 0;
                RemoteDiagnoseManager.getInstance().repairBleSuc = -1;
                // Clears the Bluetooth found flag, so isCheckBt() stays false until a new
                // detection.
                BtCheckManager.getInstance().setCheckBt(false);
                break;
            case 3:
                txt_hr.setVisibility(View.GONE);
                img_pulse.setVisibility(View.GONE);
                RemoteDiagnoseManager.getInstance().isStartHandHr = false;
                RemoteDiagnoseManager.getInstance().repairResult[curRepairId] 
                        = (RemoteDiagnoseManager.getInstance().repairHandHrSuc == 1) ? 1 : 0;
                RemoteDiagnoseManager.getInstance().repairHandHrSuc = -1;
                break;
            case 4:
                txt_hr.setVisibility(View.GONE);
                img_pulse.setVisibility(View.GONE);
                RemoteDiagnoseManager.getInstance().isStartWireHr = false;
                RemoteDiagnoseManager.getInstance().repairResult[curRepairId] 
                        = (RemoteDiagnoseManager.getInstance().repairWireHrSuc == 1) ? 1 : 0;
                RemoteDiagnoseManager.getInstance().repairWireHrSuc = -1;
                break;
            case 5:
                // Passes only when a disk is present and isURead() also holds; the text shown
                // during the test plays no part.
                if(StorageStateManager.getInstance().getUdiskState() && StorageStateManager.getInstance().isURead()){
                    RemoteDiagnoseManager.getInstance().repairResult[curRepairId] = 1;
                }else{
                    RemoteDiagnoseManager.getInstance().repairResult[curRepairId] = 0;
                }
                break;
            case 6:
                RemoteDiagnoseManager.getInstance().repairResult[curRepairId] 
                        = (RemoteDiagnoseManager.getInstance().repairSpeakerSuc == 1) ? 1 : 0;
                RemoteDiagnoseManager.getInstance().repairSpeakerSuc = -1;
                break;
            case 7:
                // The headphone item shares repairSpeakerSuc with the speaker item.
                RemoteDiagnoseManager.getInstance().repairResult[curRepairId] 
                        = (RemoteDiagnoseManager.getInstance().repairSpeakerSuc == 1) ? 1 : 0;
                RemoteDiagnoseManager.getInstance().repairSpeakerSuc = -1;
                break;
             case 8:
                 // Passes only if every grid cell was touched.
                 RemoteDiagnoseManager.getInstance().repairResult[curRepairId] = touchDisView.isAllTouch() ? 1:0;
                break;
            case 9:
                break;
            case 10:
                break;
            default:
                 break;
        }

        // Example: a stored 1 sends (name, "PASS", ""), while 0 or -1 sends "NG".
        if (ids >= 0) {
            String result = RemoteDiagnoseManager.getInstance().repairResult[curRepairId] == 1 ? "PASS" : "NG";
            RepairSendBean mRepairSendBean = new RepairSendBean(repairItems[repairCurItems[curRepairId]], result, "");
            Log.d(TAG, "=======sendSocketData======" +repairItems[repairCurItems[curRepairId]]+ "-- " + result + "--"+curRepairId);
            RemoteDiagnoseManager.getInstance().sendSocketData(mRepairSendBean);
        }
    }

    /**
     * Dismisses the dialog and drops it; after this, isShowPopUpDialog returns false and
     * showToPopUpDialog cannot show anything unless initDialog runs again.
     */
    public void destoryToPopUpDialog() {
        if (null != mDialog) {
            mDialog.dismiss();
            mDialog = null;
            isShow = false;
        }
    }

    /**
     * True only between a show and the next hide or destroy.
     */
    public boolean isShowPopUpDialog() {
        if (null != mDialog) {
            return isShow;
        } else {
            return false;
        }
    }

    /**
     * Hides the dialog without dismissing it, so the same dialog and views can be shown again.
     * Pending mHandler messages are dropped and the callbacks detached first, so no timer or
     * hardware event updates the hidden screen. Finally it calls resetInfo(-3) on the activity,
     * which must be a BaseActivity.
     */
    public void hidePopUpDialog() {
        Log.d(TAG, "------------AA-------1");
        mHandler.removeCallbacksAndMessages(null);
        StorageStateManager.getInstance().setMountCallBackFun(null);
        EarphoneSoundCheck.getInstance(mContext).setEarphoneSwitchCallBackFun(null);
        BtCheckManager.getInstance().setCheckCallBackFun(null);
        BtCheckManager.getInstance().unregisterReceiver(mContext);
        if (null != mDialog) 
        {
            mDialog.hide();
            isShow = false;
        }
        ((BaseActivity)mContext).resetInfo(-3);
    }

    /**
     * Plays R.anim.update_animation on img_anim and clears it when it ends;
     * MSG_REPAIR_CALI_READYEND also clears it and hides the view.
     */
    private void startAnimation() {
        Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.update_animation);
        img_anim.setAnimation(operatingAnim);
        img_anim.startAnimation(operatingAnim);

        operatingAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                img_anim.clearAnimation();
            }
        });
    }

    /**
     * Plays the raw sound on loop with a new MediaPlayer. The raw resource is opened as a
     * descriptor with an offset and length because it is stored inside the package file, and the
     * descriptor is closed once the data source is set. Any failure leaves mPlayer null, so
     * nothing plays and stopPlayFromRawFile does nothing.
     */
    private void playFromRawFile(Context context) {
        try {
            mPlayer = new MediaPlayer();
            AssetFileDescriptor file = context.getResources().openRawResourceFd(R.raw.go321_sound);
            mPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            file.close();

            // A freshly created player is not playing, so this branch always prepares
            // synchronously and starts.
            if (!mPlayer.isPlaying()) {
                mPlayer.prepare();
                mPlayer.start();
                mPlayer.setLooping(true);
            }
        } catch (Exception e) {
            mPlayer = null;
        }
    }

    /**
     * Stops and releases the player and clears the field, so a second call does nothing.
     */
    private void stopPlayFromRawFile() {
        Log.d(TAG, "-----------------1");
        if (null != mPlayer) {
            Log.d(TAG, "-----------------2");
            mPlayer.stop();
            mPlayer.release();
        }
        mPlayer = null;
    }

    /**
     * Receives a key code from outside this class. Code 0, and any key outside the first screen of
     * the button test, are dropped. The rest play a click and go to mHandler as
     * MSG_REPAIR_SHOW_KEY with the code in arg1, so the text update runs on the handler thread.
     */
    public void onCmdEvent(int cmd) {
        if (cmd == 0) {
            return;
        }
        if (targetRes != R.drawable.img_pop_button_1) {
            return;
        }

        SelfAudioManager.getInstance(null).playClickSound();
        Message mMsg = new Message();
        mMsg.what = MSG_REPAIR_SHOW_KEY;
        mMsg.arg1 = cmd;
        mHandler.sendMessage(mMsg);
    }

    /**
     * Created without a Looper, so it binds to the looper of the thread that builds this dialog;
     * every view change below runs on that thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) 
        {
            BaseActivity mContext = (BaseActivity) DiagosePopupDialog.this.mContext;
            switch (msg.what) 
            {
                // Adds the final second of the 3 s calibration wait before the hand-over.
                case MSG_REPAIR_CALI_WAITSTOP: 
                    mHandler.sendEmptyMessageDelayed(MSG_REPAIR_CALI_READYEND, 1000);
                    break;

                case MSG_REPAIR_BUTTON_READYEND: 
                    txt_btnvalue.setText("");
                    // The success image appears when getFailKey() is empty. targetRes becomes
                    // img_pop_button_2 in both cases, which also stops onCmdEvent from accepting
                    // further keys.
                    if (SerialUtils.getInstance().m_SendDataHandler.getFailKey().isEmpty()) {
                        btn_reset_type.setImageResource(R.drawable.img_pop_suc);
                    } else {
                        btn_reset_type.setImageResource(R.drawable.img_pop_button_2);
                    }
                    targetRes = R.drawable.img_pop_button_2;
                    btn_pop_yes.setVisibility(View.VISIBLE);
                    btn_pop_try_again.setVisibility(View.VISIBLE);
                    break;

                case MSG_REPAIR_BLE_READYEND:
                    if(BtCheckManager.getInstance().isCheckBt()){
                        // setTextPos replaces the x and y passed here.
                        setTextPos(txt_item, 420, 323);
                        txt_item.setVisibility(View.VISIBLE);
                        txt_item.setText(R.string.string_repair_bluetooth);
                        btn_reset_type.setImageResource(R.drawable.img_pop_suc);
                    }else{
                        btn_reset_type.setImageResource(R.drawable.img_pop_smartphone_app_2);
                    }
                    // Set to img_pop_smartphone_app_2 in both branches, so yes treats the pass and
                    // fail screens alike; the verdict comes from repairBleSuc in confirmYes.
                    targetRes = R.drawable.img_pop_smartphone_app_2;
                    btn_pop_yes.setVisibility(View.VISIBLE);
                    btn_pop_try_again.setVisibility(View.VISIBLE);
                    break;

                case MSG_REPAIR_HANDHR_READYEND: 
                    txt_hr.setVisibility(View.GONE);
                    img_pulse.setVisibility(View.GONE);
                    btn_reset_type.setImageResource(R.drawable.img_pop_grip_2);
                    targetRes = R.drawable.img_pop_grip_2;
                    btn_pop_yes.setVisibility(View.VISIBLE);
                    btn_pop_try_again.setVisibility(View.VISIBLE);
    
                    break;

                case MSG_REPAIR_WIREHR_READYEND:
                    txt_hr.setVisibility(View.GONE);
                    img_pulse.setVisibility(View.GONE);
                    btn_reset_type.setImageResource(R.drawable.img_pop_heart_rate_chest_2);
                    targetRes = R.drawable.img_pop_heart_rate_chest_2;
                    btn_pop_yes.setVisibility(View.VISIBLE);
                    btn_pop_try_again.setVisibility(View.VISIBLE);
                    // Unlike the grip test, this screen also offers no.
                    btn_pop_no.setVisibility(View.VISIBLE);
                    break;

                case MSG_REPAIR_USB_READYEND:
                    txt_btnvalue.setVisibility(View.GONE);
                    // The screen follows getUdisk(), while confirmYes scores the item with
                    // getUdiskState() and isURead().
                    if (StorageStateManager.getInstance().getUdisk()) {
                        setTextPos(txt_item, 420, 323);
                        txt_item.setVisibility(View.VISIBLE);
                        txt_item.setText(R.string.string_repair_usb);
                        btn_reset_type.setImageResource(R.drawable.img_pop_suc);
                    }else{
                        btn_reset_type.setImageResource(R.drawable.img_pop_usb_2);
                    }
                    targetRes = R.drawable.img_pop_usb_2;
                    btn_pop_yes.setVisibility(View.VISIBLE);
                    btn_pop_try_again.setVisibility(View.VISIBLE);
                    break;

                case MSG_REPAIR_SPEAKER_READYEND: 
                    break;

                case MSG_REPAIR_HEADPHONE_READYEND:
                    txt_btnvalue.setVisibility(View.GONE);
                    stopPlayFromRawFile();
                    btn_reset_type.setImageResource(R.drawable.img_pop_headset_2);
                    targetRes = R.drawable.img_pop_headset_2;
                    btn_pop_yes.setVisibility(View.VISIBLE);
                    btn_pop_no.setVisibility(View.VISIBLE);
                    btn_pop_try_again.setVisibility(View.VISIBLE);
                    break;

                case MSG_REPAIR_SCREEN_READYEND:
                    // Countdown trace: the text shows 30, each 1 s tick lowers it by one, and the
                    // tick that finds 0 ends the grid, about 31 s after it appears, unless
                    // onTouchFinishListener ends it first.
                    sceenTimer = 30;
                    layout_tip.setVisibility(View.GONE);
                    layout_grid.setVisibility(View.VISIBLE);
                    txt_time.setText("" + sceenTimer);
                    mHandler.sendEmptyMessageDelayed(MSG_REPAIR_SCREEN_TIMER, 1000);
                    break;

                case MSG_REPAIR_DISPLAY_READYEND: 
                    break;

                case MSG_REPAIR_CALI_READYEND:
                    img_anim.clearAnimation();
                    img_anim.setVisibility(View.GONE);
                    // Hands the calibration to the activity with the calibration image id and
                    // hides the main layout; endRepairCali continues the run.
                    mContext.resetInfo(targetRes);
                    layout_main_dialog.setVisibility(View.GONE);
                    break;

                case MSG_REPAIR_SCREEN_TIMER:
                    if (sceenTimer == 0) {
                        layout_tip.setVisibility(View.VISIBLE);
                        layout_grid.setVisibility(View.GONE);
                        btn_reset_type.setImageResource(R.drawable.img_pop_16_grid_2);
                        targetRes = R.drawable.img_pop_16_grid_2;
                        btn_pop_yes.setVisibility(View.VISIBLE);
                        btn_pop_try_again.setVisibility(View.VISIBLE);
                    } else {
                        --sceenTimer;
                        txt_time.setText("" + sceenTimer);
                        mHandler.sendEmptyMessageDelayed(MSG_REPAIR_SCREEN_TIMER, 1000);
                    }
                    break;

                case MSG_REPAIR_SHOWHR_TIMER: 

                    // The tick reschedules itself only while txt_hr is visible, so the timeout
                    // screen or confirmYes ends the loop by hiding it.
                    if (txt_hr.getVisibility() == View.VISIBLE) 
                    {
                        txt_hr.setText("" + MachineManager.getInstance().ecgValue);
                        if (MachineManager.getInstance().ecgValue > 0) {
                            if (hrSwitchPic == 0) {
                                hrSwitchPic = 1;
                                img_pulse.setImageResource(R.drawable.img_pulse_1);
                            } else {
                                hrSwitchPic = 0;
                                img_pulse.setImageResource(R.drawable.img_pulse_2);
                            }
                            // commCounter resets count when it returns true, and a 0 reading below
                            // also resets it, so the 25 ticks must be consecutive.
                            if (commCounter(25)) {
                                // a pulse for 5 s: the grip or chest test passed
                                if (targetRes == R.drawable.img_pop_grip_1) {
                                    RemoteDiagnoseManager.getInstance().repairHandHrSuc = 1;
                                } else {
                                    RemoteDiagnoseManager.getInstance().repairWireHrSuc = 1;
                                }
                                // The break leaves the switch before the reschedule below, so the
                                // tick stops; the yes click stores the result and starts the next
                                // item.
                                mHandler.removeMessages(MSG_REPAIR_SHOWHR_TIMER);
                                btn_pop_yes.performClick();
                                break;
                            }
                        } else {
                            count = 0;
                        }
                        mHandler.sendEmptyMessageDelayed(MSG_REPAIR_SHOWHR_TIMER, 200);
                    }
                    break;

                case MSG_REPAIR_SHOW_KEY:   
                    
                    if (txt_btnvalue.getVisibility() == View.VISIBLE) 
                    {
                        // Example: keys 3, 3 and then 7 show "{key:3},  {key:7},  "; a repeated
                        // code is not added again.
                        String txtStr = txt_btnvalue.getText().toString();
                        String str = "{key:" + msg.arg1 + "},  ";
                        if (!txtStr.contains(str)) {
                            txt_btnvalue.setText(txtStr + str);
                        }
                    }

                    // Once getFailKey() is empty, the 90 s timeout is replaced by an immediate end
                    // of the test.
                    if (SerialUtils.getInstance().m_SendDataHandler.getFailKey().isEmpty()) {
                        mHandler.removeMessages(MSG_REPAIR_BUTTON_READYEND);
                        mHandler.sendEmptyMessage(MSG_REPAIR_BUTTON_READYEND);
                    }

                    break;

                case MSG_REPAIR_SHOW_U_STATE:
                    // Reacts only while the current item is the USB test. Other items ignore mount
                    // events.
                    if (curRepairId >= 0 && repairCurItems[curRepairId] == 5) 
                    {
                        // A mounted disk shortens the remaining wait to 3 s; a removal only
                        // changes the text.
                        if(StorageStateManager.getInstance().getUdisk()){
                        	Log.d(TAG, "------------121");
                            txt_btnvalue.setText(R.string.string_udiskinsert);
                            mHandler.removeMessages(MSG_REPAIR_USB_READYEND);
                            mHandler.sendEmptyMessageDelayed(MSG_REPAIR_USB_READYEND, 3000);
                        }else{
                            txt_btnvalue.setText(R.string.string_udisknotinsert);
                            Log.d(TAG, "------------123");
                        }
                    }
                    break;
                case MSG_REPAIR_SHOW_EARPHONE_STATE:
                    // Shows the plug state only while the current item is the headphone test. A
                    // read that is neither 1 nor 0 leaves the text unchanged.
                    if (curRepairId >= 0 && repairCurItems[curRepairId] == 7) 
                    {
                        if(EarphoneSoundCheck.getInstance(mContext).readPL11IO()==1){
                            txt_btnvalue.setText(R.string.string_headsetpluggedin);
                        }else if(EarphoneSoundCheck.getInstance(mContext).readPL11IO()==0){
                            txt_btnvalue.setText(R.string.string_headsetnotpluggedin);
                        }
                    }
                    break;
                case MSG_REPAIR_SHOW_BT: 
                    // A device found during the Bluetooth test marks it as passed and restarts the
                    // wait at 5 s.
                    if (curRepairId >= 0 && repairCurItems[curRepairId] == 2) 
                    {
                        if(BtCheckManager.getInstance().isCheckBt()){
                            txt_btnvalue.setText(R.string.string_bledetected);
                            RemoteDiagnoseManager.getInstance().repairBleSuc = 1;    
                            mHandler.removeMessages(MSG_REPAIR_BLE_READYEND);
                            mHandler.sendEmptyMessageDelayed(MSG_REPAIR_BLE_READYEND, 5000);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Consecutive-tick counter used by commCounter; procReadyUi sets it to zero for the two
     * heart-rate items.
     */
    public  int count = 0;
    /**
     * Counts one call and returns true on the target-th call, resetting to 0; with a target of 25,
     * the 25th call returns true.
     */
    public boolean commCounter(int target) {

        count++;
        if (count >= target) {
            count = 0;
            return true;
        } else {
            return false;
        }
    }

    /**
     * These callbacks ignore status and only post a message, so the handler rereads the current
     * state on its own thread.
     */
    @Override
    public void MountEventProc(boolean status) {
        mHandler.sendEmptyMessage(MSG_REPAIR_SHOW_U_STATE);
    }

    /**
     * The handler reads the plug state itself through readPL11IO().
     */
    @Override
    public void EarphoneSwicthProc(boolean status) {
        mHandler.sendEmptyMessage(MSG_REPAIR_SHOW_EARPHONE_STATE);
    }

    @Override
    public void CheckEventProc(boolean status) {
        mHandler.sendEmptyMessage(MSG_REPAIR_SHOW_BT);
    }
    /**
     * Ends the grid test early once every cell is touched. It stops the countdown, restores the
     * prompt screen with the grid_2 image and clicks yes, which scores the item through
     * isAllTouch(). It runs from the yes button's queue, so clearing mHandler does not cancel it.
     */
    Runnable runnable = new Runnable(){
        @Override
        public void run() {
            mHandler.removeMessages(MSG_REPAIR_SCREEN_TIMER);
            layout_tip.setVisibility(View.VISIBLE);
            layout_grid.setVisibility(View.GONE);
            btn_reset_type.setImageResource(R.drawable.img_pop_16_grid_2);
            targetRes = R.drawable.img_pop_16_grid_2;
            btn_pop_yes.setVisibility(View.VISIBLE);
            btn_pop_try_again.setVisibility(View.VISIBLE);
            btn_pop_yes.performClick();
        }
    };
    /**
     * Acts only while the grid test's first image is current; the 1 s delay keeps the completed
     * grid on screen briefly before it closes.
     */
    @Override
    public void onTouchFinishListener() {
        if (targetRes == R.drawable.img_pop_16_grid_1) {
            btn_pop_yes.postDelayed(runnable,1000);
        }
    }

    /**
     * Sets the view's left and top margins in pixels. The left and top arguments are replaced in
     * both branches: 525,318 when the language code ends with "zh", otherwise 420,318. The view's
     * layout params must be RelativeLayout.LayoutParams.
     */
    public void setTextPos(View view,int left,int top)
    {
        int left_temp = left;
        int top_temp = top;

        if (!language.endsWith("zh")) {
            left_temp = 420;
            top_temp = 318;
        }else {
            left_temp = 525;
            top_temp = 318;
        }

        RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
        mParams.setMargins(left_temp,top_temp,0,0);
        view.setLayoutParams(mParams);
    }

    /**
     * Sweeps the brightness on a new thread, starting from 255. It goes down to 55, up to 255,
     * down to 55 and up to 255 again, in 40 steps of 5 every 20 ms, about 3.2 s in all. It then
     * restores the level read at the start.
     */
    private void sreenLightChange(){
        new Thread(){
            @Override
            public void run() {
                int currentBright = 0;
                try {
                    int time = 20;
                    // The saved level is restored after the sweep, even when the sweep stops
                    // early.
                    currentBright = getBrightness(mContext);
                    int change_bright = 255;

                    // dim, brighten, dim, brighten, stopping early once the test is left
                    for (int i=0;i<40;i++) {
                        if(targetRes!=R.drawable.img_pop_lights_up_1){
                            break;
                        }
                        // The first step writes 250; after 40 steps the value is 55.
                        change_bright = change_bright-5;
                        setBrightness(mContext, change_bright);
                        Thread.sleep(time);
                    }

                    for (int i=0;i<40;i++) {
                        if(targetRes!=R.drawable.img_pop_lights_up_1){
                            break;
                        }
                        change_bright = change_bright+5;
                        setBrightness(mContext, change_bright);
                        Thread.sleep(time);
                    }
                    for (int i=0;i<40;i++) {
                        if(targetRes!=R.drawable.img_pop_lights_up_1){
                            break;
                        }
                        change_bright = change_bright-5;
                        setBrightness(mContext, change_bright);
                        Thread.sleep(time);
                    }
                    for (int i=0;i<40;i++) {
                        if(targetRes!=R.drawable.img_pop_lights_up_1){
                            break;
                        }
                        change_bright = change_bright+5;
                        setBrightness(mContext, change_bright);
                        Thread.sleep(time);
                    }
                    setBrightness(mContext, currentBright);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Copies a map by writing it with Java serialization into a byte array and reading it back, so
     * the copy shares no objects with the input. Every key and value must be Serializable. On any
     * failure it prints the error and returns an empty HashMap.
     */
    @SuppressWarnings("unchecked")  
    public <E, T> Map<E, T> deepCopy(Map<E, T> dist) {  
        Map<E, T> dest = null;  
        ByteArrayOutputStream byteOut = null;  
        ObjectOutputStream out = null;
        ObjectInputStream in = null;
        try {  
            byteOut = new ByteArrayOutputStream();  
            out = new ObjectOutputStream(byteOut);  
            out.writeObject(dist);  
  
            ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());  
            in = new ObjectInputStream(byteIn);  
            dest = (Map<E, T>) in.readObject();  
            return dest;
        } catch (Exception e) {  
            e.printStackTrace(); 
            return new HashMap<>();
        }  
    }


    /**
     * Reads the system brightness setting, which ranges from 0 to 255; returns 0 if the setting
     * does not exist.
     */
    public int getBrightness(Context context)  
    {  
        ContentResolver cr = context.getContentResolver();  
        try {  
             return Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {  
            e.printStackTrace();  
        }  
        return 0;  
    }  
    /**
     * Writes the system brightness setting, which needs permission to write system settings;
     * during the sweep the values stay between 55 and 255.
     */
    @SuppressWarnings("deprecation")
    public void setBrightness(Context context,int brightness){
        final ContentResolver resolver = context.getContentResolver();
        android.provider.Settings.System.putInt(resolver, 
                                                android.provider.Settings.System.SCREEN_BRIGHTNESS, brightness);
    }
}

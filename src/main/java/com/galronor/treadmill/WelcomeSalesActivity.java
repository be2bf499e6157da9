/*
 * Shows a sales and welcome screen for a bike or elliptical console. A background thread decodes
 * images named by CTConstant.salesFileNames from a language folder under Storage.EXTERNAL in four
 * batches. After each of the first three batches it posts a message, and the main-thread handler
 * then fills the welcome page, the about-me page and the highlights grid, using bundled drawables
 * for any file that is absent. onClick moves between pages and detail images, using view
 * visibility as the page state. A restartable ten-minute BaseTimer calls callback, which,
 * depending on displayMode and saleMode, starts a five-second random-image slideshow or writes 0
 * to PB3 IO, and later clicks, touches or machine commands undo it through MSG_BRIGHT.
 * releaseQuitProc must run before leaving so that the timer, the loader's messages and the queued
 * slideshow steps stop.
 */
package com.galronor.treadmill;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.ArrayMap;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.Storage;
import com.galronor.treadmill.manager.SystemBrightManager;
import com.galronor.treadmill.util.BaseTimer;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.widget.SelfTextView;

import java.io.File;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class WelcomeSalesActivity extends BaseActivity implements View.OnClickListener, BaseTimer.TimerCallBack{
    private RelativeLayout layout_welcome_page;
    private RelativeLayout layout_sales_about_me;
    private RelativeLayout layout_about_me_dot1_items;

    private ImageView img_welcome_page_more;
    private ImageView img_welcome_page_back;
    private ImageView img_sales_about_me_title;
    private ImageView img_sales_about_me_bg;
    private ImageView img_sales_about_me_bg_2;
    private ImageView img_welcome_page_3;
    private ImageView img_about_me_dot1_lcd;
    private ImageView img_about_me_dot_big;
    private ImageView btn_back;
    private ImageView btn_home;

    private ImageView img_about_me_dot1_title;
    /**
     * Eight highlight buttons that Back and Next step through. init stores them as show1 to show5
     * at 0 to 4, show8 at 5, show6 at 6 and show7 at 7, and the indexes onClick passes to
     * setImg_about_me_dot1 follow this order, not the numbers in the ids.
     */
    private ImageView[] img_about_me_dot1s;
    private ImageView img_about_me_dot1_text_1_back;
    private SelfTextView img_about_me_dot1_text_1;
    private ImageView img_about_me_dot1_text_2_next;
    private SelfTextView img_about_me_dot1_text_2;
    private SelfTextView img_about_me_dot1_text_3;

    /**
     * Set by the load thread to Storage.EXTERNAL + "/sales", the root under which each language
     * has its own subfolder.
     */
    private String filePath = "";
    /**
     * Index into img_about_me_dot1s of the highlight shown in the detail view, kept between 0 and
     * 7 by the Back and Next bounds in onClick.
     */
    private int img_about_me_dot1_num = 0;
    /**
     * True when the detail image was opened from the highlights grid, so Back returns to the grid
     * instead of the about-me page.
     */
    private boolean isEnterDot1 = false;
    /**
     * Locale language code read in onCreate before loadSales, so the load thread always sees it
     * set.
     */
    private String language;


    /**
     * Non-null from loadSales until releaseQuitProc. The handler treats null as "quitting" and
     * drops every message, including late ones from the loader.
     */
    private  Thread loadThread;
    /**
     * File name to decoded bitmap. It is created inside the load thread and filled there while the
     * main thread reads it, hence the synchronized wrapper. A name whose file is missing has no
     * entry, and a file that fails to decode maps to null; either way get returns null and the
     * caller uses its bundled drawable.
     */
    private Map<String, Bitmap> salesMaps;

    private final int LOAD_FINISH = 300021;
    /**
     * Posted by the loader after names 0 to 4 (P1), 5 to 8 (P2) and 9 to 26 (P3). Nothing is
     * posted after the last batch, names 27 and up.
     */
    private final int LOAD_P1_FINISH = 300031;
    private final int LOAD_P2_FINISH = 300032;
    private final int LOAD_P3_FINISH = 300033;
    private final int LOAD_ERROR = 300022;

    /**
     * ENTER_SLEEP is posted by callback when the idle timer runs out. MSG_BRIGHT is posted by
     * clicks, touches and command events to wake the screen or leave the slideshow.
     */
    private final int ENTER_SLEEP = 300024;
    private final int MSG_BRIGHT = 300025;

    /**
     * Bundled drawable ids parallel to CTConstant.randomWelcomePage, chosen in onCreate by device
     * type. randomImage and some highlight buttons fall back to the entry with the same index when
     * that bitmap is not loaded.
     */
    private int[] baseDrawable;

    private final int SLEEP_TIME_VALUE = 600000;//10分钟
    /**
     * Idle countdown whose expiry calls this.callback. startTimer always closes it first, so at
     * most one countdown from this class runs.
     */
    private BaseTimer waiteTimer = new BaseTimer();
    /**
     * Created during activity construction with no explicit looper, so it runs on the main thread.
     * Loader batches, sleep, wake and slideshow steps are therefore all applied to views there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // releaseQuitProc clears loadThread, so messages that arrive after quitting are ignored.
            if (loadThread == null) {
                return;
            }
            switch (msg.what) {
                case LOAD_ERROR:
                    releaseQuitProc(true, 0);
                    break;
                // The welcome page is ready, so it is shown with bundled or loaded images and PB3
                // IO is set to 1.
                case LOAD_P1_FINISH:
                    setUpUi(1);
                    SystemBrightManager.writePB3IO(1);
                    break;
                case LOAD_P2_FINISH:
                    setUpUi(2);
                    break;
                // The highlights grid is ready and the idle mode starts. With displayMode and
                // saleMode, the timer starts and no slideshow runs yet. With displayMode only, the
                // slideshow starts at once. With saleMode only, the timer starts. With neither,
                // nothing starts until the first click begins the timer.
                case LOAD_P3_FINISH:
                    setUpUi(3);
                    Log.d(TAG,"LOAD_P3_FINISH ");
                    if (displayMode) {
                        if(saleMode){
                            playNow = false;
                            startTimer();
                        } else {
                            playNow = true;
                            randomImage();
                        }
                    } else {
                        if(saleMode){
                            startTimer();
                        } else {
                            playNow = false;
                        }
                    }
                    break;
                // Shows the overlay with its image hidden and clicks turned off. A tap then
                // reaches the views beneath or onTouchEvent, both of which send MSG_BRIGHT because
                // PB3 IO reads 0. onCmdEvent turns clicks back on.
                case ENTER_SLEEP:
                    //休眠，关闭屏幕
                    Log.d(TAG,"=========ENT1ER_SLEEP==0=========");

                    SystemBrightManager.writePB3IO(0);

                    layout_welcome_random_page.setVisibility(View.VISIBLE);
                    layout_welcome_random_page.setClickable(false);
                    img_welcome_random.setVisibility(View.GONE);

                    break;
                case MSG_BRIGHT:
                    // Clearing playNow ends the slideshow loop: the next pending RANDOM_IMG finds
                    // it false and does not reschedule.
                    playNow = false;
                    if(displayMode) {
                        Log.d(TAG,"=========MSG_BRIGHT==1=========");
                        if(saleMode){
                            Log.d(TAG,"=========MSG_BRIGHT==2=========");
                            layout_welcome_random_page.setVisibility(View.GONE);
                            img_welcome_random.setVisibility(View.VISIBLE);
                            startTimer();
                        } else {
                            Log.d(TAG,"=========MSG_BRIGHT==3=========");
                            // With displayMode but no saleMode, leaving the slideshow closes this
                            // screen instead of returning to the sales pages.
                            releaseQuitProc(true, 0);
                        }
                    } else {
                        if (saleMode) {
                            Log.d(TAG,"=========MSG_BRIGHT==4=========");

                            layout_welcome_random_page.setVisibility(View.GONE);
                            img_welcome_random.setVisibility(View.VISIBLE);
                            SystemBrightManager.writePB3IO(1);
                            startTimer();
                        } else {
                            Log.d(TAG,"=========MSG_BRIGHT==5=========");
                        }
                    }
                    break;
                case RANDOM_IMG:
                    // randomImage reposts RANDOM_IMG every 5000 ms, so this check is the only
                    // thing that stops the chain.
                    if(playNow) {
                        randomImage();
                    }
                    break;
            }
        }
    };


    /**
     * Turns an array resource of drawable references into their resource ids in array order. An
     * entry that is not a resource reference gives 0, the default passed to getResourceId.
     */
    public int[] getThirdApkDrawable(Context context, int arrayRes) {
        TypedArray ar = context.getResources().obtainTypedArray(arrayRes);
        int len = ar.length();
        int[] resIds = new int[len];
        for (int i = 0; i < len; i++) {
            resIds[i] = ar.getResourceId(i, 0);
        }
        return resIds;
    }

    /**
     * Both mode flags are read in onCreate after loadSales has started. They are still in place
     * before LOAD_P3_FINISH is handled, because main-thread messages run only after onCreate
     * returns.
     */
    private boolean displayMode = false;
    private boolean saleMode = false;
    /**
     * True while the slideshow runs or after the idle timer has fired. It gates RANDOM_IMG and
     * whether onCmdEvent treats a command as a wake-up.
     */
    private boolean playNow = false;
    private final int RANDOM_IMG = 300023;
    private RelativeLayout layout_welcome_random_page;
    private ImageView img_welcome_random;
    private Random random = new Random();
    /**
     * Upper bound for the random slideshow index. It must be positive when randomImage runs, since
     * Random.nextInt(0) throws IllegalArgumentException.
     */
    private int max_sale_len = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_sales);
        TAG = "WelcomeSalesActivity";

        Locale locale = getResources().getConfiguration().locale;
        language = locale.getLanguage();

        // Views must be looked up before loadSales and setListener, because the handler and
        // listeners use these fields.
        init();

        // U1000 and R1000 use the bike image list and drawables, and every other type uses the
        // elliptical ones. This writes the shared static CTConstant.randomWelcomePage, and
        // randomImage indexes it and baseDrawable with the same r, so both lists need the same
        // length.
        if(StorageParam.getDeviceType(mContext) == CTConstant.Device.U1000.ordinal() ||
                StorageParam.getDeviceType(mContext) == CTConstant.Device.R1000.ordinal() ){
            CTConstant.randomWelcomePage = CTConstant.randomWelcomePage_bike;
            baseDrawable =  getThirdApkDrawable(mContext,R.array.sale_base_res_bike);
        } else {
            CTConstant.randomWelcomePage = CTConstant.randomWelcomePage_elliptical;
            baseDrawable =  getThirdApkDrawable(mContext,R.array.sale_base_res_elliptical);
        }

        max_sale_len = CTConstant.randomWelcomePage.length;

        loadSales();

        setListener();
        displayMode = StorageParam.getIsOpenDisplayMode(mContext);
        saleMode = StorageParam.getIsSetSales(mContext);
        // In display-only mode the overlay appears immediately; its first image is set when
        // LOAD_P3_FINISH starts the slideshow.
        if (displayMode && !saleMode) {
            layout_welcome_random_page.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCmdEvent(Message msg) {
        // Wakes only while playNow is set. Any command other than 204 wakes when PB3 IO reads 0,
        // and 204 wakes only when MachineManager reports a nonzero curRpm. performClick goes
        // through onClick, which sends MSG_BRIGHT whichever branch it takes.
        if(((SystemBrightManager.readPB3IO() == 0 && msg.arg1 != 204) ||
                (msg.arg1 == 204 && MachineManager.getInstance().curRpm != 0)) && playNow){
            SystemBrightManager.writePB3IO(1);
            layout_welcome_random_page.setClickable(true);
            layout_welcome_random_page.performClick();
        } else {
            // When the command does not wake the screen, a model-specific code (6 on E1200, 98
            // otherwise) sounds a one-second buzz and closes the screen.
            if(MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal() ){
                if(msg.arg1 == 6){
                    Support.buzzerRingLong(1000);
                    releaseQuitProc(true, 0);
                }
            } else {
                if(msg.arg1 == 98){
                    Support.buzzerRingLong(1000);
                    releaseQuitProc(true, 0);
                }
            }
        }

    }

    @Override
    public void errorEventPro(int errorValue){
        if (MachineManager.getInstance().isDC400Fold) {
            releaseQuitProc(false, errorValue);

        } else if(errorValue == 0 || ErrorProcManager.getInstance().isLevelError(errorValue)){

        }else{
            releaseQuitProc(false, errorValue);
        }
    }

    @Override
    public void onClick(View view) {
        Support.buzzerRingOnce();
        // While PB3 IO reads 0, a click only wakes the screen. The switches below are skipped, so
        // a tap on a dimmed button does not also navigate.
        if(SystemBrightManager.readPB3IO() == 0){
            handler.sendEmptyMessage(MSG_BRIGHT);
            startTimer();
            return;
        }
        // A tap on a clickable view counts as activity, so the idle timer starts again.
        startTimer();

        switch (view.getId()) {
            // Back goes up one level, judged by which layer is visible: about-me goes to the
            // welcome page and hides Back and Home, the grid goes to about-me, and a detail image
            // goes to the grid or about-me according to isEnterDot1.
            case R.id.btn_back:
                if (layout_sales_about_me.getVisibility() == View.VISIBLE) {
                    Log.d(TAG,"---------------------1");
                    layout_sales_about_me.setVisibility(View.GONE);
                    layout_welcome_page.setVisibility(View.VISIBLE);
                    btn_back.setVisibility(View.GONE);
                    btn_home.setVisibility(View.GONE);

                } else if (layout_about_me_dot1_items.getVisibility() == View.VISIBLE) {
                    Log.d(TAG,"---------------------2");
                    layout_about_me_dot1_items.setVisibility(View.GONE);
                    layout_sales_about_me.setVisibility(View.VISIBLE);
                    img_about_me_dot1_text_1_back.setVisibility(View.GONE);
                    img_about_me_dot1_text_2_next.setVisibility(View.GONE);
                    img_about_me_dot1_text_1.setVisibility(View.GONE);
                    img_about_me_dot1_text_2.setVisibility(View.GONE);
                    img_about_me_dot1_text_3.setVisibility(View.GONE);
                } else if (img_about_me_dot_big.getVisibility() == View.VISIBLE) {
                    Log.d(TAG,"---------------------31");
                    img_about_me_dot_big.setVisibility(View.GONE);
                    img_about_me_dot1_text_1_back.setVisibility(View.GONE);
                    img_about_me_dot1_text_2_next.setVisibility(View.GONE);
                    img_about_me_dot1_text_1.setVisibility(View.GONE);
                    img_about_me_dot1_text_2.setVisibility(View.GONE);
                    img_about_me_dot1_text_3.setVisibility(View.GONE);
                    if (isEnterDot1) {
                        layout_about_me_dot1_items.setVisibility(View.VISIBLE);
                    } else {
                        layout_sales_about_me.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.img_welcome_page_more:
                layout_welcome_page.setVisibility(View.GONE);
                layout_sales_about_me.setVisibility(View.VISIBLE);
                btn_back.setVisibility(View.VISIBLE);
                btn_home.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_home:
                releaseQuitProc(true, 0);
                break;
            case R.id.img_welcome_page_back:
                releaseQuitProc(true, 0);
                break;
            case R.id.img_welcome_random:
            case R.id.layout_welcome_random_page:
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_BRIGHT);
                }
                break;
        }
        // Detail images from the about-me page. Names 19 to 25 load in the third batch, but name
        // 40 loads after LOAD_P3_FINISH, so an early tap on HDMI can show the bundled drawable.
        switch (view.getId()) {
            case R.id.img_sales_about_me_body_craft:
                isEnterDot1 = false;
                layout_sales_about_me.setVisibility(View.GONE);
                if(StorageParam.getDeviceType(mContext) == CTConstant.Device.U1000.ordinal() ||
                        StorageParam.getDeviceType(mContext) == CTConstant.Device.R1000.ordinal() ){
                    showDotImg(R.drawable.img_welcome_bodycraft_connect_bike, salesMaps.get(CTConstant.salesFileNames[19]));
                } else {
                    showDotImg(R.drawable.img_welcome_bodycraft_connect_elliptical, salesMaps.get(CTConstant.salesFileNames[20]));
                }
                break;
            case R.id.img_sales_about_me_all_consoles:
                isEnterDot1 = false;
                layout_sales_about_me.setVisibility(View.GONE);
                showDotImg(R.drawable.img_welcome_all_consoles, salesMaps.get(CTConstant.salesFileNames[21]));
                break;
            case R.id.img_sales_about_me_bg:
                isEnterDot1 = false;
                layout_sales_about_me.setVisibility(View.GONE);
                if(StorageParam.getDeviceType(mContext) == CTConstant.Device.U1000.ordinal() ||
                        StorageParam.getDeviceType(mContext) == CTConstant.Device.R1000.ordinal() ){
                    showDotImg(R.drawable.img_welcome_features_r1000, salesMaps.get(CTConstant.salesFileNames[22]));
                } else {
                    showDotImg(R.drawable.img_welcome_features_e1000, salesMaps.get(CTConstant.salesFileNames[24]));
                }
                break;
            case R.id.img_sales_about_me_bg_2:
                isEnterDot1 = false;
                layout_sales_about_me.setVisibility(View.GONE);
                if(StorageParam.getDeviceType(mContext) == CTConstant.Device.U1000.ordinal() ||
                        StorageParam.getDeviceType(mContext) == CTConstant.Device.R1000.ordinal() ){
                    showDotImg(R.drawable.img_welcome_features_u1000, salesMaps.get(CTConstant.salesFileNames[23]));
                } else {
                    showDotImg(R.drawable.img_welcome_features_e1200, salesMaps.get(CTConstant.salesFileNames[25]));
                }
                break;
            case R.id.btn_welcome_hdmi:
                isEnterDot1 = false;
                layout_sales_about_me.setVisibility(View.GONE);
                showDotImg(R.drawable.img_welcome_hdmi, salesMaps.get(CTConstant.salesFileNames[40]));
                break;
            case R.id.btn_welcome_console_highlights:
                layout_sales_about_me.setVisibility(View.GONE);
                layout_about_me_dot1_items.setVisibility(View.VISIBLE);
                isEnterDot1 = true;
                break;
        }
        switch (view.getId()) {
            // Highlight buttons use the slideshow bitmaps keyed by randomWelcomePage[0..7]. The
            // second argument to setImg_about_me_dot1 is the button's position in
            // img_about_me_dot1s, not its number, so show8 passes 5 and show6 and show7 pass 6 and
            // 7.
            case R.id.img_about_me_dot1_lcd:

                showDotImg(R.drawable.img_welcome_lcd, salesMaps.get(CTConstant.salesFileNames[26]));
                break;
            case R.id.img_about_me_dot1_show1:
                showDotImg(R.drawable.img_welcome_learn_5_1, salesMaps.get(CTConstant.randomWelcomePage[0]));
                setImg_about_me_dot1(0);
                break;
            case R.id.img_about_me_dot1_show2:
                showDotImg(R.drawable.img_welcome_learn_5_2, salesMaps.get(CTConstant.randomWelcomePage[1]));
                setImg_about_me_dot1(1);
                break;
            case R.id.img_about_me_dot1_show3:
                showDotImg(baseDrawable[2], salesMaps.get(CTConstant.randomWelcomePage[2]));
                setImg_about_me_dot1(2);
                break;
            case R.id.img_about_me_dot1_show4:
                showDotImg(baseDrawable[3], salesMaps.get(CTConstant.randomWelcomePage[3]));
                setImg_about_me_dot1(3);
                break;
            case R.id.img_about_me_dot1_show5:
                showDotImg(baseDrawable[4], salesMaps.get(CTConstant.randomWelcomePage[4]));
                setImg_about_me_dot1(4);
                break;
            case R.id.img_about_me_dot1_show6:
                showDotImg(R.drawable.img_welcome_learn_5_6, salesMaps.get(CTConstant.randomWelcomePage[5]));
                setImg_about_me_dot1(6);
                break;
            case R.id.img_about_me_dot1_show7:
                showDotImg(baseDrawable[6], salesMaps.get(CTConstant.randomWelcomePage[6]));
                setImg_about_me_dot1(7);
                break;
            case R.id.img_about_me_dot1_show8:
                showDotImg(baseDrawable[7], salesMaps.get(CTConstant.randomWelcomePage[7]));
                setImg_about_me_dot1(5);
                break;
            case R.id.img_about_me_dot1_text_1_back:
                // Back and Next re-enter onClick through performClick on the neighbouring array
                // entry, which shows its image and sets the index again. For example, at index 5
                // (show8), Next clicks entry 6 (show6), which calls setImg_about_me_dot1(6). The
                // bounds keep the index between 0 and 7.
                if (img_about_me_dot1_num >= 1) {
                    img_about_me_dot1_num--;
                    img_about_me_dot1s[img_about_me_dot1_num].performClick();
                }
                break;
            case R.id.img_about_me_dot1_text_2_next:
                if (img_about_me_dot1_num <= 6) {
                    img_about_me_dot1_num++;
                    img_about_me_dot1s[img_about_me_dot1_num].performClick();
                }
                break;
        }
    }

    @Override
    public void callback() {
        if(displayMode) {
            Log.d(TAG,"=========ENT1ER_SLEEP===1=========");
            if(saleMode){
                Log.d(TAG,"=========ENT1ER_SLEEP==2=========");
                playNow = true;
                if (handler != null) {
                    handler.sendEmptyMessage(RANDOM_IMG);
                }
            } else {
                playNow = true;
            }

        } else {
            Log.d(TAG,"=========ENT1ER_SLEEP==0=========");
            if(saleMode) {
                Log.d(TAG,"=========ENT1ER_SLEEP==3=========");
                playNow = true;
                if (handler != null) {
                    handler.sendEmptyMessage(ENTER_SLEEP);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        Log.d(TAG, "------SystemBrightManager.readPB3IO()---------" + SystemBrightManager.readPB3IO());
        if(SystemBrightManager.readPB3IO() == 0){
            if (handler != null) {
                handler.sendEmptyMessage(MSG_BRIGHT);
            }
            startTimer();
           return super.onTouchEvent(motionEvent);
        } else {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                stopTimer();
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                startTimer();
            }
        }

        return super.onTouchEvent(motionEvent);
    }

    //退出处理
    @Override
    public void releaseQuitProc(boolean isFinish, int error) {
        // The timer is stopped first so callback cannot post again. Nulling loadThread makes the
        // handler ignore anything the loader still posts, because the decode loops never check the
        // interrupt flag. Clearing the queue drops any pending RANDOM_IMG, ENTER_SLEEP or load
        // message.
        stopTimer();
        if(loadThread != null){
            loadThread.interrupt();
            loadThread = null;
        }

        if(handler != null){
            handler.removeCallbacksAndMessages(null);
        }
        super.releaseQuitProc(isFinish, error);
    }

    /**
     * Starts with only the welcome page visible: Back, Home, about-me, the grid, the detail image
     * and the slideshow overlay are all hidden.
     */
    private void init() {
        btn_back = (ImageView) this.findViewById(R.id.btn_back);
        btn_home = (ImageView) this.findViewById(R.id.btn_home);
        btn_back.setVisibility(View.GONE);
        btn_home.setVisibility(View.GONE);

        layout_welcome_page = (RelativeLayout) this.findViewById(R.id.layout_welcome_page);
        layout_welcome_page.setVisibility(View.VISIBLE);
        img_welcome_page_more = (ImageView) this.findViewById(R.id.img_welcome_page_more);
        img_welcome_page_back = (ImageView) this.findViewById(R.id.img_welcome_page_back);
        img_welcome_page_3 = (ImageView) this.findViewById(R.id.img_welcome_page_3);

        layout_sales_about_me = (RelativeLayout) this.findViewById(R.id.layout_sales_about_me);
        layout_sales_about_me.setVisibility(View.GONE);
        img_sales_about_me_title = (ImageView) this.findViewById(R.id.img_sales_about_me_title);
        img_sales_about_me_bg = (ImageView) this.findViewById(R.id.img_sales_about_me_bg);
        img_sales_about_me_bg_2 = (ImageView) this.findViewById(R.id.img_sales_about_me_bg_2);
        img_about_me_dot1_lcd = (ImageView) this.findViewById(R.id.img_about_me_dot1_lcd);
        // The LCD button gets a fixed drawable here; setUpUi never replaces it with a loaded
        // bitmap.
        img_about_me_dot1_lcd.setImageResource(R.drawable.btn_welcome_lcd);

        layout_about_me_dot1_items = (RelativeLayout) this.findViewById(R.id.layout_about_me_dot1_items);
        layout_about_me_dot1_items.setVisibility(View.GONE);
        img_about_me_dot1s = new ImageView[8];
        img_about_me_dot1_title = (ImageView) this.findViewById(R.id.img_about_me_dot1_title);
        img_about_me_dot1s[0] = (ImageView) this.findViewById(R.id.img_about_me_dot1_show1);
        img_about_me_dot1s[1] = (ImageView) this.findViewById(R.id.img_about_me_dot1_show2);
        img_about_me_dot1s[2] = (ImageView) this.findViewById(R.id.img_about_me_dot1_show3);
        img_about_me_dot1s[3] = (ImageView) this.findViewById(R.id.img_about_me_dot1_show4);
        img_about_me_dot1s[4] = (ImageView) this.findViewById(R.id.img_about_me_dot1_show5);
        img_about_me_dot1s[5] = (ImageView) this.findViewById(R.id.img_about_me_dot1_show8);
        img_about_me_dot1s[6] = (ImageView) this.findViewById(R.id.img_about_me_dot1_show6);
        img_about_me_dot1s[7] = (ImageView) this.findViewById(R.id.img_about_me_dot1_show7);

        img_about_me_dot1_text_1_back = (ImageView) this.findViewById(R.id.img_about_me_dot1_text_1_back);
        img_about_me_dot1_text_2_next = (ImageView) this.findViewById(R.id.img_about_me_dot1_text_2_next);
        img_about_me_dot1_text_1_back.setEnabled(true);
        img_about_me_dot1_text_2_next.setEnabled(true);
        img_about_me_dot1_text_1 = (SelfTextView) this.findViewById(R.id.img_about_me_dot1_text_1);
        img_about_me_dot1_text_2 = (SelfTextView) this.findViewById(R.id.img_about_me_dot1_text_2);
        img_about_me_dot1_text_3 = (SelfTextView) this.findViewById(R.id.img_about_me_dot1_text_3);

        img_about_me_dot_big = (ImageView) this.findViewById(R.id.img_about_me_dot_big);
        img_about_me_dot_big.setVisibility(View.GONE);

        layout_welcome_random_page = (RelativeLayout) this.findViewById(R.id.layout_welcome_random_page);
        img_welcome_random = (ImageView) this.findViewById(R.id.img_welcome_random);
        layout_welcome_random_page.setVisibility(View.GONE);
    }

    private void setListener() {
        btn_back.setOnClickListener(this);
        btn_home.setOnClickListener(this);
        img_welcome_page_more.setOnClickListener(this);
        img_welcome_page_back.setOnClickListener(this);
        findViewById(R.id.img_sales_about_me_bg).setOnClickListener(this);
        findViewById(R.id.img_sales_about_me_bg_2).setOnClickListener(this);
        findViewById(R.id.btn_welcome_console_highlights).setOnClickListener(this);
        findViewById(R.id.img_sales_about_me_body_craft).setOnClickListener(this);
        findViewById(R.id.img_sales_about_me_all_consoles).setOnClickListener(this);
        findViewById(R.id.btn_welcome_hdmi).setOnClickListener(this);

        img_about_me_dot1_lcd.setOnClickListener(this);
        img_about_me_dot1_text_1_back.setOnClickListener(this);
        img_about_me_dot1_text_2_next.setOnClickListener(this);
        for (ImageView img : img_about_me_dot1s) {
            img.setOnClickListener(this);
        }
        // Setting the listener also makes the overlay clickable, and ENTER_SLEEP turns that off
        // again.
        layout_welcome_random_page.setOnClickListener(this);
        img_welcome_random.setOnClickListener(this);
    }

    private void loadSales() {
        // Only one loader runs at a time. Because releaseQuitProc is the only place that nulls
        // loadThread, loading is never started a second time.
        if (loadThread != null) {
            return;
        }
        loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    salesMaps = Collections.synchronizedMap(new ArrayMap<String, Bitmap>());

                    filePath = Storage.EXTERNAL + "/sales";
                    String curPath;
                    // Substring match on the language code picks the folder: "zh" reads from
                    // /sales/cn/, "es" from /sales/esp/, "fr" from /sales/fr/, and "en" or
                    // anything else from /sales/us/.
                    if (language.indexOf("en") > -1) {
                        curPath = filePath + "/us/";
                    } else if (language.indexOf("zh") > -1) {
                        curPath = filePath + "/cn/";
                    } else if (language.indexOf("es") > -1) {
                        curPath = filePath + "/esp/";
                    } else if (language.indexOf("fr") > -1) {
                        curPath = filePath + "/fr/";
                    } else {
                        curPath = filePath + "/us/";
                    }

                    String path;
                    File file;
                    Bitmap bitmap;
                    for(int i = 0; i < 5; ++i){
                        path = curPath + CTConstant.salesFileNames[i];
                        file = new File(path);
                        // Missing files are skipped without an entry, so setUpUi and showDotImg
                        // fall back to bundled drawables for them.
                        if(file.exists()){//文件存在
                            bitmap  = BitmapFactory.decodeFile(file.getPath());
                            salesMaps.put(CTConstant.salesFileNames[i], bitmap);
                        }
                    }
                    // Each batch message is sent only after its files are in salesMaps, so the
                    // handler's setUpUi call for that batch sees them.
                    handler.sendEmptyMessage(LOAD_P1_FINISH);
                    for(int i = 5; i < 9; ++i){
                        path = curPath + CTConstant.salesFileNames[i];
                        file = new File(path);
                        if(file.exists()){//文件存在
                            bitmap  = BitmapFactory.decodeFile(file.getPath());
                            salesMaps.put(CTConstant.salesFileNames[i], bitmap);
                        }
                    }
                    handler.sendEmptyMessage(LOAD_P2_FINISH);
                    for(int i = 9; i < 27; ++i){
                        path = curPath + CTConstant.salesFileNames[i];
                        file = new File(path);
                        if(file.exists()){//文件存在
                            bitmap  = BitmapFactory.decodeFile(file.getPath());
                            salesMaps.put(CTConstant.salesFileNames[i], bitmap);
                        }
                    }
                    handler.sendEmptyMessage(LOAD_P3_FINISH);
                    Log.d(TAG,"---------------------LOAD_P3_FINISH  " + curPath);
                    for(int i = 27; i < CTConstant.salesFileNames.length; ++i){
                        path = curPath + CTConstant.salesFileNames[i];
                        file = new File(path);
                        if(file.exists()){//文件存在
                            bitmap  = BitmapFactory.decodeFile(file.getPath());
                            salesMaps.put(CTConstant.salesFileNames[i], bitmap);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG,"==========LOAD_ERROR==================");
                    handler.sendEmptyMessage(LOAD_ERROR);
                }
            }
        });
        loadThread.start();
    }


    private void setUpUi(int type) {
        // Type 1 fills the welcome page from names 0 to 4: bikes use 0 and 1, ellipticals use 2
        // and 3, and both use 4. Type 2 fills about-me from 5 and 6 for bikes or 7 and 8 for
        // ellipticals. Any other type fills the grid from 9 to 18. Any exception sends LOAD_ERROR.
        try {
            if (type == 1) {
                if(StorageParam.getDeviceType(mContext) == CTConstant.Device.U1000.ordinal() ||
                        StorageParam.getDeviceType(mContext) == CTConstant.Device.R1000.ordinal() ){
                    setGUIImg(img_welcome_page_more, salesMaps.get(CTConstant.salesFileNames[0]), R.drawable.img_welcome_bike_1);
                    setGUIImg(img_welcome_page_back, salesMaps.get(CTConstant.salesFileNames[1]), R.drawable.img_welcome_bike_2);
                } else {
                    setGUIImg(img_welcome_page_more, salesMaps.get(CTConstant.salesFileNames[2]), R.drawable.img_welcome_elliptical_1);
                    setGUIImg(img_welcome_page_back, salesMaps.get(CTConstant.salesFileNames[3]), R.drawable.img_welcome_elliptical_2);
                }
                setGUIImg(img_welcome_page_3, salesMaps.get(CTConstant.salesFileNames[4]), R.drawable.img_welcome_3);
            } else if (type == 2) {
                if(StorageParam.getDeviceType(mContext) == CTConstant.Device.U1000.ordinal() ||
                        StorageParam.getDeviceType(mContext) == CTConstant.Device.R1000.ordinal() ){
                    img_sales_about_me_title.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.img_welcome_touch_bike_1));
                    setGUIImg(img_sales_about_me_bg, salesMaps.get(CTConstant.salesFileNames[5]), R.drawable.img_welcome_touch_bike_r1000);
                    setGUIImg(img_sales_about_me_bg_2, salesMaps.get(CTConstant.salesFileNames[6]), R.drawable.img_welcome_touch_bike_u1000);
                } else {
                    img_sales_about_me_title.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.img_welcome_touch_elliptical_1));
                    setGUIImg(img_sales_about_me_bg, salesMaps.get(CTConstant.salesFileNames[7]), R.drawable.img_welcome_touch_elliptical_e1000);
                    setGUIImg(img_sales_about_me_bg_2, salesMaps.get(CTConstant.salesFileNames[8]), R.drawable.img_welcome_touch_elliptical_e1200);
                }
            } else {
                setGUIImg(img_about_me_dot1_title, salesMaps.get(CTConstant.salesFileNames[9]), R.drawable.img_welcome_learn_5);

                setGUIImg(img_about_me_dot1s[0], salesMaps.get(CTConstant.salesFileNames[10]), R.drawable.btn_welcome_learn_5_1);
                setGUIImg(img_about_me_dot1s[1], salesMaps.get(CTConstant.salesFileNames[11]), R.drawable.btn_welcome_learn_5_2);
                setGUIImg(img_about_me_dot1s[2], salesMaps.get(CTConstant.salesFileNames[12]), R.drawable.btn_welcome_learn_5_3);
                setGUIImg(img_about_me_dot1s[3], salesMaps.get(CTConstant.salesFileNames[13]), R.drawable.btn_welcome_learn_5_4);
                setGUIImg(img_about_me_dot1s[4], salesMaps.get(CTConstant.salesFileNames[14]), R.drawable.btn_welcome_learn_5_5);

                if(StorageParam.getDeviceType(mContext) == CTConstant.Device.U1000.ordinal() ||
                        StorageParam.getDeviceType(mContext) == CTConstant.Device.R1000.ordinal() ){
                    // Slot 5 holds show8, so it takes the device-specific name 17 or 18, while
                    // slots 6 and 7 (show6 and show7) take 15 and 16.
                    setGUIImg(img_about_me_dot1s[5], salesMaps.get(CTConstant.salesFileNames[17]), R.drawable.btn_welcome_learn_5_8_bike);
                } else {
                    setGUIImg(img_about_me_dot1s[5], salesMaps.get(CTConstant.salesFileNames[18]), R.drawable.btn_welcome_learn_5_8_elliptical);
                }
                setGUIImg(img_about_me_dot1s[6], salesMaps.get(CTConstant.salesFileNames[15]), R.drawable.btn_welcome_learn_5_6);
                setGUIImg(img_about_me_dot1s[7], salesMaps.get(CTConstant.salesFileNames[16]), R.drawable.btn_welcome_learn_5_7);

            }

        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(LOAD_ERROR);
        }
    }

    /**
     * Uses the loaded bitmap when present, otherwise the bundled drawable, so each view shows an
     * image whether or not its file exists.
     */
    private void setGUIImg(ImageView img, Bitmap bitmap, int drawable) {
        if (bitmap == null) {
            img.setImageDrawable(ContextCompat.getDrawable(mContext,drawable));
        } else {
            img.setImageBitmap(bitmap);
        }
    }

    /**
     * Detail view shared by the about-me items, the LCD button and the highlights. The grid is
     * hidden so Back can tell the detail layer is on top.
     */
    private void showDotImg(int drawable, Bitmap bitmap) {
        if (layout_about_me_dot1_items.getVisibility() == View.VISIBLE) {
            layout_about_me_dot1_items.setVisibility(View.GONE);
        }
        if (bitmap == null) {
            img_about_me_dot_big.setImageDrawable(ContextCompat.getDrawable(mContext,drawable));
        } else {
            img_about_me_dot_big.setImageBitmap(bitmap);
        }
        img_about_me_dot_big.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the array index for Back and Next, and shows the text views. Index 0 hides and
     * disables Back, index 7 hides and disables Next, and indexes 1 to 6 show both.
     */
    private void setImg_about_me_dot1(int i) {
        img_about_me_dot1_num = i;
        if (i == 0) {
            img_about_me_dot1_text_1_back.setEnabled(false);
            img_about_me_dot1_text_2_next.setEnabled(true);

            img_about_me_dot1_text_1_back.setVisibility(View.GONE);
            img_about_me_dot1_text_2_next.setVisibility(View.VISIBLE);
        } else if (i == 7) {
            img_about_me_dot1_text_1_back.setEnabled(true);
            img_about_me_dot1_text_2_next.setEnabled(false);

            img_about_me_dot1_text_1_back.setVisibility(View.VISIBLE);
            img_about_me_dot1_text_2_next.setVisibility(View.GONE);
        } else {
            img_about_me_dot1_text_1_back.setEnabled(true);
            img_about_me_dot1_text_2_next.setEnabled(true);

            img_about_me_dot1_text_1_back.setVisibility(View.VISIBLE);
            img_about_me_dot1_text_2_next.setVisibility(View.VISIBLE);
        }
        img_about_me_dot1_text_1.setVisibility(View.VISIBLE);
        img_about_me_dot1_text_2.setVisibility(View.VISIBLE);
        img_about_me_dot1_text_3.setVisibility(View.VISIBLE);
    }

    private void startTimer(){
        // Closing before starting makes each call restart the full ten minutes instead of adding a
        // second countdown.
        waiteTimer.closeTimer();
        waiteTimer.startTimer(SLEEP_TIME_VALUE, this);
    }

    private void stopTimer(){
        waiteTimer.closeTimer();
    }

    private void randomImage(){

        // Picks r from 0 to max_sale_len minus 1, and shows the loaded bitmap for
        // randomWelcomePage[r] or else baseDrawable[r]. The null check on salesMaps covers a call
        // made before the load thread has created the map.
        int r = random.nextInt(max_sale_len);
        if(salesMaps != null && salesMaps.get(CTConstant.randomWelcomePage[r]) != null){ // 图片加载到时
            img_welcome_random.setImageBitmap(salesMaps.get(CTConstant.randomWelcomePage[r]));
        } else {
            img_welcome_random.setImageDrawable(ContextCompat.getDrawable(mContext,baseDrawable[r]));
        }

        layout_welcome_random_page.setVisibility(View.VISIBLE);
        img_welcome_random.setVisibility(View.VISIBLE);

        if (handler != null) {
            // Schedules the next step. The chain continues only while the handler finds playNow
            // true.
            handler.sendEmptyMessageDelayed(RANDOM_IMG, 5000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the idle countdown while paused. Nothing in this class restarts it on resume, so
        // it starts again at the next click, touch, wake or LOAD_P3_FINISH.
        stopTimer();
    }
}

/*
 * Shows up to ten saved favorite workout programs for the current user, and either saves the run
 * just finished into one of them or starts a saved one. In summary mode (the is_summary extra),
 * tapping a slot may first ask whether to overwrite an occupied slot, then opens that slot's name
 * field. Pressing Done captures the name, and saveFavorite writes a FavoriteDB row plus
 * RunningDataDB rows taken from RunningDataManager. In normal mode, tapping an occupied slot
 * selects it, and btn_start or btn_media call startRun, which copies the row back into
 * RunningDataManager and UserInfoManager and opens the matching running activity. Slot index i is
 * shared by includes, tv_names, chartViews and favoriteDBs.get(i). A CustomTimer, restarted on
 * resume and on every click, asks for sleep after ten idle minutes while curRpm is zero.
 */
package com.galronor.treadmill.userActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galronor.treadmill.BaseActivity;
import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.db.FavoriteDB;
import com.galronor.treadmill.db.RunningDataDB;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.manager.UserInfoManager;
import com.galronor.treadmill.modeSelectActivity.MediaSelectActivity;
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
import com.galronor.treadmill.runningActivity.virtualScenes.VirtualScenesRunningActivity;
import com.galronor.treadmill.util.CustomTimer;
import com.galronor.treadmill.util.ImageUtil;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.SafeKeyTimer;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.UnitUtil;
import com.galronor.treadmill.widget.ActionModeCallbackInterceptor;
import com.galronor.treadmill.widget.LineChartView;
import com.galronor.treadmill.widget.RoundImageView;
import com.galronor.treadmill.widget.SelfTextView;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

/**
 * Acts as the click listener for every button and slot, the editor-action listener for the ten
 * name fields, and the callback of the idle CustomTimer; onCmdEvent and errorEventPro are
 * overridden hardware and error callbacks.
 */
public class FavoriteActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener,CustomTimer.TimerCallBack {
    //控件区域
    //上部说明区域
    private SelfTextView tv_tip,tv_explain,tv_media_explain,tv_user_name;
    /**
     * Hidden in summary mode; in normal mode both start disabled and are enabled by selected only
     * after an occupied slot is picked, with btn_media kept disabled for virtual-scene programs.
     */
    private ImageView btn_start,btn_media;

    /**
     * Shown only in summary mode; setType(-1) is used for a built-in avatar and setType(0) for an
     * image loaded from the user's stored path.
     */
    private RoundImageView img_head;
    /**
     * Read once in init from the is_summary extra, defaulting to false; it decides whether slot
     * taps save the current run or launch a saved one, and whether onResume obtains imm.
     */
    private boolean isSummary;
    //10个子项目
    private View  include_1,include_2,include_3,include_4,include_5,include_6,include_7,include_8,include_9,include_10;
    /**
     * Slot containers indexed 0 to 9; includes[i], tv_names[i] and chartViews[i] belong to the
     * same on-screen slot, and index i also addresses favoriteDBs.get(i).
     */
    private View[] includes = new View[10];
    private EditText tv_favorite_name_1,tv_favorite_name_2,tv_favorite_name_3,tv_favorite_name_4,tv_favorite_name_5,tv_favorite_name_6,tv_favorite_name_7,tv_favorite_name_8,tv_favorite_name_9,tv_favorite_name_10;
    private LineChartView min_chart_view_1,min_chart_view_2,min_chart_view_3,min_chart_view_4,min_chart_view_5,min_chart_view_6,min_chart_view_7,min_chart_view_8,min_chart_view_9,min_chart_view_10;
    /**
     * Mini charts per slot, in the same order as includes; each draws the incline list of the row
     * shown in that slot.
     */
    private LineChartView[] chartViews = new LineChartView[10];
    /**
     * Name fields per slot; a field being enabled marks its slot as holding a saved program or as
     * the one currently being named.
     */
    private EditText[] tv_names = new EditText[10];
    private ImageView img_unit_1,img_unit_2,img_unit_3,img_unit_4,img_unit_5,img_unit_6,img_unit_7,img_unit_8,img_unit_9,img_unit_10;
    //弹窗
    private RelativeLayout rl_program_overwrite,rl_saved;

    //逻辑
    private int oldInx = -1;//上一个已经被选择的序号
    /**
     * Slot chosen for saving in summary mode; saveFavorite updates the existing row when this is
     * below favoriteDBs.size(), and inserts a new row when it is -1 or points at an empty slot.
     */
    private int currIdx = -1;//当前选中状态
    /**
     * Set only after every database write in saveFavorite succeeds, so further slot taps are
     * ignored during the three seconds before the screen closes.
     */
    private boolean isSave = false;//是否已经保存了数据
    /**
     * Fetched only in summary mode and left null otherwise, which is why onPause checks it before
     * hiding the keyboard.
     */
    private InputMethodManager imm;//键盘管理类
    /**
     * Built-in avatars; init fills indices 0 to 5, and a numeric head path is used directly as the
     * index into this array.
     */
    private Drawable heardImg[] = new Drawable[7];//用户头像

    //数据区域
    private List<FavoriteDB> favoriteDBs = new ArrayList<>();//从数据库读取的保存的运动模式
    /**
     * Text of the name field that sent Done, captured in onEditorAction immediately before
     * saveFavorite stores it on the row.
     */
    private String modeName = null;
    /**
     * init must run before getDataFromSql, because loading the saved rows writes into tv_names and
     * chartViews, which init fills.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_favorite);
        init();
        getDataFromSql();//从数据库获取保存的运动模式，并刷新界面
    }

    /**
     * The keyboard manager is needed only for naming slots in summary mode; the idle countdown
     * restarts each time the screen returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isSummary){
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        startTimer();
    }

    /**
     * Hides any open soft keyboard and stops the idle countdown, so no sleep message is sent while
     * the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if ( null != imm  ) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),0);
        }
        stopTimer();
    }

    /**
     * Binds all views, switches the header between the summary and normal layouts, fills the
     * per-slot arrays, wires every listener and picks the speed unit image from isMetric.
     */
    private void init(){
        heardImg[0] = resoutcesToDrawable(R.drawable.btn_favorite_user_1);
        heardImg[1] = resoutcesToDrawable(R.drawable.btn_favorite_user_2);
        heardImg[2] = resoutcesToDrawable(R.drawable.btn_favorite_user_3);
        heardImg[3] = resoutcesToDrawable(R.drawable.btn_favorite_user_4);
        heardImg[4] = resoutcesToDrawable(R.drawable.btn_favorite_user_5);
        heardImg[5] = resoutcesToDrawable(R.drawable.btn_favorite_user_6);

        //上部区域赋值
        tv_tip = (SelfTextView) findViewById(R.id.tv_tip);
        tv_explain = (SelfTextView) findViewById(R.id.tv_explain);
        tv_media_explain = (SelfTextView) findViewById(R.id.tv_media_explain);
        btn_start = (ImageView) findViewById(R.id.btn_start);
        btn_media = (ImageView) findViewById(R.id.btn_media);
        img_head = (RoundImageView) findViewById(R.id.img_head);
        tv_user_name = (SelfTextView) findViewById(R.id.tv_user_name);


        //判断是否是摘要页面
        isSummary = getIntent().getBooleanExtra("is_summary",false);
        if (isSummary){//摘要页面
            //调整界面及值
            String imgPath = UserInfoManager.getInstance().getmHeadPath();//用户头像路径
            //判断图片名是否为数字，若为数字，则为程序自带的头像
            try {
                //程序自带的头像
                if (!StringUtil.isNullOrEmpty(imgPath)) {
                    // Integer.valueOf throws NumberFormatException for a non-numeric path, which
                    // moves control to the catch branch that loads a custom image; for example a
                    // path of 3 shows heardImg[3] with type -1. A null or empty path skips both
                    // branches and leaves the view's layout image.
                    int imgId = Integer.valueOf(imgPath);
                    img_head.setType(-1);
                    img_head.setImageDrawable(heardImg[imgId]);
                }
            } catch (NumberFormatException e){
                //用户自己上传的头像
                Drawable drawable;
                // A custom image gets a 120 by 120 size and a larger top margin from dimension
                // resources; the layout params must be set back on the view to take effect.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) img_head.getLayoutParams();
                layoutParams.width = getResources().getDimensionPixelSize(R.dimen.dp_px_120_x);
                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.dp_px_120_x);
                layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_px_878_y);
                img_head.setLayoutParams(layoutParams);
                // The drawable is loaded from the stored path by ImageUtil, and setType(0) tells
                // the RoundImageView that it shows a user image.
                drawable = ImageUtil.getDrawable(this, imgPath);
                img_head.setType(0);
                img_head.setImageDrawable(drawable);
            }

            // Summary mode replaces the start and media controls and their explanations with the
            // user's avatar and name.
            tv_tip.setText(getString(R.string.user_favorite_hint_2));
            tv_explain.setVisibility(View.GONE);
            btn_start.setVisibility(View.GONE);
            tv_media_explain.setVisibility(View.GONE);
            btn_media.setVisibility(View.GONE);

            img_head.setVisibility(View.VISIBLE);
            tv_user_name.setText(UserInfoManager.getInstance().getmUserName());
            tv_user_name.setVisibility(View.VISIBLE);
        }else {//不是摘要页面
            tv_tip.setText(getString(R.string.user_favorite_hint_1));
            tv_explain.setVisibility(View.VISIBLE);
            tv_media_explain.setVisibility(View.VISIBLE);
            // Both buttons start disabled, and listeners are attached only in normal mode, so in
            // summary mode these hidden buttons have no click listener at all.
            btn_start.setEnabled(false);
            btn_start.setOnClickListener(this);
            btn_media.setEnabled(false);
            btn_media.setOnClickListener(this);

            // Normal mode hides the avatar and name that only the summary layout uses.
            img_head.setVisibility(View.GONE);
            tv_user_name.setVisibility(View.GONE);
        }

        //所有子项目赋值
        include_1 = findViewById(R.id.include_1);
        include_2 = findViewById(R.id.include_2);
        include_3 = findViewById(R.id.include_3);
        include_4 = findViewById(R.id.include_4);
        include_5 = findViewById(R.id.include_5);
        include_6 = findViewById(R.id.include_6);
        include_7 = findViewById(R.id.include_7);
        include_8 = findViewById(R.id.include_8);
        include_9 = findViewById(R.id.include_9);
        include_10 = findViewById(R.id.include_10);
        //includes初始化
        includes[0] = include_1;
        includes[1] = include_2;
        includes[2] = include_3;
        includes[3] = include_4;
        includes[4] = include_5;
        includes[5] = include_6;
        includes[6] = include_7;
        includes[7] = include_8;
        includes[8] = include_9;
        includes[9] = include_10;

        min_chart_view_1 = (LineChartView) include_1.findViewById(R.id.min_chart_view);
        // Every slot layout reuses the same child ids, so each lookup is scoped to that slot's
        // include view instead of the whole activity.
        tv_favorite_name_1 = (EditText) include_1.findViewById(R.id.tv_favorite_name);
        tv_favorite_name_2 = (EditText) include_2.findViewById(R.id.tv_favorite_name);
        tv_favorite_name_3 = (EditText) include_3.findViewById(R.id.tv_favorite_name);
        tv_favorite_name_4 = (EditText) include_4.findViewById(R.id.tv_favorite_name);
        tv_favorite_name_5 = (EditText) include_5.findViewById(R.id.tv_favorite_name);
        tv_favorite_name_6 = (EditText) include_6.findViewById(R.id.tv_favorite_name);
        tv_favorite_name_7 = (EditText) include_7.findViewById(R.id.tv_favorite_name);
        tv_favorite_name_8 = (EditText) include_8.findViewById(R.id.tv_favorite_name);
        tv_favorite_name_9 = (EditText) include_9.findViewById(R.id.tv_favorite_name);
        tv_favorite_name_10 = (EditText) include_10.findViewById(R.id.tv_favorite_name);

        min_chart_view_1 = (LineChartView) include_1.findViewById(R.id.min_chart_view);
        min_chart_view_2 = (LineChartView) include_2.findViewById(R.id.min_chart_view);
        min_chart_view_3 = (LineChartView) include_3.findViewById(R.id.min_chart_view);
        min_chart_view_4 = (LineChartView) include_4.findViewById(R.id.min_chart_view);
        min_chart_view_5 = (LineChartView) include_5.findViewById(R.id.min_chart_view);
        min_chart_view_6 = (LineChartView) include_6.findViewById(R.id.min_chart_view);
        min_chart_view_7 = (LineChartView) include_7.findViewById(R.id.min_chart_view);
        min_chart_view_8 = (LineChartView) include_8.findViewById(R.id.min_chart_view);
        min_chart_view_9 = (LineChartView) include_9.findViewById(R.id.min_chart_view);
        min_chart_view_10 = (LineChartView) include_10.findViewById(R.id.min_chart_view);


        img_unit_1 = (ImageView) include_1.findViewById(R.id.img_unit);
        img_unit_2 = (ImageView) include_2.findViewById(R.id.img_unit);
        img_unit_3 = (ImageView) include_3.findViewById(R.id.img_unit);
        img_unit_4 = (ImageView) include_4.findViewById(R.id.img_unit);
        img_unit_5 = (ImageView) include_5.findViewById(R.id.img_unit);
        img_unit_6 = (ImageView) include_6.findViewById(R.id.img_unit);
        img_unit_7 = (ImageView) include_7.findViewById(R.id.img_unit);
        img_unit_8 = (ImageView) include_8.findViewById(R.id.img_unit);
        img_unit_9 = (ImageView) include_9.findViewById(R.id.img_unit);
        img_unit_10 = (ImageView) include_10.findViewById(R.id.img_unit);
        
        //点击选择不同项目
        findViewById(R.id.include_1).setOnClickListener(this);
        findViewById(R.id.include_2).setOnClickListener(this);
        findViewById(R.id.include_3).setOnClickListener(this);
        findViewById(R.id.include_4).setOnClickListener(this);
        findViewById(R.id.include_5).setOnClickListener(this);
        findViewById(R.id.include_6).setOnClickListener(this);
        findViewById(R.id.include_7).setOnClickListener(this);
        findViewById(R.id.include_8).setOnClickListener(this);
        findViewById(R.id.include_9).setOnClickListener(this);
        findViewById(R.id.include_10).setOnClickListener(this);

        //所有图形集合
        chartViews[0] = min_chart_view_1;
        chartViews[1] = min_chart_view_2;
        chartViews[2] = min_chart_view_3;
        chartViews[3] = min_chart_view_4;
        chartViews[4] = min_chart_view_5;
        chartViews[5] = min_chart_view_6;
        chartViews[6] = min_chart_view_7;
        chartViews[7] = min_chart_view_8;
        chartViews[8] = min_chart_view_9;
        chartViews[9] = min_chart_view_10;
        // Each mini chart is made non-clickable; slot selection is handled by the container's
        // listener instead.
        for (LineChartView chartView : chartViews){
            chartView.setClickAble(false);
        }
        //所有可输入内容的EditText集合
        tv_names[0] = tv_favorite_name_1;
        tv_names[1] = tv_favorite_name_2;
        tv_names[2] = tv_favorite_name_3;
        tv_names[3] = tv_favorite_name_4;
        tv_names[4] = tv_favorite_name_5;
        tv_names[5] = tv_favorite_name_6;
        tv_names[6] = tv_favorite_name_7;
        tv_names[7] = tv_favorite_name_8;
        tv_names[8] = tv_favorite_name_9;
        tv_names[9] = tv_favorite_name_10;

        //弹窗代码添加
        rl_program_overwrite = (RelativeLayout) findViewById(R.id.rl_program_overwrite);
        rl_saved = (RelativeLayout) findViewById(R.id.rl_saved);

        //所有输入单元监听
        for (EditText editText : tv_names){
            // Every name field reports keyboard actions to onEditorAction, where only Done
            // triggers a save.
            editText.setOnEditorActionListener(this);
            //解决长按复制粘贴问题
            editText.setLongClickable(false);
            // With long click and text selection off, and the interceptor installed below, a long
            // press on a name field does not open the copy and paste menu.
            editText.setTextIsSelectable(false);
        }

        //弹窗按钮添加监听
        findViewById(R.id.btn_pop_yes).setOnClickListener(this);
        findViewById(R.id.btn_pop_no).setOnClickListener(this);

        //标题栏返回与home
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_home).setOnClickListener(this);

        // isMetric is an inherited flag; it picks the km or mile speed scale image, applied to all
        // ten slots alike.
        if (isMetric){
            img_unit_1.setImageResource(R.drawable.img_sportmode_profile_speed_calibration_km_1);
            img_unit_2.setImageResource(R.drawable.img_sportmode_profile_speed_calibration_km_1);
            img_unit_3.setImageResource(R.drawable.img_sportmode_profile_speed_calibration_km_1);
            img_unit_4.setImageResource(R.drawable.img_sportmode_profile_speed_calibration_km_1);
            img_unit_5.setImageResource(R.drawable.img_sportmode_profile_speed_calibration_km_1);
            img_unit_6.setImageResource(R.drawable.img_sportmode_profile_speed_calibration_km_1);
            img_unit_7.setImageResource(R.drawable.img_sportmode_profile_speed_calibration_km_1);
            img_unit_8.setImageResource(R.drawable.img_sportmode_profile_speed_calibration_km_1);
            img_unit_9.setImageResource(R.drawable.img_sportmode_profile_speed_calibration_km_1);
            img_unit_10.setImageResource(R.drawable.img_sportmode_profile_speed_calibration_km_1);

        }else {
            img_unit_1.setImageResource(R.drawable.img_sportmode_profile_speed_calibration_mile_1);
            img_unit_2.setImageResource(R.drawable.img_sportmode_profile_speed_calibration_mile_1);
            img_unit_3.setImageResource(R.drawable.img_sportmode_profile_speed_calibration_mile_1);
            img_unit_4.setImageResource(R.drawable.img_sportmode_profile_speed_calibration_mile_1);
            img_unit_5.setImageResource(R.drawable.img_sportmode_profile_speed_calibration_mile_1);
            img_unit_6.setImageResource(R.drawable.img_sportmode_profile_speed_calibration_mile_1);
            img_unit_7.setImageResource(R.drawable.img_sportmode_profile_speed_calibration_mile_1);
            img_unit_8.setImageResource(R.drawable.img_sportmode_profile_speed_calibration_mile_1);
            img_unit_9.setImageResource(R.drawable.img_sportmode_profile_speed_calibration_mile_1);
            img_unit_10.setImageResource(R.drawable.img_sportmode_profile_speed_calibration_mile_1);
        }


        // One interceptor instance is shared as both the selection and insertion action-mode
        // callback of all ten name fields.
        ActionModeCallbackInterceptor interceptor = new ActionModeCallbackInterceptor();
        tv_favorite_name_1.setCustomSelectionActionModeCallback(interceptor);
        tv_favorite_name_1.setCustomInsertionActionModeCallback(interceptor);
        tv_favorite_name_2.setCustomSelectionActionModeCallback(interceptor);
        tv_favorite_name_2.setCustomInsertionActionModeCallback(interceptor);
        tv_favorite_name_3.setCustomSelectionActionModeCallback(interceptor);
        tv_favorite_name_3.setCustomInsertionActionModeCallback(interceptor);
        tv_favorite_name_4.setCustomSelectionActionModeCallback(interceptor);
        tv_favorite_name_4.setCustomInsertionActionModeCallback(interceptor);
        tv_favorite_name_5.setCustomSelectionActionModeCallback(interceptor);
        tv_favorite_name_5.setCustomInsertionActionModeCallback(interceptor);
        tv_favorite_name_6.setCustomSelectionActionModeCallback(interceptor);
        tv_favorite_name_6.setCustomInsertionActionModeCallback(interceptor);
        tv_favorite_name_7.setCustomSelectionActionModeCallback(interceptor);
        tv_favorite_name_7.setCustomInsertionActionModeCallback(interceptor);
        tv_favorite_name_8.setCustomSelectionActionModeCallback(interceptor);
        tv_favorite_name_8.setCustomInsertionActionModeCallback(interceptor);
        tv_favorite_name_9.setCustomSelectionActionModeCallback(interceptor);
        tv_favorite_name_9.setCustomInsertionActionModeCallback(interceptor);
        tv_favorite_name_10.setCustomSelectionActionModeCallback(interceptor);
        tv_favorite_name_10.setCustomInsertionActionModeCallback(interceptor);
    }


    /**
     * 从数据库读取并显示最终数据
     */
    private void getDataFromSql(){
        // Loads this user's rows by user_id and fills slots from 0 in query order, so slot i shows
        // favoriteDBs.get(i); slots past the row count keep their layout defaults and stay as they
        // are.
        favoriteDBs = LitePal.where("user_id = ?",String.valueOf(UserInfoManager.getInstance().getUserId())).find(FavoriteDB.class);
        //从数据库获取当前用户保存的个性化程序
        if (null == favoriteDBs || favoriteDBs.size() <1){//之前没有保存的值
        }else {//有保存的值
            for (int i = 0;i < favoriteDBs.size();i ++){
                FavoriteDB myFavoriteDB = favoriteDBs.get(i);
                // A null or empty name is shown as PROGRAM followed by the one-based position, so
                // the third row reads PROGRAM3.
                if (null == myFavoriteDB.getName() || "".equals(myFavoriteDB.getName())){
                    tv_names[i].setText("PROGRAM"+(i+1));
                }else {
                    tv_names[i].setText(myFavoriteDB.getName());
                }
                // Enabling the field marks the slot as occupied; showInput later relies on the row
                // count, not on this flag, to decide which fields to clear.
                tv_names[i].setEnabled(true);
                // The chart is given the row's incline list, and postInvalidate asks it to redraw.
                chartViews[i].setLevelList(myFavoriteDB.getInclineList());
                chartViews[i].postInvalidate();
            }
        }
    }

    /**
     * 根据ID从数据库读数据，并刷新界面
     * @param id
     * @param idx
     */
    private void getDataAndRefresh(int id,int idx){
        // Refreshes one slot from a single row looked up by primary key; list.get(0) needs that id
        // to exist. Only a null name falls back to PROGRAM plus idx+1, so an empty name shows as
        // blank here.
        List<FavoriteDB> list =  LitePal.where("id = ?",String.valueOf(id)).find(FavoriteDB.class);
        FavoriteDB myFavoriteDB = list.get(0);
        if (null == myFavoriteDB.getName()){
            tv_names[idx].setText("PROGRAM"+(idx+1));
        }else {
            tv_names[idx].setText(myFavoriteDB.getName());
        }
        tv_names[idx].setEnabled(true);
        chartViews[idx].setLevelList(myFavoriteDB.getInclineList());
        chartViews[idx].postInvalidate();
    }

    /**
     * 保存用户个性化运动模式至数据库
     */
    private void saveFavorite(){
        // Builds a new row for the current user from the target values RunningDataManager still
        // holds from the run being summarized; float values pass through UnitUtil.getDoubleByFloat
        // before being stored as doubles.
        FavoriteDB favoriteDB = new FavoriteDB(UserInfoManager.getInstance().getUserId());

        favoriteDB.setAge(RunningDataManager.getInstance().age);
        favoriteDB.setHeight(UnitUtil.getDoubleByFloat(RunningDataManager.getInstance().height));
        favoriteDB.setWeight(UnitUtil.getDoubleByFloat(RunningDataManager.getInstance().weight));
        favoriteDB.setType(RunningDataManager.getInstance().mRunMode);
        // Float.valueOf(...).longValue() drops the fractional part, so a target time of 1799.9 is
        // stored as 1799.
        favoriteDB.setTime(Float.valueOf(RunningDataManager.getInstance().targetTime).longValue());//时间
        favoriteDB.setHrc(RunningDataManager.getInstance().targetHrc);//心率
        favoriteDB.setCalories(UnitUtil.getDoubleByFloat(RunningDataManager.getInstance().targetCalorie));//卡路里
        favoriteDB.setDistance(UnitUtil.getDoubleByFloat(RunningDataManager.getInstance().targetDistance));//距离
        favoriteDB.setMax_speed(UnitUtil.getDoubleByFloat(RunningDataManager.getInstance().maxSpeed));//hrcs，运动的极限速度
        favoriteDB.setStarting_speed(UnitUtil.getDoubleByFloat(RunningDataManager.getInstance().startingSpeed));//intervals,初始速度
        favoriteDB.setMax_incline(RunningDataManager.getInstance().maxIncline);//intervals，最大坡度，也是hill的最大坡度
        favoriteDB.setGender(RunningDataManager.getInstance().gender);//性别
        favoriteDB.setWork_time(RunningDataManager.getInstance().workTime);//运动时间
        favoriteDB.setWork_speed(UnitUtil.getDoubleByFloat(RunningDataManager.getInstance().workSpeed));//运动速度
        favoriteDB.setWork_incline(UnitUtil.getDoubleByFloat(RunningDataManager.getInstance().workIncline));//运动坡度
        favoriteDB.setRest_time(RunningDataManager.getInstance().restTime);//休息时间
        favoriteDB.setRest_speed(UnitUtil.getDoubleByFloat(RunningDataManager.getInstance().restSpeed));//休息速度
        favoriteDB.setRest_incline(RunningDataManager.getInstance().restIncline);//休息坡度
        favoriteDB.setRepetition(RunningDataManager.getInstance().repetitionTimes);//重复次数
        favoriteDB.setVr_inx(RunningDataManager.getInstance().vrSceneVideoNo);//VR视频编号
        favoriteDB.setVr_speed_sync(RunningDataManager.getInstance().vrSpeedSync);//VR视频是否速度同步
        favoriteDB.setName(modeName);//设置保存的模式名称
        try{
            // Overwriting an occupied slot calls update with that slot's existing id, so the row
            // keeps its id; for an empty slot or -1, save inserts a new row and gives favoriteDB
            // its generated id.
            if (currIdx < favoriteDBs.size() && currIdx != -1) {
                favoriteDB.update(favoriteDBs.get(currIdx).getId());
            }else {
                favoriteDB.save();
            }
            //将该程序运行时数据库保存至数据库
            List<RunningDataDB> runDBs = new ArrayList<>();
            float[] speedArray = RunningDataManager.getInstance().levelArray;
            float[] inclineArray = RunningDataManager.getInstance().levelArray;
            // One RunningDataDB per element of levelArray, each linked to the favorite's id: the
            // existing id when overwriting, or the id that save just assigned. That is why the
            // favorite must be saved before this loop runs.
            for (int column = 0; column < RunningDataManager.getInstance().levelArray.length ; column++) {
                RunningDataDB runDataDB ;
                if (currIdx < favoriteDBs.size() && currIdx != -1) {
                    runDataDB = new RunningDataDB(favoriteDBs.get(currIdx).getId());
                }else {
                    runDataDB = new RunningDataDB(favoriteDB.getId());
                }
                // Speed is formatted to four decimal places by UnitUtil.getPoint and parsed back
                // into a double.
                runDataDB.setSpeed(Double.parseDouble(UnitUtil.getPoint(speedArray[column], 4)));
                runDataDB.setIncline(inclineArray[column]);
                runDBs.add(runDataDB);
            }
            // The old detail rows of an overwritten favorite are deleted right before saveAll, so
            // afterwards the slot holds only the newly built rows.
            if (currIdx < favoriteDBs.size() && currIdx != -1) {
                LitePal.deleteAll(RunningDataDB.class,"favorite_id = ?",String.valueOf(favoriteDBs.get(currIdx).getId()));
            }
            LitePal.saveAll(runDBs);

            // Reached only if every database call above succeeded; any exception skips to the
            // catch and leaves the screen open without the saved banner.
            isSave = true;
            rl_saved.setVisibility(View.VISIBLE);//显示保存成功
            //3秒后退出本界面
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    // Runs on the main thread after 3000 ms; during that wait selected ignores
                    // taps because isSave is already true.
                    finish();
                }
            }, 3000);
        }catch (Exception e){
            // Failures are only logged, so isSave stays false and the user can pick a slot and try
            // again.
            Log.e(TAG,"保存数据库异常：>"+e.toString());
            e.printStackTrace();
        }
    }


    /**
     * 将资源图片文件转换为Drawable对象
     *
     * @param resources
     * @return
     */
    private Drawable resoutcesToDrawable(int resources) {
        // Loads a drawable resource through ContextCompat, which handles resource lookup across
        // API levels.
        return ContextCompat.getDrawable(this, resources);
    }

    /**
     * Handles hardware keys passed in msg.arg1, and drops them while ErrorProcManager reports an
     * error that is not a level error. The start key acts like a tap on btn_start only when it is
     * enabled, so it does nothing before a slot is selected. A long stop press sounds the buzzer
     * for one second and calls releaseQuitProc(true, 0).
     */
    @Override
    public void onCmdEvent(Message msg) {
        if(ErrorProcManager.getInstance().isHasERR && !ErrorProcManager.getInstance().isLevelError()) return;

        //E1200的按键值与其他机型不同，需要分开处理
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()){
            // Both branches do the same two things; they differ only in the key codes they
            // compare.
            if(msg.arg1 == 16){//开始键按下
                if(btn_start.isEnabled()){
                    Support.buzzerRingOnce();
                    btn_start.performClick();
                }
            }else if(msg.arg1 == 6){//stop长按
                Support.buzzerRingLong(1*1000);
                releaseQuitProc(true,0);
            }
        } else {
            if(msg.arg1 == 100){//开始键按下
                if(btn_start.isEnabled()){
                    Support.buzzerRingOnce();
                    btn_start.performClick();
                }
            }else if(msg.arg1 == 98){//stop长按
                Support.buzzerRingLong(1*1000);
                releaseQuitProc(true,0);
            }
        }
    }

    /**
     * A nonzero code that is not a level error leaves the screen through releaseQuitProc(false,
     * err); zero and level errors leave the screen as it is.
     */
    @Override
    public void errorEventPro(int err) {
        //状态需要停机且跳转到故障页面
        if (err != 0 && !ErrorProcManager.getInstance().isLevelError(err)) {
            releaseQuitProc(false,err);
        }
    }

    /**
     * Wraps msgObj in a one-element int array as msg.obj, which is the form mHandler casts back to
     * int[] for MSG_PROC_ENBLE_CONTINUE; nothing is sent when mHandler is null.
     */
    public void sendMsgProc(int what, int msgObj) {
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = what;
            int[] mesg = {msgObj};
            msg.obj = mesg;
            mHandler.sendMessage(msg);
        }
    }

    private final int MSG_PROC_ENBLE_CONTINUE = 1004;
    /**
     * Created on the thread that builds the activity, which is the main thread, so handleMessage
     * can touch views directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROC_ENBLE_CONTINUE://末尾延续
                     // Nothing happens unless SafeKeyTimer reports safe; after that, a nonzero
                     // state in valColl[0] disables btn_start.
                     if(!SafeKeyTimer.getInstance().getIsSafe()) break;
                     int[] valColl = (int[]) msg.obj;

                     if(valColl[0] == 0) {//状态为空闲才进行延续
                         if(!SafeKeyTimer.getInstance().getIsSafe()){
                             btn_start.setEnabled(false);
                         }
                     }else{
                         btn_start.setEnabled(false);
                     }
                    break;
                // Sent by timerComply after the idle timeout; it sounds the buzzer and finishes
                // with a result intent that carries the is_finish and is_sales extras through
                // IntentUtils.animLeftFinishActivity.
                case ENTER_SLEEP:
                    Log.d(TAG,"=========ENT1ER_SLEEP==0=========");
                    Support.buzzerRingOnce();
                    Intent intent = new Intent();
                    intent.putExtra("is_finish", true);
                    intent.putExtra("is_sales", 6019);
                    IntentUtils.animLeftFinishActivity(FavoriteActivity.this, intent);
                    break;
            }
        }
    };

    /**
     * Every click first restarts the idle countdown, so any tap counts as activity. Slot taps go
     * to selected, which sounds the buzzer itself and only for taps that will take effect.
     */
    @Override
    public void onClick(View view) {
        startTimer();
        switch (view.getId()){
            case R.id.btn_home://标题栏，回到主页
                Support.buzzerRingOnce();
                IntentUtils.signOutByHome(this,true);
                break;
            case R.id.btn_back:
                Support.buzzerRingOnce();
                finish();
                break;
            case R.id.btn_pop_yes://覆盖保存
                Support.buzzerRingOnce();
                rl_program_overwrite.setVisibility(View.GONE);
                // Opens naming for currIdx, the slot selected stored just before it showed the
                // overwrite question.
                showInput(currIdx);//弹出输入框
                break;
            case R.id.btn_pop_no://取消保存
                Support.buzzerRingOnce();
                rl_program_overwrite.setVisibility(View.GONE);
                break;
            case R.id.include_1://第一个保存
                selected(0);
                break;
            case R.id.include_2://第二个保存
                selected(1);
                break;
            case R.id.include_3://第三个保存
                selected(2);
                break;
            case R.id.include_4://第四个保存
                selected(3);
                break;
            case R.id.include_5://第五个保存
                selected(4);
                break;
            case R.id.include_6://第六个保存
                selected(5);
                break;
            case R.id.include_7://第七个保存
                selected(6);
                break;
            case R.id.include_8://第八个保存
                selected(7);
                break;
            case R.id.include_9://第九个保存
                selected(8);
                break;
            case R.id.include_10://第十个保存
                selected(9);
                break;
            case R.id.btn_media: //按钮，媒体
                Support.buzzerRingOnce();
                startRun(true);
                break;
            case R.id.btn_start://按钮，开始
                Support.buzzerRingOnce();
                startRun(false);
                break;
            default:
                break;
        }
    }

    /**
     * 选择某一个个性化的运动模式
     * @param idx
     */
    private void selected(int idx){
        // In summary mode every tap sounds the buzzer; in normal mode only a slot that holds a
        // saved program does. With three saved programs, a tap on slot index 3 is silent.
        if (isSummary)
            Support.buzzerRingOnce();
        else if (favoriteDBs.size() > idx)
            Support.buzzerRingOnce();
        if (isSummary){
            if (isSave)//如果已保存，则直接返回，不再响应点击
                return;
            currIdx = idx;
            // An occupied slot other than the one last opened asks about overwriting. Re-tapping
            // the slot being named (idx equal to oldInx) goes straight to input, so the question
            // comes once per slot. With two saved rows, idx 1 shows the question and idx 5 opens
            // naming directly.
            if (idx < favoriteDBs.size()&& idx != oldInx){//该位置已有保存的模式，询问是否需要覆盖
                // imm is set here because onResume fetches it whenever isSummary is true.
                imm.hideSoftInputFromWindow(includes[idx].getWindowToken(),0);//隐藏
                rl_program_overwrite.setVisibility(View.VISIBLE);
                return;
            }else {//空位置或已选中的位置，直接输入名称
                showInput(idx);
            }
        }else if (idx != oldInx){
            // In normal mode, tapping the slot already selected does nothing, and empty slots are
            // ignored; with three rows, idx 3 returns because 3 is greater than 2.
            if (favoriteDBs.size() <= 0 || idx > favoriteDBs.size() - 1 )
                return;
            if (idx != -1) {
                btn_start.setEnabled(true);
                // Virtual-scene programs keep the media button disabled, so they can be started
                // only with btn_start.
                if (favoriteDBs.get(idx).getType() != CTConstant.RunMode.IDLE_VIRTUAL_SCENE.ordinal())
                    btn_media.setEnabled(true);
                else
                    btn_media.setEnabled(false);
            }
            // Moves the selected highlight from the previous slot to this one and records it in
            // oldInx, which startRun uses to pick the row.
            if (oldInx != -1)
                includes[oldInx].setSelected(false);
            includes[idx].setSelected(true);
            oldInx = idx;
        }
    }

    /**
     * 弹出文本输入框
     * @param idx
     */
    private void showInput(int idx){
        // If the user moves from an empty slot (oldInx at or beyond the row count) to another
        // slot, the text typed there is cleared and that field disabled; a field of a saved slot
        // keeps its name.
        if(idx != oldInx && oldInx!= -1 && oldInx >= favoriteDBs.size()){//清空输入框
            tv_names[oldInx].setText("");
            tv_names[oldInx].setEnabled(false);
            tv_names[oldInx].clearFocus();
        }
        // Enables and focuses the field, moves the cursor to the end of any existing name and
        // forces the soft keyboard open; oldInx then marks this slot as the one being named.
        tv_names[idx].setEnabled(true);
        tv_names[idx].setFocusable(true);
        tv_names[idx].setSelection(tv_names[idx].getText().length());
        tv_names[idx].setFocusableInTouchMode(true);
        tv_names[idx].requestFocus();//获取焦点
        imm.showSoftInput(tv_names[idx], InputMethodManager.SHOW_FORCED);// 显示输入框
        oldInx = idx;
    }

    /**
     * Only IME_ACTION_DONE is consumed and triggers a save; other actions return false so the
     * default handling runs. The name comes from whichever field sent Done, while the save target
     * is currIdx.
     */
    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        if (i == EditorInfo.IME_ACTION_DONE) {
            if (imm.isActive(textView)) {
                imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);//隐藏
            }
            modeName = textView.getText().toString();
            saveFavorite();//保存到数据库
            return true;
        }
        return false;
    }

    /**
     * 开始该运动项目
     * @param isMedia
     */
    private void startRun(boolean isMedia){
        // oldInx is the slot picked in selected; the buttons that lead here are enabled only after
        // a valid pick, so the index falls inside favoriteDBs when reached by a click.
        FavoriteDB favoriteDB = favoriteDBs.get(oldInx);
        if (favoriteDB == null)
            return;
        Intent intent = null;
        // With media chosen, the intent targets MediaSelectActivity, and each case below only
        // restores run parameters, since it creates its own intent only while intent is still
        // null.
        if (isMedia) {//选择视频模式，先跳转到视频选择界面
            intent = new Intent(mContext, MediaSelectActivity.class);
        }
        // 先设模式：年龄、体重按模式保存
        RunningDataManager.getInstance().mRunMode = favoriteDB.getType();
        // Mode, age and weight are restored for every program type before the switch restores the
        // fields that belong to each type.
        UserInfoManager.getInstance().setmRunAge(favoriteDB.getAge());
        UserInfoManager.getInstance().setmRunWeight((float) favoriteDB.getWeight());
        RunningDataManager.getInstance().levelArray = favoriteDB.getSpeedList();
        RunningDataManager.getInstance().levelArray = favoriteDB.getInclineList();
        // A type with no case here falls to default and leaves intent null, so startRun returns at
        // the null check unless media was chosen.
        switch (CTConstant.RunMode.getByValue(favoriteDB.getType())){
            case IDLE_QUICK_START:
                RunningDataManager.getInstance().targetTime = favoriteDB.getTime();
                RunningDataManager.getInstance().height = (float) favoriteDB.getHeight();
                if (intent == null){
                    intent = new Intent(mContext, QuickStartRunningActivity.class);
                }
                break;
            case IDLE_CLASSIC_GOAL:
                RunningDataManager.getInstance().targetTime = favoriteDB.getTime();
                RunningDataManager.getInstance().targetDistance = (float) favoriteDB.getDistance();
                RunningDataManager.getInstance().targetCalorie = (float) favoriteDB.getCalories();
                if (intent == null){
                    intent = new Intent(mContext, GoalRunningActivity.class);
                }
                break;
            case IDLE_CLASSIC_RANDOM_INCLINE:
                RunningDataManager.getInstance().targetTime = favoriteDB.getTime();
                RunningDataManager.getInstance().maxIncline = favoriteDB.getMax_incline();
                if (intent == null){
                    intent = new Intent(mContext, RandomInclineRunningActivity.class);
                }
                break;
            case IDLE_CLASSIC_HILL:
                RunningDataManager.getInstance().targetTime = favoriteDB.getTime();
                RunningDataManager.getInstance().maxIncline = favoriteDB.getMax_incline();
                if (intent == null){
                    intent = new Intent(mContext, HillRunningActivity.class);
                }
                break;
            case IDLE_CLASSIC_PLATEAU:
                RunningDataManager.getInstance().targetTime = favoriteDB.getTime();
                RunningDataManager.getInstance().maxIncline = favoriteDB.getMax_incline();
                if (intent == null){
                    intent = new Intent(mContext, PlateauRunningActivity.class);
                }
                break;
            case IDLE_CLASSIC_CONSTANT_POWER:
                RunningDataManager.getInstance().targetTime = favoriteDB.getTime();
                RunningDataManager.getInstance().maxIncline = favoriteDB.getMax_incline();
                // Constant power always starts with tarWatts set to 50, whatever was saved.
                RunningDataManager.getInstance().tarWatts = 50;
                if (intent == null){
                    intent = new Intent(mContext, ConstantPowerRunningActivity.class);
                }
                break;
            case IDLE_RACES_5K:
                RunningDataManager.getInstance().targetTime = favoriteDB.getTime();
                RunningDataManager.getInstance().targetDistance = (float) favoriteDB.getDistance();
                if (intent == null){
                    intent = new Intent(mContext, RaceRunningActivity.class);
                }
                break;
            case IDLE_INTERVAL_CLASSIC:
                long workTimeLong = favoriteDB.getWork_time();
                long restTimeLong = favoriteDB.getRest_time();
                // Interval programs pass the total time through UserInfoManager instead of
                // targetTime, and set mRunMode again to their own mode.
                UserInfoManager.getInstance().setmRunTime( favoriteDB.getTime());
                RunningDataManager.getInstance().workSpeed = (float) favoriteDB.getWork_speed();
                RunningDataManager.getInstance().restSpeed = (float) favoriteDB.getRest_speed();
                RunningDataManager.getInstance().repetitionTimes = favoriteDB.getRepetition();
                RunningDataManager.getInstance().workTime = (int) workTimeLong;
                RunningDataManager.getInstance().restTime = (int) restTimeLong;
                RunningDataManager.getInstance().mRunMode = CTConstant.RunMode.IDLE_INTERVAL_CLASSIC.ordinal();
                // Classic intervals always use 30 stages, whatever the saved times.
                RunningDataManager.getInstance().totalStageNum = 30;

                if (intent == null) {
                    intent = new Intent(mContext, IntervalsClassicRunningActivity.class);
                }
                break;
            case IDLE_INTERVAL_HIIT:
                long workTime = favoriteDB.getWork_time();
                long restTime = favoriteDB.getRest_time();
                UserInfoManager.getInstance().setmRunTime( favoriteDB.getTime());
                RunningDataManager.getInstance().workSpeed = (float) favoriteDB.getWork_speed();
                RunningDataManager.getInstance().restSpeed = (float) favoriteDB.getRest_speed();
                RunningDataManager.getInstance().repetitionTimes = favoriteDB.getRepetition();
                RunningDataManager.getInstance().workTime = (int) workTime;
                RunningDataManager.getInstance().restTime = (int) restTime;
                // The stage count that follows divides the summed seconds by 10 using integer
                // division, then multiplies by the repetitions: work 30, rest 20 and 8 repetitions
                // give (50 / 10) * 8 = 40, and a 55-second cycle also counts as 5 stages.
                RunningDataManager.getInstance().mRunMode = CTConstant.RunMode.IDLE_INTERVAL_HIIT.ordinal();

                //每 10 秒为一个阶段，计算总阶段数
                RunningDataManager.getInstance().totalStageNum = (int) ((workTime + restTime) / 10) * favoriteDB.getRepetition();

                if (intent == null){
                    intent = new Intent(mContext, HiitRunningActivity.class);
                }
                break;
            case IDLE_INTERVAL_CUSTOM:
                UserInfoManager.getInstance().setmRunTime( favoriteDB.getTime());
                RunningDataManager.getInstance().workSpeed  = (float) favoriteDB.getWork_speed();
                RunningDataManager.getInstance().restSpeed = (float) favoriteDB.getRest_speed();
                RunningDataManager.getInstance().workIncline = (float) favoriteDB.getWork_incline();
                RunningDataManager.getInstance().restIncline = (float) favoriteDB.getRest_incline();
                RunningDataManager.getInstance().workTime = (int) favoriteDB.getWork_time() ;
                RunningDataManager.getInstance().restTime = (int) favoriteDB.getRest_time();
                RunningDataManager.getInstance().repetitionTimes = favoriteDB.getRepetition();
                RunningDataManager.getInstance().mRunMode = CTConstant.RunMode.IDLE_INTERVAL_CUSTOM.ordinal();
                // Custom intervals count one work and one rest stage per repetition, so 6
                // repetitions give 12 stages.
                RunningDataManager.getInstance().totalStageNum = favoriteDB.getRepetition() * 2;
                if (intent == null){
                    intent = new Intent(mContext, CustomRunningActivity.class);
                }
                break;
            case IDLE_CUSTOM:
                RunningDataManager.getInstance().targetTime = favoriteDB.getTime();
                if (intent == null) {
                    intent = new Intent(mContext, UserCustomRunningActivity.class);
                }
                break;
            case IDLE_FITNESS_TEST:
                // Apart from the common fields set before the switch, the fitness test restores
                // only gender from the row.
                RunningDataManager.getInstance().gender = favoriteDB.getGender();
                if (null == intent){
                    intent = new Intent(mContext, FitnessTestHrcsRunningActivity.class);
                }
                break;
            case IDLE_HRCS_TARGET:
            // All four heart-rate modes share one running activity and restore the same fields:
            // time, maximum speed and target heart rate.
            case IDLE_HRCS_INTERVAL:
            case IDLE_HRCS_FAT_BURN:
            case IDLE_HRCS_CARDIO:
                RunningDataManager.getInstance().targetTime = favoriteDB.getTime();
                RunningDataManager.getInstance().maxSpeed = (float) favoriteDB.getMax_speed();
                RunningDataManager.getInstance().targetHrc = favoriteDB.getHrc();
                if (intent == null){
                    intent = new Intent(mContext, HrcsRunningActivity.class);
                }
                break;
            case IDLE_VIRTUAL_SCENE:
                // Restores the scene video number and speed-sync flag; because selected never
                // enables btn_media for this type, intent is still null here.
                RunningDataManager.getInstance().vrSceneVideoNo = favoriteDB.getVr_inx();
                RunningDataManager.getInstance().vrSpeedSync = favoriteDB.isVr_speed_sync();
                RunningDataManager.getInstance().targetTime = favoriteDB.getTime();
                if (null == intent){
                    intent = new Intent(mContext, VirtualScenesRunningActivity.class);
                }
                break;
            case IDLE_USER_CUSTOM:
                RunningDataManager.getInstance().targetTime = favoriteDB.getTime();
                if (intent == null) {
                    intent = new Intent(mContext, UserCustomRunningActivity.class);
                }
                break;
            default:
                break;
        }
        // Null here only for a type that matched no case and had no media choice.
        if (intent == null){
            return;
        }
        // The run mode is stored through StorageParam before the chosen activity is started for a
        // result.
        StorageParam.setRunMode(mContext,RunningDataManager.getInstance().mRunMode);
        IntentUtils.leftAnimStartActivityForResult(this, intent, false);
    }
    private CustomTimer waiteTimer = new CustomTimer();
    private final int ENTER_SLEEP = 300024;//进入休眠
    /**
     * Ten minutes in milliseconds without any click before timerComply is called.
     */
    private final int SLEEP_TIME_VALUE = 600000;//界面无操作超时进入休眠的时间
    /**
     * closeTimer runs first so each call, from every click and every resume, replaces the running
     * countdown instead of adding a second one; the tag is set to the activity's local class name.
     */
    private void startTimer() {
        waiteTimer.closeTimer();
        waiteTimer.startTimer(SLEEP_TIME_VALUE, this);
        waiteTimer.setTag(getLocalClassName());
    }

    private void stopTimer() {
        waiteTimer.closeTimer();
    }


    /**
     * On expiry, sleep is requested only when curRpm is 0; otherwise the countdown starts over, so
     * sleep never starts while curRpm is nonzero. The request goes through mHandler, whose
     * ENTER_SLEEP case does the buzzer and finish.
     */
    @Override
    public void timerComply(long timerValue, String tag) {
        if (MachineManager.getInstance().curRpm == 0)
        {
            mHandler.sendEmptyMessage(ENTER_SLEEP);
            stopTimer();
        }else {
            startTimer();
        }
    }
}

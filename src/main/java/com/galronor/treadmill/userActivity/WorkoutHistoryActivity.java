/*
 * Shows the signed-in user's stored workout totals, a recent set and a lifetime set, and lets the
 * user wipe them. onCreate inflates the layout, then init binds the views, picks the avatar and
 * hides the step rows on devices other than E1200 and E1000. Only after that, initData reads the
 * user's HistoryDB rows through LitePal and formats each figure in metric or imperial units
 * according to the inherited isMetric flag. Clicks go to back, home or clear, and clear deletes
 * the rows and writes zeroed text into the same views. Machine command messages and error codes
 * delivered through the base class can end the screen via releaseQuitProc.
 */
package com.galronor.treadmill.userActivity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galronor.treadmill.BaseActivity;
import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.db.HistoryDB;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.UserInfoManager;
import com.galronor.treadmill.util.ImageUtil;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.TimeStringUtil;
import com.galronor.treadmill.util.UnitUtil;
import com.galronor.treadmill.widget.RoundImageView;
import com.galronor.treadmill.widget.SelfTextView;

import java.util.List;

import org.litepal.LitePal;

public class WorkoutHistoryActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Avatar view; init calls setType(-1) before showing a built-in drawable and setType(0) before
     * showing a picture loaded from a file path.
     */
    private RoundImageView img_head;
    private SelfTextView tv_recent_time, tv_recent_distance, tv_recent_calories, tv_recent_elevation, tv_recent_steps,
            tv_lifetime_time, tv_lifetime_distance, tv_lifetime_calories, tv_lifetime_elevation, tv_lifetime_steps,
            title_recent_steps, title_lifetime_steps;
    private ImageView btn_diagnostic_err_history_clear;
    /**
     * Built-in avatar drawables indexed by the numeric head path; init fills slots 0 to 5 and
     * leaves slot 6 null.
     */
    private Drawable[] heardImg = new Drawable[7];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_workout_history);
        // init must run before initData, because initData writes into the views that init looks
        // up.
        init();
        initData();

    }

    private void init() {
        heardImg[0] = resoutcesToDrawable(R.drawable.btn_user_1_1);
        heardImg[1] = resoutcesToDrawable(R.drawable.btn_user_2_1);
        heardImg[2] = resoutcesToDrawable(R.drawable.btn_user_3_1);
        heardImg[3] = resoutcesToDrawable(R.drawable.btn_user_4_1);
        heardImg[4] = resoutcesToDrawable(R.drawable.btn_user_5_1);
        heardImg[5] = resoutcesToDrawable(R.drawable.btn_user_6_1);
        img_head = (RoundImageView) findViewById(R.id.img_head);
        tv_recent_time = (SelfTextView) findViewById(R.id.tv_recent_time);
        tv_recent_distance = (SelfTextView) findViewById(R.id.tv_recent_distance);
        tv_recent_calories = (SelfTextView) findViewById(R.id.tv_recent_calories);
        tv_recent_elevation = (SelfTextView) findViewById(R.id.tv_recent_elevation);
        title_recent_steps = (SelfTextView) findViewById(R.id.title_recent_steps);
        tv_recent_steps = (SelfTextView) findViewById(R.id.tv_recent_steps);
        tv_lifetime_time = (SelfTextView) findViewById(R.id.tv_lifetime_time);
        tv_lifetime_distance = (SelfTextView) findViewById(R.id.tv_lifetime_distance);
        tv_lifetime_calories = (SelfTextView) findViewById(R.id.tv_lifetime_calories);
        tv_lifetime_elevation = (SelfTextView) findViewById(R.id.tv_lifetime_elevation);
        title_lifetime_steps = (SelfTextView) findViewById(R.id.title_lifetime_steps);
        tv_lifetime_steps = (SelfTextView) findViewById(R.id.tv_lifetime_steps);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_home).setOnClickListener(this);
        // Step counts are shown only on E1200 and E1000 machines; for every other device type both
        // step titles and both values are removed from the layout with GONE.
        if (MachineManager.getInstance().deviceType != CTConstant.Device.E1200.ordinal()&&
                MachineManager.getInstance().deviceType != CTConstant.Device.E1000.ordinal()){
            title_recent_steps.setVisibility(View.GONE);
            tv_recent_steps.setVisibility(View.GONE);
            title_lifetime_steps.setVisibility(View.GONE);
            tv_lifetime_steps.setVisibility(View.GONE);
        }
        String headPath = UserInfoManager.getInstance().getmHeadPath();
        // A head path that parses as an integer selects a built-in avatar by index, e.g. "2" shows
        // heardImg[2]; a null or empty path skips both branches and leaves the layout's default
        // image.
        try{
            if (!StringUtil.isNullOrEmpty(headPath)){
                int headImgID = Integer.valueOf(headPath);
                img_head.setType(-1);
                img_head.setImageDrawable(heardImg[headImgID]);
            }
        }catch (NumberFormatException e){
            // not a built-in avatar index, so treat it as an image file path
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) img_head.getLayoutParams();
            // A picture loaded from a path is given a fixed square size of dp_px_230_x on both
            // sides before it is set.
            layoutParams.width = getResources().getDimensionPixelSize(R.dimen.dp_px_230_x);
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.dp_px_230_x);
            img_head.setLayoutParams(layoutParams);
            Drawable drawable = ImageUtil.getDrawable(this, headPath);
            img_head.setType(0);
            img_head.setImageDrawable(drawable);
        }
        btn_diagnostic_err_history_clear = (ImageView) findViewById(R.id.btn_diagnostic_err_history_clear);
        btn_diagnostic_err_history_clear.setOnClickListener(this);
    }

    private void initData(){
        // The current user id is turned into a string for LitePal's placeholder; if several rows
        // match, only the first one is displayed.
        List<HistoryDB> query = LitePal.where("user_id=?", String.valueOf(UserInfoManager.getInstance().getUserId())).find(HistoryDB.class);
        // With no stored history the views keep whatever text the layout gives them.
        if ((query == null) || (query.size() < 1))      return;
        HistoryDB tmp = query.get(0);
        // Stored times are in seconds and are scaled to milliseconds for the formatter, e.g. 90
        // becomes 90000L.
        tv_recent_time.setText(TimeStringUtil.getMsToTimeValue(tmp.getRecent_total_time() * 1000L));
        // Distance is shown in km with one decimal when metric; otherwise the stored km value is
        // converted by getKmToMileByFloat1.
        tv_recent_distance.setText(isMetric ? (UnitUtil.getFloatBy1f((float) tmp.getRecent_total_distance())) + " "
                + getString(R.string.unit_km) : (UnitUtil.getKmToMileByFloat1((float) tmp.getRecent_total_distance())) + " " +
                getString(R.string.unit_m));
        tv_recent_calories.setText((UnitUtil.getFloatToIntUp((float) tmp.getRecent_total_calories())) + " " +
                getString(R.string.unit_kcal));
        // Elevation is stored in metres; the imperial branch multiplies by 0.001 to get kilometres
        // for getKmToFt, e.g. 150 m becomes 0.15 km, and the result is rounded to two decimals.
        tv_recent_elevation.setText(isMetric ? (UnitUtil.getFloatBy2f((float) tmp.getRecent_elevation_gain())) + " " +
                getString(R.string.unit_m) : (UnitUtil.getFloatBy2f(UnitUtil.getKmToFt((float) (tmp.getRecent_elevation_gain() * 0.001f)))) + " " +
                getString(R.string.unit_ft));
        // A negative recent step count is repaired in the database: setToDefault marks the column,
        // and updateAll writes its default into every row for this user, while the label shows 0.
        if(tmp.getRecent_total_steps() < 0){
            tmp.setToDefault("recent_total_steps");
            tmp.updateAll("user_id = ?", String.valueOf(UserInfoManager.getInstance().getUserId()));
            tv_recent_steps.setText("0");
        }else{
            tv_recent_steps.setText(tmp.getRecent_total_steps() + "");
        }
        tv_lifetime_time.setText(TimeStringUtil.getMsToTimeValue(tmp.getTotal_time() * 1000L));
        tv_lifetime_distance.setText(isMetric ? (UnitUtil.getFloatBy1f((float)tmp.getTotal_distance())) + " " +
                getString(R.string.unit_km) :(UnitUtil.getKmToMileByFloat1((float)tmp.getTotal_distance())) + " M");
        tv_lifetime_calories.setText((UnitUtil.getFloatToIntUp((float)tmp.getTotal_calories())) + " " + getString(R.string.unit_kcal));
        tv_lifetime_elevation.setText(isMetric ? (UnitUtil.getFloatBy2f((float)tmp.getElevation_gain())) + " " +
                getString(R.string.unit_m) : (UnitUtil.getFloatBy2f(UnitUtil.getKmToFt((float) (tmp.getElevation_gain() * 0.001f)))) + " " +
                getString(R.string.unit_ft));
        // Unlike the recent count, a lifetime count of exactly 0 also takes this reset branch, not
        // only a negative one.
        if(tmp.getTotal_steps() <= 0){
            tmp.setToDefault("total_steps");
            tmp.updateAll("user_id = ?", String.valueOf(UserInfoManager.getInstance().getUserId()));
            tv_lifetime_steps.setText("0");
        }else{
            tv_lifetime_steps.setText(tmp.getTotal_steps() + "");
        }
    }

    private Drawable resoutcesToDrawable(int id) {
        return ContextCompat.getDrawable(this, id);
    }

    @Override
    public void onCmdEvent(Message msg) {
        // On E1200 the command that ends the screen has arg1 6, and on other devices arg1 98;
        // either one rings buzzerRingLong(1000L) before releaseQuitProc(true, 0).
        if (MachineManager.getInstance().deviceType == CTConstant.Device.E1200.ordinal()) {
            if ((msg.arg1 == 6)) {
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
    public void errorEventPro(int errcode) {
        // Code 0 and codes that ErrorProcManager reports as level errors are ignored here; any
        // other code quits via releaseQuitProc(false, errcode).
        if (errcode != 0) {
            if (errcode != 0 && (!ErrorProcManager.getInstance().isLevelError(errcode))) {
                releaseQuitProc(false, errcode);
            } else {
                return;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Every click, including one whose id matches no case, rings the buzzer once first.
        Support.buzzerRingOnce();
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_home:
                IntentUtils.signOutByHome(this, true);
                break;
            case R.id.btn_diagnostic_err_history_clear:
                // Rows are deleted before the labels are reset, so reopening the screen finds no
                // history and initData returns early; the labels below reproduce initData's
                // formatting with zero values.
                LitePal.deleteAll(HistoryDB.class, "user_id=?", String.valueOf(UserInfoManager.getInstance().getUserId()));
                tv_recent_time.setText(TimeStringUtil.getMsToTimeValue(0.0F));
                tv_recent_distance.setText(isMetric ? (UnitUtil.getFloatBy1f(0.0F)) + " " +
                        getString(R.string.unit_km) : (UnitUtil.getKmToMileByFloat1(0.0F)) + " " +
                        getString(R.string.unit_m));
                tv_recent_calories.setText((UnitUtil.getFloatToIntUp(0.0F)) + " " +
                        getString(R.string.unit_kcal));
                tv_recent_elevation.setText(isMetric ? (UnitUtil.getFloatBy2f(0.0F)) + " " +
                        getString(R.string.unit_m) : (UnitUtil.getFloatBy2f(UnitUtil.getKmToFt(0.0F))) + " " +
                        getString(R.string.unit_ft));
                tv_recent_steps.setText("0");
                tv_lifetime_time.setText(TimeStringUtil.getMsToTimeValue(0.0F));
                tv_lifetime_distance.setText(isMetric ? (UnitUtil.getFloatBy1f(0.0F)) + " " +
                        getString(R.string.unit_km) : (UnitUtil.getKmToMileByFloat1(0.0F)) + " M");
                tv_lifetime_calories.setText((UnitUtil.getFloatToIntUp(0.0F)) + " " +
                        getString(R.string.unit_kcal));
                tv_lifetime_elevation.setText(isMetric ? (UnitUtil.getFloatBy2f(0.0F)) + " " +
                        getString(R.string.unit_m) : (UnitUtil.getFloatBy2f(UnitUtil.getKmToFt(0.0F))) + " " +
                        getString(R.string.unit_ft));
                tv_lifetime_steps.setText("0");
                break;
        }
    }
}

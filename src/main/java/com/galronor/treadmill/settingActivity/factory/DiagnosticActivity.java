/*
 * Runs the diagnostic screen, which offers three views: a start view with two entry buttons, a
 * paged grid of error icons with a detail panel for each, and a list of stored error history that
 * can be cleared. onCreate finds the views and wires the clicks. It then picks the resource arrays
 * and the slot count (showCount) from the machine's device type and starts an idle timer. The
 * arrays loaded by setDefaultInfo are shared by changeShowErrorPage, showErrorDetail and
 * showErrHistory; the first two index them as 5 * pageNum + slot. Every click restarts a
 * ten-minute timer, and when it fires with curRpm at zero the handler buzzes and closes the screen
 * with result extras.
 */
package com.galronor.treadmill.settingActivity.factory;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galronor.treadmill.BaseActivity;
import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.util.BaseTimer;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.ResourceUtils;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.Support;

public class DiagnosticActivity extends BaseActivity implements View.OnClickListener, BaseTimer.TimerCallBack {

    private ImageView btn_back, btn_home, btn_page_next, btn_self_diagnostic, btn_self_history, btn_diagnostic_err_history_clear,
            btn_factory_diagnostic_ac, btn_factory_diagnostic_dc;
    private TextView txt_list_page, txt_diagnostic_err_history_title, txt_diagnostic_hint;

    /**
     * Zero-based page of the error grid. changeShowErrorPage shows it one-based and uses it to
     * offset array indices by 5 per page.
     */
    private int pageNum = 0;
    /**
     * Starts at 3, but setDefaultInfo sets it to 1 in both branches. hideErrorDetail and the
     * next-page handler compare pageNum against maxPage - 1 to choose between showing home and
     * showing next-page.
     */
    private int maxPage = 3;

    private final int errorLength = 30;

    /**
     * Number of slots each loop walks. onCreate sets it to 6 for E1200 or 4 otherwise, after init
     * and setListener have already run with this initial 6. The three slot arrays below are sized
     * from the initial 6.
     */
    private int showCount = 6;

    private ImageView[] errBtn = new ImageView[showCount];
    private TextView[] errTxt = new TextView[showCount];
    private TextView[] errHistoryTxt = new TextView[showCount];
    /**
     * True while the history list is shown. The back handler then returns to the start view
     * instead of paging back.
     */
    private boolean isShowHistory = false;
    /**
     * Drawable ids per error, read at the same index as the string arrays below. A 0 entry hides
     * that slot in changeShowErrorPage.
     */
    private int[] errDrawable;
    private String[] errorDescription;
    private String[] errorName;
    private String[] errorReason;
    private String[] errorTesting;
    private String[] errorCorrection;

    /**
     * Holds the last string built by addHistoryErrUnderline; each call replaces it.
     */
    private SpannableString msp = null;
    private ImageView img_diagnostic_err_history_line;

    private RelativeLayout layout_diagnostic_detail;
    private TextView layout_diagnostic_error_title;
    private TextView layout_diagnostic_error_reason;
    private TextView layout_diagnostic_error_testing;
    private TextView layout_diagnostic_error_correction;

    /**
     * Replaced in onCreate by the MachineManager device type.
     */
    int deviceType = CTConstant.Device.U1000.ordinal();

    /**
     * 1000 * 60 * 10 = 600000 ms, so ten minutes without a click before callback runs.
     */
    private final int SLEEP_TIME_VALUE = 1000 * 60 * 10;
    private BaseTimer waiteTimer = new BaseTimer();
    private final int ENTER_SLEEP = 300024; //提示进入休眠
    /**
     * Posting to this Handler moves the close-screen work onto the Looper of the thread that
     * constructed the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ENTER_SLEEP:
                    Log.d(TAG, "=========ENT1ER_SLEEP==0=========");
                    Support.buzzerRingOnce();
                    // FactoryActivity's onActivityResult sends its own ENTER_SLEEP when it gets
                    // RESULT_OK, request code 3 and is_sales 6019, so this close can carry up to
                    // that menu.
                    Intent intent = new Intent();
                    intent.putExtra("is_finish", true);
                    intent.putExtra("is_sales", 6019);
                    IntentUtils.animLeftFinishActivity(DiagnosticActivity.this, intent);//关闭该界面

                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factory_diagnostic);

        // The device type chooses the E1200 (_ac) or other (_dc) resource arrays and the slot
        // count below.
        deviceType = MachineManager.getInstance().deviceType;

        init();
        setListener();
        // E1200 gets six slots with the DC button disabled. Any other type gets four slots with
        // the AC button disabled.
        if (deviceType == CTConstant.Device.E1200.ordinal()) {
            btn_factory_diagnostic_dc.setEnabled(false);
            showCount = 6;
        } else {
            showCount = 4;
            btn_factory_diagnostic_ac.setEnabled(false);
        }
        setDefaultInfo(MachineManager.getInstance().deviceType);
        // Arms the idle timer. Each click in onClick restarts it.
        startTimer();
    }

    @Override
    public void onCmdEvent(Message msg) {
        // Quits through releaseQuitProc after a one-second buzz when arg1 matches the value for
        // this device type: 6 for E1200, 98 otherwise.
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
    public void errorEventPro(int errorCode) {
        // When isDC400Fold is set, every error code, including 0, quits the screen. Otherwise 0 is
        // ignored, and only codes for which isLevelError is false quit.
        if (MachineManager.getInstance().isDC400Fold) {
            releaseQuitProc(false, errorCode);
            return;
        }
        switch (errorCode) {
            case 0:
                break;
            default:
                if (!ErrorProcManager.getInstance().isLevelError(errorCode)) {
                    releaseQuitProc(false, errorCode);
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Every click buzzes and restarts the idle countdown before dispatch.
        Support.buzzerRingOnce();
        startTimer();
        switch (view.getId()) {
            case R.id.btn_back:
                // Back unwinds one layer, with checks in this order. First it closes an open
                // detail panel. Next, if both start-view buttons are visible, it leaves the
                // activity. Next, if history or the first page is shown, it returns to the start
                // view. Otherwise it steps back a page.
                if (layout_diagnostic_detail.getVisibility() == View.VISIBLE) {
                    hideErrorDetail();
                } else if (btn_self_diagnostic.getVisibility() == View.VISIBLE && btn_self_history.getVisibility() == View.VISIBLE) {
                    finish();
                } else if (isShowHistory || pageNum == 0) {
                    setInitShowHint();
                } else {
                    pageNum--;
                    changeShowErrorPage();
                    // After stepping back, next-page is shown and home hidden.
                    btn_home.setVisibility(View.GONE);
                    btn_page_next.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_home:
                finish();
                break;
            case R.id.btn_page_next:

                // Reaching pageNum == maxPage - 1 swaps next-page for home. For example, with
                // maxPage 3, going from page 1 to page 2 triggers the swap.
                pageNum++;
                changeShowErrorPage();

                if (pageNum == (maxPage - 1)) {
                    btn_home.setVisibility(View.VISIBLE);
                    btn_page_next.setVisibility(View.GONE);
                }
                break;
            case R.id.btn_self_diagnostic:
                // Opens the error grid at the current pageNum. The second next-page call overrides
                // the first, leaving home shown and next-page hidden.
                isShowHistory = false;
                btn_self_diagnostic.setVisibility(View.GONE);
                btn_self_history.setVisibility(View.GONE);
                txt_diagnostic_hint.setVisibility(View.GONE);
                changeShowErrorPage();
                btn_page_next.setVisibility(View.VISIBLE);
                btn_home.setVisibility(View.VISIBLE);
                btn_page_next.setVisibility(View.GONE);
                break;
            case R.id.btn_self_history:
                // Replaces the start view with the history heading, divider, clear button and the
                // stored history lines.
                isShowHistory = true;
                btn_self_diagnostic.setVisibility(View.GONE);
                btn_self_history.setVisibility(View.GONE);
                txt_diagnostic_hint.setVisibility(View.GONE);
                txt_diagnostic_err_history_title.setVisibility(View.VISIBLE);
                img_diagnostic_err_history_line.setVisibility(View.VISIBLE);
                btn_diagnostic_err_history_clear.setVisibility(View.VISIBLE);
                showErrHistory();
                break;
            case R.id.btn_diagnostic_err_history_clear:
                clearErrShowData();
                break;
            // Slot clicks pass the on-screen position 0–5; showErrorDetail adds the page offset.
            case R.id.img_diagnostic_err1:
                showErrorDetail(0);
                break;
            case R.id.img_diagnostic_err2:
                showErrorDetail(1);
                break;
            case R.id.img_diagnostic_err3:
                showErrorDetail(2);
                break;
            case R.id.img_diagnostic_err4:
                showErrorDetail(3);
                break;
            case R.id.img_diagnostic_err5:
                showErrorDetail(4);
                break;
            case R.id.img_diagnostic_err6:
                showErrorDetail(5);
                break;
            // Reloads the E1200 arrays and resets to the first page with next-page shown.
            case R.id.btn_factory_diagnostic_ac:
                setDefaultInfo(CTConstant.Device.E1200.ordinal());
                pageNum = 0;
                changeShowErrorPage();
                btn_home.setVisibility(View.GONE);
                btn_page_next.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_factory_diagnostic_dc:
                // Loads the same E1200 arrays as the AC button and resets the grid the same way.
                setDefaultInfo(CTConstant.Device.E1200.ordinal());
                pageNum = 0;
                changeShowErrorPage();
                btn_home.setVisibility(View.GONE);
                btn_page_next.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Binds every view by id and fills the three six-slot arrays in on-screen order, then puts the
     * screen into its start state. It must run before setListener, which attaches listeners to
     * these references.
     */
    private void init() {

        btn_back = findViewById(R.id.btn_back);
        btn_home = findViewById(R.id.btn_home);
        btn_page_next = findViewById(R.id.btn_page_next);
        btn_self_diagnostic = findViewById(R.id.btn_self_diagnostic);
        btn_self_history = findViewById(R.id.btn_self_history);

        txt_diagnostic_err_history_title = findViewById(R.id.txt_diagnostic_err_history_title);
        img_diagnostic_err_history_line = findViewById(R.id.img_diagnostic_err_history_line);
        btn_diagnostic_err_history_clear = findViewById(R.id.btn_diagnostic_err_history_clear);
        txt_diagnostic_hint = findViewById(R.id.txt_diagnostic_hint);

        txt_list_page = findViewById(R.id.txt_list_page);

        btn_factory_diagnostic_ac = findViewById(R.id.btn_factory_diagnostic_ac);
        btn_factory_diagnostic_dc = findViewById(R.id.btn_factory_diagnostic_dc);

        errBtn[0] = findViewById(R.id.img_diagnostic_err1);
        errBtn[1] = findViewById(R.id.img_diagnostic_err2);
        errBtn[2] = findViewById(R.id.img_diagnostic_err3);
        errBtn[3] = findViewById(R.id.img_diagnostic_err4);
        errBtn[4] = findViewById(R.id.img_diagnostic_err5);
        errBtn[5] = findViewById(R.id.img_diagnostic_err6);

        errTxt[0] = findViewById(R.id.txt_diagnostic_err1);
        errTxt[1] = findViewById(R.id.txt_diagnostic_err2);
        errTxt[2] = findViewById(R.id.txt_diagnostic_err3);
        errTxt[3] = findViewById(R.id.txt_diagnostic_err4);
        errTxt[4] = findViewById(R.id.txt_diagnostic_err5);
        errTxt[5] = findViewById(R.id.txt_diagnostic_err6);

        errHistoryTxt[0] = findViewById(R.id.txt_diagnostic_err_history_1);
        errHistoryTxt[1] = findViewById(R.id.txt_diagnostic_err_history_2);
        errHistoryTxt[2] = findViewById(R.id.txt_diagnostic_err_history_3);
        errHistoryTxt[3] = findViewById(R.id.txt_diagnostic_err_history_4);
        errHistoryTxt[4] = findViewById(R.id.txt_diagnostic_err_history_5);
        errHistoryTxt[5] = findViewById(R.id.txt_diagnostic_err_history_6);

        layout_diagnostic_detail = findViewById(R.id.layout_diagnostic_detail);
        layout_diagnostic_error_title = findViewById(R.id.layout_diagnostic_error_title);
        layout_diagnostic_error_reason = findViewById(R.id.layout_diagnostic_error_reason);
        layout_diagnostic_error_testing = findViewById(R.id.layout_diagnostic_error_testing);
        layout_diagnostic_error_correction = findViewById(R.id.layout_diagnostic_error_correction);

        setInitShowHint();
    }

    /**
     * Resets to the start view and clears isShowHistory. The hint and the self-diagnostic and
     * history buttons become visible. The history widgets, paging controls, AC/DC buttons, slots
     * and detail panel are hidden.
     */
    private void setInitShowHint() {
        txt_diagnostic_hint.setVisibility(View.VISIBLE);
        btn_self_diagnostic.setVisibility(View.VISIBLE);
        btn_factory_diagnostic_ac.setVisibility(View.GONE);
        btn_factory_diagnostic_dc.setVisibility(View.GONE);

        btn_self_history.setVisibility(View.VISIBLE);
        txt_diagnostic_err_history_title.setVisibility(View.GONE);
        img_diagnostic_err_history_line.setVisibility(View.GONE);
        btn_diagnostic_err_history_clear.setVisibility(View.GONE);

        isShowHistory = false;
        btn_home.setVisibility(View.GONE);
        btn_page_next.setVisibility(View.GONE);
        txt_list_page.setVisibility(View.GONE);

        // Touches only the first showCount slots. When showCount is 4, slots 5 and 6 keep their
        // current visibility.
        for (int i = 0; i < showCount; i++) {
            errBtn[i].setVisibility(View.GONE);
            errTxt[i].setVisibility(View.GONE);
            errHistoryTxt[i].setVisibility(View.GONE);
        }

        layout_diagnostic_detail.setVisibility(View.GONE);
    }

    /**
     * Loads one of two sets of arrays: _ac for E1200 and _dc for every other type. All six arrays
     * are read at the same index for one error, so their entries must line up.
     */
    private void setDefaultInfo(int type) {
        if (type == CTConstant.Device.E1200.ordinal()) {
            errDrawable = ResourceUtils.getDrawableArray(mContext, R.array.diagnostic_error_drawable_ac);
            errorName = ResourceUtils.getStringArray(mContext, R.array.errorName_ac);
            errorDescription = ResourceUtils.getStringArray(mContext, R.array.errorDescription_ac);
            errorReason = ResourceUtils.getStringArray(mContext, R.array.errorReason_ac);
            errorTesting = ResourceUtils.getStringArray(mContext, R.array.errorTesting_ac);
            errorCorrection = ResourceUtils.getStringArray(mContext, R.array.errorCorrection_ac);

            maxPage = 1;
        } else {
            errDrawable = ResourceUtils.getDrawableArray(mContext, R.array.diagnostic_error_drawable_dc);
            errorName = ResourceUtils.getStringArray(mContext, R.array.errorName_dc);
            errorDescription = ResourceUtils.getStringArray(mContext, R.array.errorDescription_dc);
            errorReason = ResourceUtils.getStringArray(mContext, R.array.errorReason_dc);
            errorTesting = ResourceUtils.getStringArray(mContext, R.array.errorTesting_dc);
            errorCorrection = ResourceUtils.getStringArray(mContext, R.array.errorCorrection_dc);
            maxPage = 1;
        }
    }

    private void setListener() {
        btn_back.setOnClickListener(this);
        btn_home.setOnClickListener(this);
        btn_page_next.setOnClickListener(this);
        btn_self_diagnostic.setOnClickListener(this);
        btn_self_history.setOnClickListener(this);
        btn_diagnostic_err_history_clear.setOnClickListener(this);


        // Counts stored history slots with a non-empty entry, using showCount's initial 6. With
        // none, the clear button starts disabled; showErrHistory re-enables it when it finds one.
        int errorCount = 0;
        for (int i = 0; i < showCount; i++) {
            if (!StorageParam.getHistoryError(mContext, i).equals("")) {
                errorCount++;
            }
        }
        if (errorCount == 0) {
            btn_diagnostic_err_history_clear.setEnabled(false);
        }

        for (int i = 0; i < showCount; i++) {
            errBtn[i].setOnClickListener(this);
        }
        btn_factory_diagnostic_ac.setOnClickListener(this);
        btn_factory_diagnostic_dc.setOnClickListener(this);
    }

    /**
     * Fills the visible slots from the loaded arrays at index slot + 5 * pageNum, hiding any slot
     * whose drawable id is 0. For example, pageNum 1, slot 2 reads index 7. The arrays must reach
     * 5 * pageNum + showCount - 1, or the read throws.
     */
    private void changeShowErrorPage() {
        // One-based text; for example, pageNum 0 with maxPage 1 shows "P1/P1".
        txt_list_page.setText("P" + (pageNum + 1) + "/P" + maxPage);
        for (int i = 0; i < showCount; i++) {
            if (errDrawable[i + 5 * pageNum] == 0) {
                errBtn[i].setVisibility(View.GONE);
                errTxt[i].setVisibility(View.GONE);
            } else {
                errBtn[i].setVisibility(View.VISIBLE);
                errTxt[i].setVisibility(View.VISIBLE);

                errBtn[i].setImageResource(errDrawable[i + 5 * pageNum]);
                errTxt[i].setText(errorDescription[i + 5 * pageNum]);
            }
        }
    }

    /**
     * Converts the slot position to an array index with the same 5-per-page offset. It fills the
     * panel with the name, description, reason, test and correction texts, and swaps next-page for
     * home. Back closes the panel through hideErrorDetail.
     */
    private void showErrorDetail(int i) {
        i = 5 * pageNum + i;
        btn_home.setVisibility(View.VISIBLE);
        btn_page_next.setVisibility(View.GONE);
        layout_diagnostic_detail.setVisibility(View.VISIBLE);
        layout_diagnostic_error_title.setText(errorName[i] + " : " + errorDescription[i]);
        layout_diagnostic_error_reason.setText(errorReason[i]);
        layout_diagnostic_error_testing.setText(errorTesting[i]);
        layout_diagnostic_error_correction.setText(errorCorrection[i]);

    }

    /**
     * For each slot, reads the stored error name and takes the description of the first errorName
     * entry containing it as a substring. If none matches, the description stays empty, giving for
     * example "E5：". Empty slots get full-width blank placeholders so an underlined line still
     * renders.
     */
    private void showErrHistory() {
        for (int i = 0; i < showCount; i++) {
            String errInfo = "";
            String errName = StorageParam.getHistoryError(mContext, i);
            if (!errName.equals("")) {
                // Any non-empty stored entry re-enables clearing.
                btn_diagnostic_err_history_clear.setEnabled(true);
                for (int j = 0; j < errorName.length; j++) {
                    if (errorName[j] != null) {
                        if (errorName[j].indexOf(errName) > -1) {
                            errInfo = errorDescription[j];
                            break;
                        }
                    }
                }
                errHistoryTxt[i].setText(addHistoryErrUnderline(errName, errInfo));
                errHistoryTxt[i].setVisibility(View.VISIBLE);
            } else {
                errHistoryTxt[i].setText(addHistoryErrUnderline("　", "　　　　　　"));
                errHistoryTxt[i].setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears the stored history, then blanks every shown line with the empty-slot placeholder and
     * disables the clear button.
     */
    private void clearErrShowData() {
        StorageParam.clearErrorHistory(mContext);
        for (int i = 0; i < showCount; i++) {
            errHistoryTxt[i].setText(addHistoryErrUnderline("　", "　　　　　　"));
            errHistoryTxt[i].setVisibility(View.VISIBLE);
        }
        btn_diagnostic_err_history_clear.setEnabled(false);
    }

    /**
     * Restores home on the last page (pageNum >= maxPage - 1) and next-page otherwise, then hides
     * the panel and empties its texts. With maxPage 1 and pageNum 0, home is restored.
     */
    private void hideErrorDetail() {
        if (pageNum >= (maxPage - 1)) {
            btn_home.setVisibility(View.VISIBLE);
            btn_page_next.setVisibility(View.GONE);
        } else {
            btn_home.setVisibility(View.GONE);
            btn_page_next.setVisibility(View.VISIBLE);
        }

        layout_diagnostic_detail.setVisibility(View.GONE);
        layout_diagnostic_error_title.setText("");
        layout_diagnostic_error_reason.setText("");
        layout_diagnostic_error_testing.setText("");
        layout_diagnostic_error_correction.setText("");
    }

    /**
     * Joins the two parts with a one-character full-width colon and underlines each part but not
     * the colon. For example, "E5" and "Belt" give "E5：Belt" with spans [0,2) and [3,7); the +1
     * skips the colon.
     */
    private SpannableString addHistoryErrUnderline(String tx1, String tx2) {
        String text = tx1 + "：" + tx2;
        msp = new SpannableString(text);
        msp.setSpan(new UnderlineSpan(), 0, tx1.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        msp.setSpan(new UnderlineSpan(), tx1.length() + 1, tx1.length() + 1 + tx2.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        return msp;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the idle timer so its countdown ends with the activity.
        stopTimer();
    }

    /**
     * 开启定时器
     */
    private void startTimer() {
        // Closes the running countdown before starting a fresh ten-minute one.
        waiteTimer.closeTimer();
        waiteTimer.startTimer(SLEEP_TIME_VALUE, this);
    }

    /**
     * 停止定时器
     */
    private void stopTimer() {
        waiteTimer.closeTimer();
    }

    @Override
    public void callback() {
        if (MachineManager.getInstance().curRpm == 0) {
            handler.sendEmptyMessage(ENTER_SLEEP);
            stopTimer();
        } else {
            startTimer();
        }
    }
}

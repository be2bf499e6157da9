/*
 * Shows a full-screen confirmation popup for factory actions. The image resource passed to
 * showToPopUpDialog picks the action. That image id is kept in targetRes, and onClick compares it
 * with three known images: a device reset and a lube reset go to the hosting BaseActivity's
 * resetInfo, while user deletion is posted to mHandler. The handler clears four LitePal tables and
 * the photo folder, swaps the image, then hides the dialog two seconds later. The window is built
 * once in initDialog and reused by show and hide until destoryToPopUpDialog discards it.
 */
package com.galronor.treadmill.widget.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galronor.treadmill.BaseActivity;
import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.db.FavoriteDB;
import com.galronor.treadmill.db.HistoryDB;
import com.galronor.treadmill.db.RunningDataDB;
import com.galronor.treadmill.db.UserInfoDB;
import com.galronor.treadmill.util.Support;

import org.litepal.LitePal;

public class FactoryManagerDialog implements View.OnClickListener {

    private final String TAG = "PopupDialog";
    private String photoPath = "/photo/";
    private Context mContext = null;
    private Dialog mDialog = null;
    private RelativeLayout layout_factory_main;
    private ImageView img_alert = null;  //弹框上的提示图片
    private ImageView btn_pop_yes = null;
    private ImageView btn_pop_no = null;
    private ImageView btn_pop_reset = null;
    private View mView = null;

    /**
     * Image id shown most recently, or -1 before any show; onClick uses it to decide which action
     * the yes button confirms.
     */
    private int targetRes = -1;

    /**
     * Tracks visibility apart from the Dialog itself; set by a show, cleared by hide and destroy.
     */
    private boolean isShow = false;

    /**
     * Message codes for mHandler: 4001 runs the user-data deletion and 4002 hides the buttons and
     * the dialog; waiteTime is the delay in milliseconds between the two.
     */
    private final int DELETE_USER_INFO_FINISH = 4001;
    private final int HIDE_POP_DIALOG = 4002;
    private final int waiteTime = 2000;

    /**
     * Only this constructor builds the views and the Dialog, passing isSetButton on to initDialog.
     */
    public FactoryManagerDialog(Context ctx, Boolean isSetButton) {
        mContext = ctx;
        initDialog(isSetButton);
    }

    /**
     * Stores the context only, so mDialog stays null: hide and destroy do nothing to a window and
     * isShowPopUpDialog returns false.
     */
    public FactoryManagerDialog(Context ctx, String tips) {
        mContext = ctx;
    }

    @Override
    public void onClick(View v) {
        // The cast needs the dialog to be created with a BaseActivity context; the buzzer sounds
        // for every registered click, including one on the background layout, which matches no
        // case below.
        BaseActivity mActivity = (BaseActivity) mContext;
        Support.buzzerRingOnce();
        switch (v.getId()) {
            case R.id.btn_pop_yes:
                // Reset: the dialog is hidden before resetInfo runs, and the yes and no buttons
                // are set GONE, staying so until showToPopUpDialog is called with buttonType 1.
                if (targetRes == R.drawable.img_pop_reset) {
                    //重启设备
                    this.hidePopUpDialog();
                    //隐藏按钮
                    btn_pop_yes.setVisibility(View.GONE);
                    btn_pop_no.setVisibility(View.GONE);
                    //调用Actvity中对应的方法进行处理
                    mActivity.resetInfo(targetRes);
                    break;
                } else if (targetRes == R.drawable.img_pop_delete_user) {
                    //删除用户
                    //隐藏按钮
                    btn_pop_yes.setVisibility(View.GONE);
                    btn_pop_no.setVisibility(View.GONE);
                    clearUserInfo();
                    break;
                } else if (targetRes == R.drawable.img_pop_lube_reset) {
                    //加油站-执行清零
                    this.hidePopUpDialog();
                    //隐藏按钮
                    btn_pop_yes.setVisibility(View.GONE);
                    btn_pop_no.setVisibility(View.GONE);
                    //调用Actvity中对应的方法进行处理
                    mActivity.resetInfo(targetRes);
                    break;
                } else {
                    break;
                }
            case R.id.btn_pop_no:
                // Cancel only hides; targetRes keeps its value until the next show replaces it.
                this.hidePopUpDialog();
                break;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DELETE_USER_INFO_FINISH:
                    try {
                        //删除数据库数据
                        LitePal.deleteAll(RunningDataDB.class);
                        LitePal.deleteAll(HistoryDB.class);
                        LitePal.deleteAll(FavoriteDB.class);
                        LitePal.deleteAll(UserInfoDB.class);
                        //删除文件夹
                        Support.delAllFile(CTConstant.rootPath + photoPath);
                        //界面显示

                        img_alert.setImageResource(R.drawable.img_pop_user_profile_reset);
                        // With waiteTime 2000, the result image stays on screen for two seconds
                        // before HIDE_POP_DIALOG arrives.
                        mHandler.sendEmptyMessageDelayed(HIDE_POP_DIALOG, waiteTime);
                    } catch (Exception e) {
                        Log.d(TAG, "[数据库操作异常]>清空用户信息失败!");
                        e.printStackTrace();
                    }
                    break;
                case HIDE_POP_DIALOG:
                    btn_pop_yes.setVisibility(View.GONE);
                    btn_pop_no.setVisibility(View.GONE);
                    btn_pop_reset.setVisibility(View.GONE);
                    hidePopUpDialog();
                    break;
            }
        }
    };

    /**
     * Inflates the layout, creates the AlertDialog once and routes the background and all three
     * buttons to onClick; an exception is printed and leaves the fields not yet assigned null.
     */
    public void initDialog(Boolean isSetButton) {
        try {
            mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_factory_manager, null);
            //注册组件
            layout_factory_main = mView.findViewById(R.id.layout_factory_manager);
            img_alert = (ImageView) mView.findViewById(R.id.img_alert);
            btn_pop_yes = (ImageView) mView.findViewById(R.id.btn_pop_yes);
            btn_pop_no = (ImageView) mView.findViewById(R.id.btn_pop_no);
            btn_pop_reset = (ImageView) mView.findViewById(R.id.btn_pop_reset);
            DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
                // Returning false leaves every key, such as back, to the dialog's default
                // handling.
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return false;
                }
            };

            mDialog = new AlertDialog.Builder(mContext).create();
            mDialog.setOnKeyListener(keyListener);
            mDialog.hide();

            //注册事件
            layout_factory_main.setOnClickListener(this);
            btn_pop_yes.setOnClickListener(this);
            btn_pop_no.setOnClickListener(this);
            btn_pop_reset.setOnClickListener(this);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns at once for res -1, the value targetRes starts with. buttonType 0 hides all three
     * buttons and 1 shows yes and no but hides reset; any other value keeps the visibility left
     * from before, e.g. GONE after a confirmed reset.
     */
    public void showToPopUpDialog(int res, int buttonType) {
        if (res == -1) {
            return;
        }

        //设置按钮显示隐藏状态
        if (buttonType == 0) //隐藏所有按钮
        {
            btn_pop_yes.setVisibility(View.GONE);
            btn_pop_no.setVisibility(View.GONE);
            btn_pop_reset.setVisibility(View.GONE);
        } else if (buttonType == 1) //显示确认和取消按钮
        {
            btn_pop_yes.setVisibility(View.VISIBLE);
            btn_pop_no.setVisibility(View.VISIBLE);
            btn_pop_reset.setVisibility(View.GONE);
        }
        img_alert.setImageResource(res);
        targetRes = res;

        if (mDialog != null) {
            // The window is shown first, then sized to the full-screen dimensions and given the
            // inflated view, which replaces the AlertDialog's own content.
            mDialog.show();
            WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
            lp.width = mContext.getResources()
                    .getDimensionPixelSize(R.dimen.dp_px_1920_x); //宽度
            lp.height = mContext.getResources()
                    .getDimensionPixelSize(R.dimen.dp_px_1080_y); //高度
            mDialog.getWindow().setAttributes(lp);
            mDialog.setContentView(mView);

            isShow = true;
        }
    }

    /**
     * Dismisses and drops the Dialog; later calls find it null, so hide does nothing and a show
     * only updates the views without displaying them.
     */
    public void destoryToPopUpDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
            isShow = false;
        }
    }

    public void hidePopUpDialog() {
        if (mDialog != null) {
            mDialog.hide();
            isShow = false;
        }
    }

    /**
     * False whenever mDialog is null, otherwise the tracked flag.
     */
    public boolean isShowPopUpDialog() {
        if (mDialog != null) {
            return isShow;
        }
        return false;
    }

    /**
     * Hands the deletion to mHandler rather than running it in onClick; it runs on the handler's
     * thread after onClick returns.
     */
    private void clearUserInfo() {
        mHandler.sendEmptyMessage(DELETE_USER_INFO_FINISH);
    }
}

/*
 * Shows a full-screen idle popup whose picture is set by showToPopUpDialog and whose reset button
 * hides it and asks the hosting BaseActivity's resetInfo to handle the shown image id. initDialog
 * builds the hidden window and registers only the reset button, so of the views set up here only
 * that case of onClick is reached. Each show makes the reset button visible again after a press
 * has hidden it.
 */
package com.galronor.treadmill.widget.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.galronor.treadmill.BaseActivity;
import com.galronor.treadmill.R;
import com.galronor.treadmill.util.Support;

public class IdleLubeDialog implements View.OnClickListener {

    private final String TAG = "IdleLubeDialog";

    private Context mContext = null;
    private Dialog mDialog = null;
    private ImageView btn_reset_type = null;
    private ImageView btn_pop_reset = null;
    private View mView = null;
    /**
     * Image id handed to resetInfo on reset; stays -1 if every show so far passed -1.
     */
    private int targetRes = -1;

    private boolean isShow = false;

    public IdleLubeDialog(Context ctx, Boolean isSetButton) {
        mContext = ctx;
        initDialog(isSetButton);
    }

    /**
     * Stores the context only; mDialog stays null, so hide and destroy do nothing and
     * isShowPopUpDialog returns false.
     */
    public IdleLubeDialog(Context ctx, String tips) {
        mContext = ctx;
    }

    public void initDialog(Boolean isSetButton) {
        try {
            mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_idle_pop, null);
            //注册组件
            btn_reset_type = (ImageView) mView.findViewById(R.id.btn_reset_type);
            btn_pop_reset = (ImageView) mView.findViewById(R.id.btn_pop_reset);
            DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return false;
                }
            };

            mDialog = new AlertDialog.Builder(mContext).create();
            mDialog.setOnKeyListener(keyListener);
            mDialog.hide();

            //注册事件
            btn_pop_reset.setOnClickListener(this);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks the image view up again on each call; res -1 keeps the previous image and targetRes.
     */
    public void showToPopUpDialog(int res) {
        btn_reset_type = (ImageView) mView.findViewById(R.id.btn_reset_type);
        if (-1 != res) {
            btn_reset_type.setImageResource(res);
            targetRes = res;
        }
        if (mDialog != null) {
            mDialog.show();
            WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
            lp.width = mContext.getResources()
                    .getDimensionPixelSize(R.dimen.dp_px_1920_x); //宽度
            lp.height = mContext.getResources()
                    .getDimensionPixelSize(R.dimen.dp_px_1080_y); //高度
            mDialog.getWindow().setAttributes(lp);
            mDialog.setContentView(mView);
            // Restores the reset button that an earlier press set to GONE.
            btn_pop_reset.setVisibility(View.VISIBLE);
            isShow = true;
        }
    }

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

    public boolean isShowPopUpDialog() {
        if (mDialog != null) {
            return isShow;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // The context must be a BaseActivity for this cast; the buzzer sounds before the id is
        // checked.
        BaseActivity mActivity = (BaseActivity) mContext;
        Support.buzzerRingOnce();
        switch (v.getId()) {
            case R.id.btn_pop_reset: //确认
                // Hides before calling resetInfo; with targetRes still -1, for example when only
                // -1 was ever shown, resetInfo receives -1.
                this.hidePopUpDialog();
                //调用Actvity中对应的方法进行处理
                mActivity.resetInfo(targetRes);
                //隐藏按钮
                btn_pop_reset.setVisibility(View.GONE);
                break;

            case R.id.btn_pop_no: //取消
                this.hidePopUpDialog();
                //调用Actvity中对应的方法进行处理
                mActivity.resetInfo(-1);
                break;
            case R.id.btn_pop_yes:
                //确认按钮显示
                btn_pop_reset.setVisibility(View.VISIBLE);
                break;

        }
    }
}

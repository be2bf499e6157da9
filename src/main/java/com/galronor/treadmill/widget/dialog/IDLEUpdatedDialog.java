/*
 * Shows a full-screen prompt asking whether to install an app update and passes the answer to
 * DownloadApkManager as the ordinal of a CTConstant.Ret value. initDialog builds the hidden window
 * once, and showToPopUpDialog sets the prompt image and displays it. Confirming swaps the image to
 * the updating picture, hides both buttons, keeps the dialog open and sets isUpDating; cancelling
 * hides the dialog and clears that flag.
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
import android.widget.RelativeLayout;

import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.manager.DownloadApkManager;

public class IDLEUpdatedDialog implements View.OnClickListener {

    private final String TAG = "PopupDialog";

    private Context mContext;
    private Dialog mDialog = null;
    private RelativeLayout layout_reset_dialog;
    private ImageView btn_reset_type = null;
    private ImageView btn_pop_yes = null;
    private ImageView btn_pop_no = null;
    private View mView = null;

    private int targetRes = -1;

    private boolean isShow = false;

    /**
     * True from a confirm until a later cancel; only onClick changes it.
     */
    private boolean isUpDating=false;


    public IDLEUpdatedDialog(Context ctx, Boolean isSetButton) {
        mContext = ctx;
        initDialog(isSetButton);
    }

    /**
     * Stores the context only; without initDialog mDialog stays null, so hide and destroy do
     * nothing and isShowPopUpDialog returns false.
     */
    public IDLEUpdatedDialog(Context ctx, String tips) {
        mContext = ctx;
    }

    public void initDialog(Boolean isSetButton) {
        try {
            mView =  LayoutInflater.from(mContext).inflate(R.layout.dialog_update_apk, null);
            //注册组件
            layout_reset_dialog = (RelativeLayout) mView.findViewById(R.id.layout_reset_dialog);
            btn_reset_type = (ImageView) mView.findViewById(R.id.btn_reset_type);
            btn_pop_yes = (ImageView) mView.findViewById(R.id.btn_pop_yes);
            btn_pop_no = (ImageView) mView.findViewById(R.id.btn_pop_no);
            DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return false;
                }
            };

            // This dialog alone uses AlertDialogStyle; the background layout is registered for
            // clicks but matches no case in onClick.
            mDialog = new AlertDialog.Builder(mContext, R.style.AlertDialogStyle).create();
            mDialog.setOnKeyListener(keyListener);
            mDialog.hide();

            //注册事件
            layout_reset_dialog.setOnClickListener(this);
            btn_pop_yes.setOnClickListener(this);
            btn_pop_no.setOnClickListener(this);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * For res -1 the image and targetRes keep their previous values. Buttons hidden by a confirm
     * are not made visible again here, so a second show after confirming has no buttons.
     */
    public void showToPopUpDialog(int res) {
        btn_reset_type = (ImageView) mView.findViewById(R.id.btn_reset_type);
        if(-1 != res)
        {
            btn_reset_type.setImageResource(res);
            targetRes = res;
        }
        if (mDialog != null) {
            mDialog.show();
            WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
            lp.width = mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1920_x); //宽度
            lp.height = mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_1080_y); //高度
            mDialog.getWindow().setAttributes(lp);
            mDialog.setContentView(mView);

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
    public  boolean isUpDating()
    {
        return isUpDating;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The dialog is left on screen showing the updating image, and the manager receives
            // INSTALL_YES.ordinal() as its flag.
            case R.id.btn_pop_yes: //确认
                //更新图片和取消、按钮隐藏
                btn_pop_yes.setVisibility(View.GONE);
                btn_pop_no.setVisibility(View.GONE);
                btn_reset_type.setImageResource(R.drawable.img_pop_updated_2);
                isUpDating=true;
                DownloadApkManager.getInstance().setUpdateFlag(CTConstant.Ret.INSTALL_YES.ordinal());
                break;

            // Cancel hides the window before reporting INSTALL_NO.
            case R.id.btn_pop_no: //取消
                isUpDating=false;
                this.hidePopUpDialog();
                DownloadApkManager.getInstance().setUpdateFlag(CTConstant.Ret.INSTALL_NO.ordinal());
                break;

        }
    }
}

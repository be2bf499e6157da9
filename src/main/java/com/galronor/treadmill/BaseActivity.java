package com.galronor.treadmill;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.manager.WinOverlayManager;
import com.galronor.treadmill.serialutil.CmdMsgHandler;
import com.galronor.treadmill.serialutil.IEventProcess;
import com.galronor.treadmill.serialutil.SerialUtils;
import com.galronor.treadmill.util.StorageParam;

/**
 * Base of every screen: takes the serial events and the third-app watcher while in front, and
 * hands the request-3 results of its children up to its own caller.
 */
public class BaseActivity extends Activity implements IEventProcess, WinOverlayManager.ResumeThirdCallBack {

    // 子类赋值
    public String TAG = "BaseActivity";

    public Context mContext = this;

    // 公制/英制
    public boolean isMetric = true;

    // onResume 与 onPause 之间为 true
    public boolean isCurAct = false;

    // 数字键盘弹窗位置 (1280x800 屏, 弹窗 312x442)
    public static final int CALC_LEFT_X = 80;
    public static final int CALC_LEFT_Y = 188;
    public static final int CALC_RIGHT_X = 888;
    public static final int CALC_RIGHT_Y = 188;

    // 在主线程创建, 串口线程向它发消息
    private final CmdMsgHandler mCmdMsgHandler = new CmdMsgHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isMetric = StorageParam.getIsMetric(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isCurAct = true;
        // 前台界面接收主控事件
        SerialUtils.getInstance().setEventProcess(this);
        // 前台界面接收第三方应用监听, 回到本应用后重新开始监听
        WinOverlayManager.getInstance().setListen(this);
        WinOverlayManager.getInstance().setIsInThird(false);
    }

    @Override
    protected void onPause() {
        isCurAct = false;
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 子界面的结果交给上一级界面 (运行/总结界面 -> 选择界面 -> IDLE)
        if (requestCode == CTConstant.REQUEST_CODE_DELETE && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onCmdEvent(Message msg) {
    }

    @Override
    public CmdMsgHandler getCmdMsgHandler() {
        return mCmdMsgHandler;
    }

    @Override
    public void errorEventPro(int type) {
    }

    /**
     * Leaves this screen with RESULT_OK; the caller reads is_finish and error_code.
     */
    public void releaseQuitProc(boolean isFinish, int error) {
        Intent intent = new Intent();
        intent.putExtra("is_finish", isFinish);
        intent.putExtra("error_code", error);
        setResult(RESULT_OK, intent);
        finish();
    }

    // 弹窗关闭后恢复界面
    public void resetInfo(int res) {
    }

    // 提示有应用更新
    public void startTipIsUpdateApp() {
    }

    @Override
    public void startThirdOfCover() {
        Log.d(TAG, "startThirdOfCover");
    }
}

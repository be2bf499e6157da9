package com.galronor.treadmill.util;

import android.app.Activity;
import android.content.Intent;

import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.manager.UserInfoManager;

/**
 * Screen changes with the slide animation. Every child screen is started with request code 3;
 * its RESULT_OK result is handed up the screens to IDLEActivity (BaseActivity.onActivityResult).
 */
public class IntentUtils {

    public static final int REQUEST_CODE = CTConstant.REQUEST_CODE_DELETE;

    // 打开子界面; isFinish 为 true 时同时关闭当前界面
    public static void leftAnimStartActivityForResult(Activity activity, Intent intent, boolean isFinish) {
        activity.startActivityForResult(intent, REQUEST_CODE);
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        if (isFinish) {
            activity.finish();
        }
    }

    // 带结果关闭当前界面
    public static void animLeftFinishActivity(Activity activity, Intent intent) {
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    // 退出登录并回到主页
    public static void signOutByHome(Activity activity, boolean isFinish) {
        UserInfoManager.getInstance().signOut();
        Intent intent = new Intent();
        intent.putExtra("is_finish", isFinish);
        animLeftFinishActivity(activity, intent);
    }
}

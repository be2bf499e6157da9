/*
 * Runs the treadmill app's process-wide setup when Android creates the Application. It loads
 * stored settings, such as machine type, stride, the quick-key flag, speed calibration and wheel
 * size, into shared singletons. It then sets up the serial helpers, registers storage listeners,
 * starts background loops and opens the CSAFE port on /dev/ttyS2. Last, it copies a logo file and
 * starts Wi-Fi PMF cleanup on its own thread so onCreate can return.
 */
package com.galronor.treadmill;

import android.content.Context;
import android.util.Log;

import com.galronor.android.ShellCmdUtils;
import com.galronor.csafe.CsafeHelper;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.dotars.RemoteDiagnoseManager;
import com.galronor.treadmill.manager.DelWpaPMFToConNewWifi;

import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.StorageStateManager;
import com.galronor.treadmill.manager.SysSoundCheck;
import com.galronor.treadmill.manager.SystemBrightManager;
import com.galronor.treadmill.manager.VersionManager;
import com.galronor.treadmill.manager.WinOverlayManager;
import com.galronor.treadmill.runningActivity.RunParamTableManager;
import com.galronor.treadmill.serialutil.SerialUtils;
import com.galronor.treadmill.settingActivity.factory.param.CalibrationParam;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.waHoo.WaHooUtils;

import java.io.File;

import org.litepal.LitePalApplication;

public class HomeApplication extends LitePalApplication {
    /**
     * Holds the application itself, so every manager gets a context that lasts as long as the
     * process, not an activity's.
     */
    public Context mContext;

    @Override
    public void onCreate() {
        // Calling the parent first lets LitePalApplication do its own setup before any settings
        // are read.
        super.onCreate();
        Log.d("HomeApplication", "START APP! ");
        mContext = this;
        // Set before any read below so StorageParam already has a context.
        StorageParam.myContext = this;

        // 机器型号
        MachineManager.getInstance().deviceType = StorageParam.getDeviceType(mContext);
        // Depends on deviceType being assigned on the line above; if the two are swapped, the watt
        // table is built from whatever deviceType held before.
        RunParamTableManager.getInstance(mContext).setWattTable(MachineManager.getInstance().deviceType);

        // 步距
        MachineManager.getInstance().curStride = StorageParam.getStride(mContext);

        // 打开串口
        RemoteDiagnoseManager.getInstance();
        // The diagnose singleton is created first, with its return value discarded, so it exists
        // before serial setup starts.
        SerialUtils.getInstance().init(mContext);

        // 初始化系统sound out
        SysSoundCheck.getInstance().initSysSoundOut();

        // 注册sd卡相关的广播
        StorageStateManager.getInstance().registerReceiver(mContext);

        // 开启控制浮窗相关的线程
        WinOverlayManager.getInstance().startThread(mContext);

        // 快捷调速是否关闭
        MachineManager.getInstance().isOpenQuickKey = StorageParam.getIsOpenQuickKey(mContext);

        // 速度校准比率
        CalibrationParam.getInstance().speedRate = StorageParam.getSpeedRate(mContext);

        // 轮径
        CalibrationParam.getInstance().wheelSize = StorageParam.getWheelSize(mContext);

        // 亮度初始化
        SystemBrightManager.setBrightness(mContext, StorageParam.getBrightness(null));

        // 启动循环
        Support.loop();

        // WaHoo 初始化
        WaHooUtils.getInstance().init(mContext);

        // csafe 串口
        CsafeHelper.getInstance().openPort(this, 20, "/dev/ttyS2");

        // logo图片拷贝
        String tmpPath = mContext.getFilesDir()+"/logo.png";
        File logoFile = new File(tmpPath);
        // The logo is copied only when logo.png exists in the internal files directory; a stored
        // inner-logo flag of 0 stays 0, and any other value, such as 1, becomes 2.
        if (logoFile.exists()){
            Support.CopySdcardFile(mContext, tmpPath, CTConstant.rootPath+"/logo.png");
            if (StorageParam.getIsInnerLogo(mContext) != 0){
                StorageParam.setIsInnerLogo(mContext, 2);
            }
        }

        // 删除无用文件
        ShellCmdUtils.getInstance().execCommand("find /data/data -name cache|xargs rm -rf");
        ShellCmdUtils.getInstance().execCommand("find /data/data -name files|xargs rm -rf");

        // 创建本地文件夹
        ShellCmdUtils.getInstance().execCommand("mkdir /sdcard/treadmill");
        // The parent folder is made first because mkdir without -p fails for photo when treadmill
        // does not exist.
        ShellCmdUtils.getInstance().execCommand("mkdir /sdcard/treadmill/photo");

        // 删除連過的Wifi的PMF
        new Thread(){
            @Override
            public void run() {
                // Runs on a separate thread so this cleanup cannot block onCreate.
                new DelWpaPMFToConNewWifi().delWpaPmf(mContext);
            }
        }.start();

        // 字符串截取
        Log.d("HomeApplication","======================HomeApplication lastStageRecHrNum "+VersionManager.getNumAndPoint("123sad.l+p"));
    }

    @Override
    public void onTerminate() {
        Log.d("HomeApplication", "com.galronor.treadmill kill .......");
        super.onTerminate();
        // Ends the process right after super.onTerminate, so singletons and threads started in
        // onCreate do not outlive it.
        System.exit(0);
    }
}

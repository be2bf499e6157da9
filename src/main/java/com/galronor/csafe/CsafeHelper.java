/*
 * Process-wide singleton that owns the active CSAFE link and hands its results to the app.
 * openPort closes any open link, builds a RunCsafe or CabCsafe and records the type in currCsafe
 * only when init succeeds. Link code reports parsed data through dataCallBack, which posts it to
 * CsafeHandler so the registered CsafeCallBack runs on the handler's looper thread. Raw cab bytes
 * go straight to CabDataCB on the reader's thread instead. Run parameters live in one builder:
 * callers fill it through getmRunParamBuilder, and link code reads it through getRunParam.
 */
package com.galronor.csafe;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.galronor.csafe.cab.CabCsafe;
import com.galronor.csafe.run.RunCsafe;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;

public class CsafeHelper {
    /**
     * volatile, so the double-checked locking in getInstance never hands out a partly built
     * helper.
     */
    private volatile static CsafeHelper instance;
    protected CsafeData mCbData;
    public static boolean isOnRunning, isHasConnect;
    
    public BaseCsafeControl mCsafe;
    /**
     * Holds CSAFE_RUN or CSAFE_CAB for the open link, or 0 when none is open; openPort reads it to
     * decide whether mCsafe must be closed first.
     */
    public int currCsafe;
    private static final String TAG = "CsafeHelper";


    public static final int CSAFE_RUN = 10;
    public static final int CSAFE_CAB = 20;
    private CsafeCallBack mCallback;
    private static final int MSG_WHAT_DATA_CALLBACK = 10003;
    private CsfeRunParam.Builder mRunParamBuilder;
    private CsafeHandler mCsafeHandler;
    private Message msg;

    public static CsafeHelper getInstance() {
        if (instance == null) {
            synchronized (CsafeHelper.class) {
                if (instance == null) {
                    instance = new CsafeHelper();
                }
            }
        }
        return instance;
    }

    private CsafeHelper() {
        ThreadPoolManager.getInstance().createThreadPool();
        mRunParamBuilder = new CsfeRunParam.Builder();
        // The handler gets no looper argument, so it binds to the looper of the thread that first
        // calls getInstance. That thread must have a looper, and data callbacks run on it.
        mCsafeHandler = new CsafeHandler(this);
    }

    /**
     * 打开串口
     *
     * @param context
     * @param type    使用哪一种CSAFE
     */
    public synchronized void openPort(Context context, @CsafeType int type, String port) {

        // Any open link is closed before a new one replaces mCsafe.
        if (currCsafe != 0) {
            mCsafe.closePort();
        }

        if (type == CSAFE_RUN) {
            mCsafe = new RunCsafe(port);
        } else if (type == CSAFE_CAB) {
            mCsafe = new CabCsafe(port);
        }
        // currCsafe is set only when init succeeds. A
        // type other than the two constants leaves mCsafe unchanged.
        boolean opened = mCsafe.init(context);
        currCsafe = opened ? type : 0;
    }


    public void setCallback(CsafeCallBack callback) {
        this.mCallback = callback;
    }

    /**
     * 数据回调 ，只在此方法中才调用mCallback 的回调方法
     *
     * @param mcbData data
     */
    void dataCallBack(CsafeData mcbData) {
        // Nothing is posted while no callback is registered, so data arriving before setCallback
        // is dropped. The message carries the data object itself.
        if (mCallback != null && mCsafeHandler != null) {
            msg = new Message();
            msg.what = MSG_WHAT_DATA_CALLBACK;
            msg.obj = mcbData;
            mCsafeHandler.sendMessage(msg);
        }
    }

    public CsfeRunParam.Builder getmRunParamBuilder() {
        return mRunParamBuilder;
    }

    CsfeRunParam getRunParam() {
        // Returns the builder's single CsfeRunParam instance, so a caller holding it sees later
        // builder updates.
        return mRunParamBuilder.build();
    }

    @IntDef({CSAFE_RUN, CSAFE_CAB})
    @Retention(RetentionPolicy.SOURCE)
    @interface CsafeType {

    }

    static class CsafeHandler extends Handler {
        private WeakReference<CsafeHelper> weakReference;

        CsafeHandler(CsafeHelper helper) {
            weakReference = new WeakReference<>(helper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // The weak reference does not keep the helper reachable; once it is cleared, the
            // message is ignored.
            CsafeHelper mHelper = weakReference.get();

            if (mHelper == null) {
                return;
            }
            switch (msg.what) {
                case MSG_WHAT_DATA_CALLBACK:
                    // The callback is read at delivery time, so one set after posting but before
                    // delivery receives the data.
                    CsafeCallBack callback = mHelper.mCallback;
                    if (callback != null) {
                        callback.onDataCallback((CsafeData) msg.obj);
                    }
                    break;
            }
        }
    }

    private CabDataCB cabDataCB;

    public void setCabDataCB(CabDataCB cabDataCB) {
        this.cabDataCB = cabDataCB;
    }

    public interface CabDataCB {
        void onData(byte[] data);
    }

    /**
     * Called from CabRxDataTask's read loop and runs on that thread with no handler hop; with no
     * CabDataCB set, the bytes are dropped.
     */
    public void onData(byte[] data) {
        if (cabDataCB != null) cabDataCB.onData(data);
    }
}

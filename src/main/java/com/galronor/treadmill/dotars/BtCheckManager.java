/*
 * Shared singleton that prepares the Bluetooth adapter, switching it on if it was off and
 * remembering which case applied, then listens for discovery and connection broadcasts. The first
 * connection event reported while isCheckBt is false calls the registered CheckCallBack once, and
 * isCheckBt then stays true until unregisterReceiver or setCheckBt clears it. Call
 * initBluetoothAdapter first, since it sets the adapter that the receiver reads and also registers
 * the receiver; discoveryBluetooth can then start a scan. unregisterReceiver undoes the
 * registration and turns Bluetooth back off only if this class found it off.
 */
package com.galronor.treadmill.dotars;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.Set;

//FileName: BtCheckManager.java
//作用：用来检测设备中的蓝牙耳机

public class BtCheckManager {

    public final String TAG = "BtCheckManager";
    //用来检测设备中的蓝牙是否连接
    private boolean isCheckBt = false;
    //用来判断蓝牙是否默认是开启状态
    private boolean isOpenBt = false;
    /**
     * onReceive calls getBondedDevices on this adapter for every broadcast, so it must be set
     * before any event arrives; initBluetoothAdapter sets it before it registers.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    private Context mContext;
    private static BtCheckManager ourInstance = null;
    /**
     * Public, but normally set through setCheckCallBackFun; a null value just means connections
     * are recorded in isCheckBt without anyone being told.
     */
    public CheckCallBack mCheckCallBack = null;
    private final BroadcastReceiver mBtReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices(); //获取已经配对的所有设备

            for (BluetoothDevice s : devices) {
                if (isNullOrBlank(s.getName())) {
                    continue;
                }
            }
            // The found-device action is matched with contains rather than equals, and the found
            // device is only written to the log.
            if (action.contains(BluetoothDevice.ACTION_FOUND)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d(TAG, "-------------------" + device.getName() + "--" + device.getAddress() + " Bond " + device.getBondState());
                if (!isNullOrBlank(device.getName())) {
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {//蓝牙搜索结束;
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {//蓝牙搜索开始
            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                //蓝牙连接状态改变
                int connectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);
                // When the extra is missing the default 0 is used, which is the same value as
                // STATE_DISCONNECTED, so it is treated as a disconnect and only logged.
                switch (connectionState) {
                    case BluetoothAdapter.STATE_CONNECTED:
                        // The callback fires only on the first connection. isCheckBt is set even
                        // when no callback is registered, so a connection that happens before
                        // setCheckBtCallBackFun is called suppresses the later notification until
                        // the flag is cleared.
                        if (mCheckCallBack != null && !isCheckBt) {
                            mCheckCallBack.CheckEventProc(true);
                        }
                        isCheckBt = true;
                        break;
                    case BluetoothAdapter.STATE_DISCONNECTED:
                        Log.d(TAG, "BluetoothAdapter.STATE_DISCONNECTED");
                        break;
                    default:
                        break;
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                //蓝牙连接
                if (mCheckCallBack != null && !isCheckBt) {
                    mCheckCallBack.CheckEventProc(true);
                }
                isCheckBt = true;
            } else {
                Log.e(TAG, "BroadcastReceiver getAction is not registerReceiver : action = " + intent.getAction());
            }
        }
    };
    /**
     * unregisterReceiver sets this to null so a second unregister does nothing; registerReceiver
     * puts the receiver back.
     */
    private BroadcastReceiver mReceiver = mBtReceiver;

    private BtCheckManager() {
    }

    /**
     * Creates the instance lazily on first use under a class lock; every caller gets the same
     * object and therefore the same flags and callback.
     */
    public static BtCheckManager getInstance() {
        if (ourInstance == null) {
            synchronized (BtCheckManager.class) {
                if (ourInstance == null) {
                    ourInstance = new BtCheckManager();
                }
            }
        }
        return ourInstance;
    }

    /**
     * Tries the adapter from BluetoothManager first and falls back to getDefaultAdapter. It
     * returns null without registering anything when the device has no adapter. enable() only
     * starts switching Bluetooth on and returns at once, so the adapter may still be off when this
     * method returns.
     */
    public BluetoothAdapter initBluetoothAdapter(Context mContext) {
        final BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (null != mBluetoothManager) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                return null;
            }
        }

        if (!mBluetoothAdapter.isEnabled()) {
            Log.d(TAG, "=======mBluetoothAdapter======isEnabled===========");
            mBluetoothAdapter.enable();
            isOpenBt = false;
        } else {
            isOpenBt = true;
        }

        registerReceiver(mContext);

        return mBluetoothAdapter;
    }

    //注册蓝牙信息的广播
    public void registerReceiver(Context mContext) {
        // Calling this twice registers the same receiver a second time. The stored context is the
        // one unregisterReceiver later uses.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);//蓝牙搜索成功通知
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);//蓝牙搜索开始
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);//蓝牙搜索结束
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);//蓝牙连接状态改变广播
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);//蓝牙连接广播
        mReceiver = mBtReceiver;
        mContext.registerReceiver(mReceiver, filter);
        this.mContext = mContext;
    }

    //取消注册蓝牙信息的广播
    public void unregisterReceiver(Context mContext) {
        try {
            if (mReceiver != null) {
                isCheckBt = false;
                this.mContext.unregisterReceiver(mReceiver);
                mReceiver = null;
            }
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.cancelDiscovery();
            }
            if (!isOpenBt && mBluetoothAdapter != null) {
                if (mBluetoothAdapter.isEnabled()) {
                    mBluetoothAdapter.disable();
                }
            }
            isOpenBt = false;


        } catch (Exception e) {
        }
    }

    //查找耳机
    public void discoveryBluetooth() {
        // Needs the adapter from initBluetoothAdapter. The boolean returned by startDiscovery is
        // ignored, and results arrive only as broadcasts that this class logs.
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "method discoveryBluetooth \n mBluetoothAdapter is null");
            return;
        }
        mBluetoothAdapter.startDiscovery();
    }

    /**
     * 添加一个监听蓝牙耳机消息的方法，在界面监听，并且处理
     */
    public interface CheckCallBack {
        void CheckEventProc(boolean result);
    }

    public void setCheckCallBackFun(final CheckCallBack cb) {
        mCheckCallBack = cb;
    }

    /**
     * Treats null, "" and whitespace-only names such as "  " as blank.
     */
    private static boolean isNullOrBlank(String s) {
        return (s == null || s.trim().equals(""));
    }

    public boolean isCheckBt() {
        return isCheckBt;
    }

    /**
     * Passing false re-arms the connection callback without re-registering the receiver.
     */
    public void setCheckBt(boolean checkBt) {
        isCheckBt = checkBt;
    }
}

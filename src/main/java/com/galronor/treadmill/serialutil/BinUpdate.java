package com.galronor.treadmill.serialutil;

import android.app.Activity;

/**
 * 下控板固件升级: 先让运行中的固件进入 boot loader, 再发送固件 (帧见 SerialUtils).
 */
public class BinUpdate extends BaseUpdate {

    @Override
    public void procBin(Activity ctx, String filePath) {
        SerialUtils.getInstance().updateBin(filePath, false);
    }
}

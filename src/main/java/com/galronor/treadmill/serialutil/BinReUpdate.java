package com.galronor.treadmill.serialutil;

import android.app.Activity;

/**
 * 通讯超时时的固件升级: 下控板已停在 boot loader, 直接发送固件 (帧见 SerialUtils).
 */
public class BinReUpdate extends BaseUpdate {

    @Override
    public void procBin(Activity ctx, String filePath) {
        SerialUtils.getInstance().updateBin(filePath, true);
    }
}

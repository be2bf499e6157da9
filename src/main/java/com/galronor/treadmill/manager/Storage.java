package com.galronor.treadmill.manager;

import android.os.Environment;

/**
 * 存储路径
 */
public class Storage {
    // 内部存储（sdcard）根目录
    public static final String EXTERNAL = Environment.getExternalStorageDirectory().getAbsolutePath();
}

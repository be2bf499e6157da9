/*
 * Base for update handlers that process a binary file at a given path.
 */
package com.galronor.treadmill.serialutil;

import android.app.Activity;

//更新的基类
public abstract class BaseUpdate {
    abstract public void procBin(Activity ctx, String filePath);
}

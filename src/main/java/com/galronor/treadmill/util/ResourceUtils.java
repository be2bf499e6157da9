/*
 * Reads array resources for the caller: string arrays are returned as they are, and drawable
 * arrays are turned into an int array of resource ids through a TypedArray.
 */
package com.galronor.treadmill.util;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * 资源数组.
 */
public class ResourceUtils {

    public static String[] getStringArray(Context context, int arrayId) {
        return context.getResources().getStringArray(arrayId);
    }

    // 图片资源数组的 id, 空项为 0
    public static int[] getDrawableArray(Context context, int arrayId) {
        TypedArray ta = context.getResources().obtainTypedArray(arrayId);
        int[] ids = new int[ta.length()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ta.getResourceId(i, 0);
        }
        // Release the TypedArray only after every id has been read, since it can't be used once
        // recycled.
        ta.recycle();
        return ids;
    }
}

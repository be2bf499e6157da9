/*
 * Carries one parsed value; dataType tags the kind, and TYPE_INCLINE is the only allowed value,
 * whose reading is inclien.
 */
package com.galronor.csafe;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CsafeData {
    @DataType
    public int dataType;
    public int inclien;
    public static final int TYPE_INCLINE = 100;

    @IntDef({TYPE_INCLINE})
    @Retention(RetentionPolicy.SOURCE)
    @interface DataType {

    }
}

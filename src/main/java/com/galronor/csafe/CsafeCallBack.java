/*
 * Receives parsed CsafeData, delivered on CsafeHelper's handler thread.
 */
package com.galronor.csafe;

public interface CsafeCallBack {
    void onDataCallback(CsafeData csafeData);
}

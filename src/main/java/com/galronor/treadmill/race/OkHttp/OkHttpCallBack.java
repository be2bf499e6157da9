/*
 * Receives OkHttp results; each carries an int flag, the Call, and either the response text or the
 * failure details.
 */
package com.galronor.treadmill.race.OkHttp;

import java.io.IOException;

import okhttp3.Call;

public interface OkHttpCallBack {
    void onSuccess(int flag, Call call, String response);
    void onFailureStr(int flag, Call call, String error, IOException e);
    void onFailure(int flag, Call call, IOException e);
}

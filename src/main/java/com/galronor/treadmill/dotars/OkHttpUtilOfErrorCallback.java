package com.galronor.treadmill.dotars;

import java.io.IOException;

import okhttp3.Call;

/**
 * Receives the results of OkHttpUtilOfError requests: what is the request's MSG_ code, and msg is
 * the response body, or the literal "null" after a failure.
 */
public interface OkHttpUtilOfErrorCallback {
    void onError(int what, boolean success, Call call, IOException e, String msg);

    void onResponse(int what, boolean success, Call call, String msg);
}

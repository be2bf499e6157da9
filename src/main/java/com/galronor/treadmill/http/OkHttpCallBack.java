package com.galronor.treadmill.http;

import java.io.IOException;

import okhttp3.Call;

/**
 * Callbacks for an HTTP request; success carries the body as a string.
 */
public interface OkHttpCallBack {
    //request success, response body
    void onSuccess(Call call, String response);
    //request failed
    void onFailure(Call call, IOException e);
}

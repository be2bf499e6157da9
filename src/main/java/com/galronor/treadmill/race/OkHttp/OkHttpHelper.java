/*
 * Each public method builds its request with builder and passes it to enqueue. enqueue logs the
 * request, runs it on the client's own threads, reads the whole body there, then posts the result
 * to the main looper. One client with 10-second connect and read timeouts serves every call.
 */
package com.galronor.treadmill.race.OkHttp;

import android.os.Handler;
import android.os.Looper;

import com.galronor.treadmill.race.Logutil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 比赛服务器的 HTTP 请求。flag 原样带回回调；token 放在 Authorization 头（与游戏 socket 的
 * authorization 参数同值）。回调都在主线程：2xx -> onSuccess，其他状态码 -> onFailureStr(响应体)，
 * 网络错误 -> onFailure。
 */
public class OkHttpHelper {
    public static final String TAG = "race.OkHttpHelper";
    private static final String HEADER_TOKEN = "Authorization";

    /**
     * One static client is shared by all requests, so OkHttp's connection pool and dispatcher
     * threads are reused rather than created per call.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    private static final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static void get(int flag, String url, String token, String tag, OkHttpCallBack cb) {
        enqueue(flag, builder(url, token, tag).get().build(), cb);
    }

    public static void post(int flag, String url, RequestBody body, String tag, OkHttpCallBack cb) {
        // This overload passes a null token, so builder adds no Authorization header.
        post(flag, url, body, null, tag, cb);
    }

    public static void post(int flag, String url, RequestBody body, String token, String tag, OkHttpCallBack cb) {
        enqueue(flag, builder(url, token, tag).post(body).build(), cb);
    }

    /**
     * body 为 null 时发空请求体（PUT 必须有请求体）
     */
    public static void put(int flag, String url, RequestBody body, String token, String tag, OkHttpCallBack cb) {
        if (body == null) {
            body = RequestBody.create(null, new byte[0]);
        }
        enqueue(flag, builder(url, token, tag).put(body).build(), cb);
    }

    private static Request.Builder builder(String url, String token, String tag) {
        Request.Builder builder = new Request.Builder().url(url).tag(tag);
        // A null token leaves the header off entirely. Any other value is added as given, with no
        // prefix.
        if (token != null) {
            builder.addHeader(HEADER_TOKEN, token);
        }
        return builder;
    }

    private static void enqueue(final int flag, Request request, final OkHttpCallBack cb) {
        Logutil.d(TAG + " " + flag + " " + request.method() + " " + request.url());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                Logutil.d(TAG + " " + flag + " failure " + e);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onFailure(flag, call, e);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) {
                final int code = response.code();
                String str;
                try {
                    // The body must be read on the OkHttp thread, before close below. A missing
                    // body becomes an empty string, so callbacks never receive null.
                    str = response.body() == null ? "" : response.body().string();
                } catch (IOException e) {
                    // A read failure is routed into this callback's own onFailure, so the caller
                    // sees it as a network error on the main thread.
                    onFailure(call, e);
                    return;
                } finally {
                    // Runs on both the normal path and the early return, so the response's
                    // connection is released either way.
                    response.close();
                }
                // The local is copied to a final variable so the posted Runnable can capture it.
                final String body = str;
                Logutil.d(TAG + " " + flag + " " + code + " " + body);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // For example, status 204 goes to onSuccess, while 404 goes to
                        // onFailureStr with the response body and an IOException whose message is
                        // HTTP 404.
                        if (code >= 200 && code < 300) {
                            cb.onSuccess(flag, call, body);
                        } else {
                            cb.onFailureStr(flag, call, body, new IOException("HTTP " + code));
                        }
                    }
                });
            }
        });
    }
}

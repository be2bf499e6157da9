/*
 * Runs HTTP GETs and file downloads on one shared OkHttp client and hands every outcome back on
 * the main thread through a single main-looper Handler. get reads the whole body as a string and
 * reports success only for 2xx codes. download streams the body into dir/fileName, reports each
 * whole-percent change, and deletes the file on any failure. An optional String tag set on the
 * request lets cacel find the call in the client's dispatcher, and both callbacks check isCanceled
 * so a cancelled call reports nothing further.
 */
package com.galronor.treadmill.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP get and file download for the update server (okhttp3).
 * Every callback is delivered on the main thread; calls cancelled through cacel(tag) get none.
 */
public class OkHttpHelper {
    public static final String TAG = "OkHttpHelper";

    /**
     * One client serves every request, so cacel can reach all calls through this client's
     * dispatcher; the 30 s read timeout limits each read, not a whole download.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private static final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Delegates with a null tag, and cacel returns at once for a null tag, so there is no tag to
     * cancel this call by.
     */
    public static void get(String url, OkHttpCallBack cb) {
        get(url, null, cb);
    }

    public static void get(String url, String tag, final OkHttpCallBack cb) {
        Request request = new Request.Builder().url(url).get().tag(tag).build();
        Log.d(TAG, "get " + url);
        // enqueue returns at once; both callback methods run on OkHttp's worker threads, never on
        // the caller's.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                // Cancelling normally surfaces here as an IOException, and returning keeps a
                // cancelled call silent.
                if (call.isCanceled()) {
                    return;
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onFailure(call, e);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) {
                String str;
                try {
                    // The whole body is read into memory on the worker thread; a null body is
                    // treated as "".
                    str = response.body() == null ? "" : response.body().string();
                } catch (IOException e) {
                    // A failed body read goes through the same cancel check and main-thread post
                    // as a network failure.
                    onFailure(call, e);
                    return;
                } finally {
                    response.close();
                }
                // Catches a cancel that happened while the body was being read.
                if (call.isCanceled()) {
                    return;
                }
                final String body = str;
                final int code = response.code();
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A non-2xx reply is a failure even with a body, e.g. 404 with body "not
                        // found" gives onFailure with message "HTTP 404 not found".
                        if (code >= 200 && code < 300) {
                            cb.onSuccess(call, body);
                        } else {
                            cb.onFailure(call, new IOException("HTTP " + code + " " + body));
                        }
                    }
                });
            }
        });
    }

    public static void download(String url, String dir, String fileName, DownloadListener listener) {
        download(url, dir, fileName, null, listener);
    }

    /**
     * 下载到 dir/fileName，进度 0..100 (%)，失败时删除未完成的文件
     */
    public static void download(String url, final String dir, final String fileName, String tag, final DownloadListener listener) {
        Request request;
        try {
            // A malformed or null URL makes the builder throw a RuntimeException; it is reported
            // through the listener, still on the main thread, instead of thrown to the caller.
            request = new Request.Builder().url(url).get().tag(tag).build();
        } catch (RuntimeException e) {
            // 服务器给的地址为空或无效
            postFailed(listener, e);
            return;
        }
        Log.d(TAG, "download " + url + " -> " + dir + "/" + fileName);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!call.isCanceled()) {
                    postFailed(listener, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Created before the try so the catch can delete a partly written file.
                File file = new File(dir, fileName);
                try {
                    // Any non-2xx status or missing body throws into the catch, which yields
                    // onDownloadFailed with "HTTP <code>".
                    if (!response.isSuccessful() || response.body() == null) {
                        throw new IOException("HTTP " + response.code());
                    }
                    File dirFile = new File(dir);
                    if (!dirFile.exists() && !dirFile.mkdirs()) {
                        throw new IOException("cannot create " + dir);
                    }
                    ResponseBody body = response.body();
                    // contentLength is -1 when the server sends no length; then no intermediate
                    // progress is posted, only the final 100.
                    long total = body.contentLength();
                    long sum = 0;
                    int lastProgress = -1;
                    byte[] buf = new byte[8192];
                    InputStream is = body.byteStream();
                    OutputStream os = new FileOutputStream(file);
                    try {
                        int len;
                        while ((len = is.read(buf)) != -1) {
                            os.write(buf, 0, len);
                            sum += len;
                            if (total > 0) {
                                // The product is computed in long, so large files don't overflow;
                                // e.g. sum 8192 of total 20000 gives 819200 / 20000 = 40.
                                int progress = (int) (sum * 100 / total);
                                // 百分比变化时才通知
                                if (progress != lastProgress) {
                                    lastProgress = progress;
                                    postProgress(listener, progress);
                                }
                            }
                        }
                        os.flush();
                    } finally {
                        os.close();
                        is.close();
                    }
                    // A cancel may end the read without an exception; the file is removed and
                    // nothing is reported.
                    if (call.isCanceled()) {
                        file.delete();
                        return;
                    }
                    // Guarantees exactly one final 100, e.g. when the length was unknown and
                    // lastProgress is still -1.
                    if (lastProgress != 100) {
                        postProgress(listener, 100);
                    }
                    final File okFile = file;
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadSuccess(okFile);
                        }
                    });
                } catch (IOException e) {
                    // The partial file is deleted on every failure, including cancel-caused ones,
                    // but only uncancelled calls are reported.
                    file.delete();
                    if (!call.isCanceled()) {
                        postFailed(listener, e);
                    }
                } finally {
                    // Closes the response on every path, including the early return after a
                    // cancel.
                    response.close();
                }
            }
        });
    }

    /**
     * 取消 tag 对应的所有请求（排队中和进行中）
     */
    public static void cacel(String tag) {
        if (tag == null) {
            return;
        }
        // Queued calls are cancelled before they start; running calls see isCanceled in their
        // callbacks and stay silent.
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /**
     * Posting from the one worker thread keeps progress, success and failure in order on the main
     * thread.
     */
    private static void postProgress(final DownloadListener listener, final int progress) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDownLoading(progress);
            }
        });
    }

    /**
     * Always posts, even when called from the main thread for a bad URL, so the listener never
     * runs inside download itself.
     */
    private static void postFailed(final DownloadListener listener, final Exception e) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadFailed(e);
            }
        });
    }
}

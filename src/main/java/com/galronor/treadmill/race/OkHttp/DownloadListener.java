/*
 * Reports a file download's progress, the finished file, or the failure's exception.
 */
package com.galronor.treadmill.race.OkHttp;

import java.io.File;

/**
 * 文件下载监听
 */
public interface DownloadListener {
    void onDownLoading(int progress);
    void onDownloadSuccess(File file);
    void onDownloadFailed(Exception e);
}

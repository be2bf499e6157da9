/*
 * Callbacks for a download: the finished file, progress updates, or the failure.
 */
package com.galronor.treadmill.http;

import java.io.File;

public interface DownloadListener {
    void onDownloadSuccess(File file);
    void onDownLoading(int progress);
    void onDownloadFailed(Exception e);
}

// Stand-in for the com.thin.downloadmanager library, which no registry serves: written from
// DownloadService's calls alone. ThinDownloadManager calls these on the main thread.
package com.thin.downloadmanager;

public interface DownloadStatusListenerV1 {
    void onConnecting();

    void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress);

    void onDownloadComplete(DownloadRequest downloadRequest);

    /**
     * errorCode: 416 when the file is already whole, 1002 for any other HTTP error status, 1008
     * when the request was cancelled, 1004 for a network or file error.
     */
    void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage);

    void onPause(DownloadRequest downloadRequest);
}

// Stand-in for the com.thin.downloadmanager library, which no registry serves: written from
// DownloadService's calls alone. One file to fetch, built with chained setters.
package com.thin.downloadmanager;

import android.net.Uri;

public class DownloadRequest {

    public enum Priority { HIGH }

    private final Uri uri;
    private Uri destinationUri;
    private int downloadId;
    private boolean resumable;
    private DownloadStatusListenerV1 statusListener;

    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    /**
     * A plain path: the service passes its download folder plus the save title.
     */
    public DownloadRequest setDestinationURI(Uri destinationUri) {
        this.destinationUri = destinationUri;
        return this;
    }

    /**
     * Requests run in the order they are added, whatever their priority.
     */
    public DownloadRequest setPriority(Priority priority) {
        return this;
    }

    /**
     * The id that getDownloadId returns and that pause and cancel find the request by.
     */
    public DownloadRequest setVidId(int downloadId) {
        this.downloadId = downloadId;
        return this;
    }

    /**
     * A resumable request asks for the rest of a partial destination file with a Range header.
     */
    public DownloadRequest setDownloadResumable(boolean resumable) {
        this.resumable = resumable;
        return this;
    }

    /**
     * A failed transfer is reported at once, whatever the policy.
     */
    public DownloadRequest setRetryPolicy(RetryPolicy retryPolicy) {
        return this;
    }

    public DownloadRequest setStatusListener(DownloadStatusListenerV1 statusListener) {
        this.statusListener = statusListener;
        return this;
    }

    public int getDownloadId() {
        return downloadId;
    }

    Uri getUri() {
        return uri;
    }

    Uri getDestinationURI() {
        return destinationUri;
    }

    boolean isResumable() {
        return resumable;
    }

    DownloadStatusListenerV1 getStatusListener() {
        return statusListener;
    }
}

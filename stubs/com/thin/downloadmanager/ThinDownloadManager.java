// Stand-in for the com.thin.downloadmanager library, which no registry serves: written from
// DownloadService's calls alone. A pool of worker threads fetches each request over HTTP into
// its destination file and reports to the request's listener on the main thread.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThinDownloadManager {

    private static final int RUNNING = 0, PAUSED = 1, CANCELLED = 2;
    private static final int ERROR_UNHANDLED_HTTP_CODE = 1002, ERROR_TRANSFER = 1004,
            ERROR_DOWNLOAD_CANCELLED = 1008;

    private final ThreadPoolExecutor pool;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Transfer> transfers = new ConcurrentHashMap<>();

    public ThinDownloadManager(int threadPoolSize) {
        pool = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    public void add(DownloadRequest request) {
        Transfer transfer = new Transfer(request);
        transfers.put(request.getDownloadId(), transfer);
        pool.execute(transfer);
    }

    public void pause(int id) {
        stop(transfers.get(id), PAUSED);
    }

    public void pauseAll() {
        for (Transfer transfer : transfers.values()) stop(transfer, PAUSED);
    }

    public void cancel(int id) {
        stop(transfers.get(id), CANCELLED);
    }

    public void cancelAll() {
        for (Transfer transfer : transfers.values()) stop(transfer, CANCELLED);
    }

    /**
     * A running transfer sees the flag between two reads and reports itself; a queued one is
     * dropped from the queue and reported here.
     */
    private void stop(Transfer transfer, int state) {
        if (transfer == null) return;
        transfer.state = state;
        if (pool.remove(transfer)) transfer.reportStopped();
    }

    private class Transfer implements Runnable {
        final DownloadRequest request;
        final DownloadStatusListenerV1 listener;
        volatile int state = RUNNING;

        Transfer(DownloadRequest request) {
            this.request = request;
            this.listener = request.getStatusListener();
        }

        @Override
        public void run() {
            if (state != RUNNING) {
                reportStopped();
                return;
            }
            mainHandler.post(new Runnable() {
                public void run() { listener.onConnecting(); }
            });
            try {
                File file = new File(request.getDestinationURI().getPath());
                file.getParentFile().mkdirs();
                long done = request.isResumable() && file.exists() ? file.length() : 0;
                HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
                connection.setInstanceFollowRedirects(true);
                if (done > 0) connection.setRequestProperty("Range", "bytes=" + done + "-");
                int code = connection.getResponseCode();
                if (code == 416) {
                    fail(416, "Requested range not satisfiable");
                    return;
                }
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    fail(ERROR_UNHANDLED_HTTP_CODE, "HTTP " + code);
                    return;
                }
                if (code == HttpURLConnection.HTTP_OK) done = 0;
                long length = connection.getContentLengthLong();
                final long total = length < 0 ? -1 : done + length;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file, done > 0)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while (state == RUNNING && (read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        final long downloaded = done;
                        final int progress = total > 0 ? (int) (downloaded * 100 / total) : 0;
                        mainHandler.post(new Runnable() {
                            public void run() { listener.onProgress(request, total, downloaded, progress); }
                        });
                    }
                }
                connection.disconnect();
                if (state != RUNNING) {
                    reportStopped();
                } else {
                    transfers.remove(request.getDownloadId(), this);
                    mainHandler.post(new Runnable() {
                        public void run() { listener.onDownloadComplete(request); }
                    });
                }
            } catch (IOException e) {
                if (state != RUNNING) reportStopped();
                else fail(ERROR_TRANSFER, String.valueOf(e.getMessage()));
            }
        }

        void reportStopped() {
            if (state == PAUSED) {
                transfers.remove(request.getDownloadId(), this);
                mainHandler.post(new Runnable() {
                    public void run() { listener.onPause(request); }
                });
            } else {
                fail(ERROR_DOWNLOAD_CANCELLED, "Download cancelled");
            }
        }

        void fail(final int errorCode, final String errorMessage) {
            transfers.remove(request.getDownloadId(), this);
            mainHandler.post(new Runnable() {
                public void run() { listener.onDownloadFailed(request, errorCode, errorMessage); }
            });
        }
    }
}

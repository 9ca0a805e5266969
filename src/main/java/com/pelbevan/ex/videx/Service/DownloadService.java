/*
 * A started service that turns intent commands into work for a ThinDownloadManager with one worker
 * thread. Callers use the static intent helpers, and onStartCommand sends each action to download,
 * pause, cancel or URL retrieval. Each download gets its own DownloadStatusListener, which sets
 * the FileInfo status, writes it through DatabaseManager and broadcasts it locally. A failure with
 * code 1002 sends ACTION_URL_RET back to the service. That path reloads the row, fetches the page
 * with Volley, gets a fresh link through ExtractManager, stores it and starts the download again
 * from the updated row.
 */
package com.pelbevan.ex.videx.Service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.pelbevan.ex.videx.Ext.ExtractManager;
import com.pelbevan.ex.videx.FileInfo;
import com.pelbevan.ex.videx.R;
import com.pelbevan.ex.videx.db.DatabaseManager;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.RetryPolicy;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class DownloadService extends Service{

    /**
     * Application context, shared with Volley, ExtractManager and every status listener.
     */
    private Context _context_;

    /**
     * Actions handled by onStartCommand; ACTION_START, ACTION_RESUME and ACTION_DOWNLOADING have
     * no case there, so such intents only create or keep the service.
     */
    public static final String ACTION_START = "act_start";
    public static final String ACTION_DOWNLOAD = "act_download";
    public static final String ACTION_URL_RET = "act_url_retrieve";
    public static final String ACTION_CONTINUE = "act_continue";
    public static final String ACTION_PAUSE = "act_pause";
    public static final String ACTION_PAUSE_ALL = "act_pause_all";
    public static final String ACTION_CANCEL = "act_cancel";
    public static final String ACTION_CANCEL_ALL = "act_cancel_all";

    public static final String ACTION_RESUME = "act_resume";
    public static final String ACTION_DOWNLOADING = "act_downloading";
    /**
     * Action of the local broadcast sent on each status change.
     */
    public static final String ACTION_DOWNLOAD_BROAD_CAST = "action_download_broad_cast";

    /**
     * EXT_DATA_INFO carries a serialized FileInfo; EXT_ID carries the vid as a String in commands
     * but as an int in broadcasts.
     */
    public static final String EXT_DATA_INFO = "data_info";
    public static final String EXT_ID = "extra_id";

    /**
     * Download id for pause and cancel, sent as a String and parsed to int.
     */
    public static final String EXT_TAG = "extra_tag";

    public static final String NOTIFICATION_CHANNEL = "download_channel";

    private boolean _checkFirst_ = true;
    private boolean _pushNotification_;


    private int _run_dm_ = 0;
    private ArrayList<String> _running_ = new ArrayList<>();


    /**
     * One worker thread, so queued requests are processed one at a time.
     */
    private static final int THREAD_POOL_SIZE = 1;
    private ThinDownloadManager _downloadManager_;
    /**
     * A single retry policy instance is shared by all requests.
     */
    private RetryPolicy _retryPolicy_ ;
    private File _downloadDir_;
    private DatabaseManager _dbManager_;

    private NotificationManagerCompat _notificationManager_;

    @Override
    public void onCreate() {
        super.onCreate();

        _context_ = getApplicationContext();
        _downloadManager_ = new ThinDownloadManager(THREAD_POOL_SIZE);
        _retryPolicy_ = new DefaultRetryPolicy();
        // Files are saved in an EXDM folder at the root of external storage.
        _downloadDir_ = new File(Environment.getExternalStorageDirectory(), "EXDM");

        _notificationManager_ = NotificationManagerCompat.from(_context_);
        // From Android 8 a notification shows only through a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(NOTIFICATION_CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW));
        // Holds the FileInfo rows that commands read and listeners update.
        _dbManager_ = DatabaseManager.getInstance(_context_);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may restart the service with a null intent; that call does nothing.
        if (intent != null) {
            final String act = intent.getAction();

            // Null for actions that send only an id or tag.
            FileInfo fileInfo = (FileInfo) intent.getSerializableExtra(EXT_DATA_INFO);

            switch (act){
                case ACTION_DOWNLOAD:
                    download(fileInfo);
                    break;
                case ACTION_CONTINUE:
                    // intentContinue(Context, String) sends only the id: the row is read back.
                    if (fileInfo == null)
                        fileInfo = _dbManager_.dataFile(Integer.parseInt(intent.getStringExtra(EXT_ID)));
                    download(fileInfo);
                    break;

                case ACTION_URL_RET:
                    Log.i("DS", "Action url ret");
                    String id_ = intent.getStringExtra(EXT_ID);
                    // The stored row supplies the page URL, host and chosen format used to find a
                    // new link.
                    FileInfo file = _dbManager_.dataFile(Integer.parseInt(id_));
                    page_url_ext(file.getPageUrl(), file);
                    break;
                case ACTION_PAUSE:
                    String ext_tag_ = intent.getStringExtra(EXT_TAG);
                    pause(ext_tag_);
                    break;

                case ACTION_PAUSE_ALL:
                    pauseAll();
                    break;

                case ACTION_CANCEL:
                    cancel(intent.getStringExtra(EXT_TAG));
                    break;

                case ACTION_CANCEL_ALL:
                    cancelAll();
                    break;

            }
        }
        // The base class returns START_STICKY, so the system may recreate the killed service with
        // a null intent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Only creates or keeps the service; no case handles ACTION_START.
     */
    public static void intentStart(Context context){
        Intent start = new Intent(context, DownloadService.class);
        start.setAction(ACTION_START);
        context.startService(start);
    }

    public static void intentDownload(Context context, FileInfo fileInfo) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra(EXT_DATA_INFO, fileInfo);
        context.startService(intent);
    }

    /**
     * Sends both the id and the object; onStartCommand uses the object when it is present.
     */
    public static void intentContinue(Context context, FileInfo fileInfo){
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_CONTINUE);

        intent.putExtra(EXT_ID, fileInfo.getVid());
        intent.putExtra(EXT_DATA_INFO, fileInfo);
        context.startService(intent);
    }

    public static void intentContinue(Context context, String id) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_CONTINUE);
        intent.putExtra(EXT_ID, id);
        context.startService(intent);
    }

    public static void intentUrlRetrieve(Context context, String id){
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_URL_RET);
        intent.putExtra(EXT_ID, id);
        context.startService(intent);
    }

    public static void intentPause(Context context, String id){
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_PAUSE);
        intent.putExtra(EXT_TAG, id);
        context.startService(intent);
    }

    public static void intentPauseAll(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_PAUSE_ALL);
        context.startService(intent);
    }

    public static void intentCancelAll(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_CANCEL_ALL);
        context.startService(intent);
    }

    public static void intentCancel(Context context, String id){
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_CANCEL);
        intent.putExtra(EXT_TAG, id);
        context.startService(intent);
    }

    /**
     * stopService ends the service, and onDestroy then runs.
     */
    public static void intentDestroy(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        context.stopService(intent);
    }

    /**
     * The vid, parsed as an int, is the request id, the notification id and the pause or cancel
     * tag. For example, vid "42" gives download id 42, and intentPause(context, "42") stops it.
     */
    private void download(final FileInfo fileInfo) {
        String _fname_ = fileInfo.getSaveTitle();

        // A plain file path, such as <external storage>/EXDM/<save title>.
        Uri _downloadUri_ = Uri.parse(_downloadDir_+"/"+_fname_);
        DownloadRequest downloadRequest = new DownloadRequest(Uri.parse(fileInfo.getDownloadUrl()))
                .setDestinationURI(_downloadUri_)
                .setPriority(DownloadRequest.Priority.HIGH)
                .setVidId(Integer.parseInt(fileInfo.getVid()))
                .setDownloadResumable(true)
                .setRetryPolicy(_retryPolicy_)
                .setStatusListener(new DownloadStatusListener(fileInfo, _notificationManager_, _context_));
        _downloadManager_.add(downloadRequest);
    }

    /**
     * A non-numeric id throws NumberFormatException.
     */
    private void pause(String id) { _downloadManager_.pause(Integer.parseInt(id)); }

    private void pauseAll() { _downloadManager_.pauseAll(); }

    /**
     * A NullPointerException from the manager is logged instead of stopping the command.
     */
    private void cancel(String id) {
        try {
            _downloadManager_.cancel(Integer.parseInt(id));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void cancelAll() {
        _downloadManager_.cancelAll();}

    /**
     * Fetches the video page, extracts links per format, saves the one matching the row's
     * resolution format and restarts the download. It follows a 301 by calling itself again with
     * the new location.
     */
    private void page_url_ext(String url, final FileInfo fileInfo) {
        final ExtractManager extManager = ExtractManager.getInstance(_context_);

        final int host = fileInfo.getHost();
        final String vid = fileInfo.getVid();
        final String mediaSelect = fileInfo.getResFormat();

        // The queue is stopped once its answer arrives.
        final RequestQueue queue = Volley.newRequestQueue(_context_);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                queue.stop();
                // On an empty page the row keeps its old URL and nothing restarts.
                if (response.isEmpty()) return;

                // The bundle holds parallel arrays: keyUrl[i] is a format and listUrl[i] is its
                // URL.
                Bundle bundle = extManager.dataExtract(new String[]{Integer.toString(host), vid}, response);
                // For host 4 the extracted data is not used here, so no download restarts.
                if (host != 4) {
                    try{
                        String[] keyUrl = bundle.getStringArray("Key_url_bundle");
                        String[] listUrl = bundle.getStringArray("List_url_bundle");

                        Map<String, String> mapUrl = new HashMap<>();
                        // For example, keys {"720p","360p"}, URLs {u1,u2} and resFormat "360p"
                        // store and download u2. Missing arrays throw NullPointerException, which
                        // is caught below.
                        for (int _i_ = 0; _i_ < listUrl.length; _i_++) {
                            mapUrl.put(keyUrl[_i_], listUrl[_i_]);
                        }
                        // A format that is not among the keys gives null.
                        String downloadUrl = mapUrl.get(mediaSelect);
                        _dbManager_.updateUrl(downloadUrl, vid);
                        // The row is read back so that download uses the URL just stored.
                        FileInfo file_ = _dbManager_.dataFile(Integer.parseInt(vid));
                        download(file_);
                        Log.i("error_text", downloadUrl);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }


                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                // Timeouts and connection errors carry no response
                if (error.networkResponse == null) return;

                if (error.networkResponse.statusCode == HttpsURLConnection.HTTP_NOT_FOUND) {
                    //Not Found
                } else if (error.networkResponse.statusCode == HttpsURLConnection.HTTP_MOVED_PERM) {
                    Log.i("DS", "ncom-301");
                    String new_url_ = error.networkResponse.headers.get("Location");
                    page_url_ext(new_url_, fileInfo);
                }
            }
        });
        // 150-second timeout, zero retries, backoff multiplier 1.0.
        stringRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(150000, 0, 1.0F));
        queue.add(stringRequest);
    }


    /**
     * One listener per request. It owns that download's FileInfo and notification builder, and it
     * rate-limits progress writes.
     */
    class DownloadStatusListener implements DownloadStatusListenerV1 {

        /**
         * Time of the last progress write and broadcast; 0 until the first progress event.
         */
        private long _lastTime_;
        private DecimalFormat DF = new DecimalFormat("0.00");
        private FileInfo _fileInfo_;
        private int _notificationId_;
        private DatabaseManager _dbManager_;
        private NotificationCompat.Builder _builder_;
        private NotificationManagerCompat _notificationManager_;
        Context _context_ ;
        private LocalBroadcastManager _localBroadcast_;


        /**
         * The notification id is the vid, so each download updates its own notification.
         */
        public DownloadStatusListener(FileInfo fileInfo, NotificationManagerCompat notificationManagerCompat, Context context) {
            _builder_ = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                    .setSmallIcon(R.drawable.ex_click_done_selector);
            _notificationManager_ = notificationManagerCompat;
            _localBroadcast_ = LocalBroadcastManager.getInstance(context);
            _fileInfo_ = fileInfo;
            _notificationId_ = Integer.parseInt(_fileInfo_.getVid());
            _context_ = context;
            _dbManager_ = DatabaseManager.getInstance(_context_);
        }

        @Override
        public void onConnecting() {
            _fileInfo_.setStatus(FileInfo.STATUS_CONNECTING);
            sendBroadCast(_fileInfo_);
            Log.i("DS-DSL", "#onConnecting");
        }


        @Override
        public void onDownloadComplete(DownloadRequest downloadRequest) {
            Log.i("DS-DSL", "#onDownloadComplete");
            _fileInfo_.setStatus(FileInfo.STATUS_COMPLETE);
            _fileInfo_.setProgress(100);

            // Only completion posts a notification; other states are sent only by broadcast and
            // database.
            _builder_.setContentTitle(_fileInfo_.getName()).setContentText("Download Complete");
            updateNotification();

            DBUpdate(_fileInfo_);
            sendBroadCast(_fileInfo_);
        }

        @Override
        public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
            Log.i("DS++", errorMessage +" | "+Integer.toString(errorCode));
            Log.i("DS-DSL", "#onDownloadFailed");
            Log.i("error++", _fileInfo_.getDownloadUrl());

            // Ends paused, the same status onPause writes.
            if (errorCode == 1008) {
                _fileInfo_.setStatus(FileInfo.STATUS_PAUSED);
                DBUpdate(_fileInfo_);
                sendBroadCast(_fileInfo_);

            } else if (errorCode == 1002) {
                // Download URL no longer valid: fetch a fresh one from the page
                Log.i("DS++", _fileInfo_.getStatusText());
                // Goes through onStartCommand to page_url_ext, which calls download again when a
                // new URL is found.
                intentUrlRetrieve(_context_, _fileInfo_.getVid());
            } else if (errorCode == 416) {
                // The server rejected the resume range, so the file on disk is taken as complete.
                Log.i("DS++", "File availble in path");
                _fileInfo_.setStatus(FileInfo.STATUS_COMPLETE);
                _fileInfo_.setProgress(100);
                DBUpdate(_fileInfo_);
                sendBroadCast(_fileInfo_);
            } else {
                _fileInfo_.setStatus(FileInfo.STATUS_DOWNLOAD_ERROR);
                DBUpdate(_fileInfo_);
                sendBroadCast(_fileInfo_);
            }
        }

        @Override
        public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {
            // Ignores events whose request id is not this listener's vid.
            if (downloadRequest.getDownloadId() == Integer.parseInt(_fileInfo_.getVid())) {

                // The first event only starts the clock, so the first write comes more than 500 ms
                // later.
                if (_lastTime_ == 0L)
                    _lastTime_ = System.currentTimeMillis();

                _fileInfo_.setStatus(FileInfo.STATUS_DOWNLOADING);
                _fileInfo_.setProgress(progress);
                _fileInfo_.setDownloadPerSize(getDownloadPerSize(downloadedBytes, totalBytes));
                _fileInfo_.setDownloadSize(totalBytes);

                long curTime_ = System.currentTimeMillis();
                // The FileInfo changes on every event but is saved and broadcast at most about
                // every 500 ms. With events at 0, 200 and 600 ms, only the 600 ms event writes,
                // and the next window starts from there.
                if (curTime_ - _lastTime_ > 500) {
                    DBUpdate(_fileInfo_);
                    sendBroadCast(_fileInfo_);
                    _lastTime_ = curTime_;
                }
            }
        }

        @Override
        public void onPause(DownloadRequest downloadRequest) {
            _fileInfo_.setStatus(FileInfo.STATUS_PAUSED);
            _dbManager_.update(_fileInfo_);
            DBUpdate(_fileInfo_);
            sendBroadCast(_fileInfo_);
        }

        public void DBUpdate(FileInfo fileInfo){
            _dbManager_.update(fileInfo);
        }

        /**
         * For example, 5242880 of 10485760 bytes gives "5.00M/10.00M".
         */
        private String getDownloadPerSize(long downloaded, long total) {
            return DF.format((float) downloaded / (1024 * 1024)) + "M/" + DF.format((float) total / (1024 * 1024)) + "M";
        }

        /**
         * Receivers tell downloads apart by the int EXT_ID.
         */
        private void sendBroadCast(FileInfo fileInfo) {
            Intent intent = new Intent();
            intent.setAction(ACTION_DOWNLOAD_BROAD_CAST);
            intent.putExtra(EXT_ID, Integer.parseInt(fileInfo.getVid()));
            intent.putExtra(EXT_DATA_INFO, fileInfo);
            _localBroadcast_.sendBroadcast(intent);
        }

        private void updateNotification(){
            _notificationManager_.notify(_notificationId_, _builder_.build());
        }
    }

    private void notification(){}

    /**
     * No binding; the service is driven only by startService commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

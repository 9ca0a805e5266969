/*
 * Shows stored downloads in a swipeable list and feeds new ones to DownloadService. onCreate loads
 * rows from DatabaseManager into fileinfoList, which the adapter, the swipe callback, the click
 * handlers and DownloadReceiver all share and index by position. A URL typed into the
 * floating-button dialog goes either to PageDownloader, whose vid_url callback builds FileInfo
 * items, or to HeaderRequest, whose contentType callback builds one. Every new item passes through
 * checkAvailable, which stores it, puts it at the top of the list and starts its download. Local
 * broadcasts with action "action_download_broad_cast" carry FileInfo updates into
 * DownloadReceiver, which copies them onto the matching list item and any visible row.
 */
package com.pelbevan.ex.videx;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelbevan.ex.videx.Service.DownloadService;
import com.pelbevan.ex.videx.Service.HeaderRequest;
import com.pelbevan.ex.videx.Service.PageDownloader;
import com.pelbevan.ex.videx.db.DatabaseManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Registered as the adapter's item click listener in onCreate, so row clicks arrive in
 * OnItemClick.
 */
public class MainActivity extends AppCompatActivity implements OnItemClickListener<FileInfo> {

    RecyclerView mRecyclerView;
    private DatabaseManager mDatabaseManager;
    DownloadAdapter mDataAdapter;
    /**
     * The same list instance is handed to DownloadAdapter, so adding or removing here and then
     * calling notifyDataSetChanged keeps the screen in step; its indexes are the adapter positions
     * used by the swipe callback and the receiver.
     */
    private List<FileInfo> fileinfoList;
    /**
     * Application context, used for service intents, toasts, the database and the broadcast
     * manager; dialogs use the activity instead because a Dialog needs a window-bound context.
     */
    Context con;
    /**
     * Created and registered at the end of onCreate and unregistered in onDestroy.
     */
    DownloadReceiver _receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        con = getApplicationContext();
        // allData below supplies the rows shown when the screen opens.
        mDatabaseManager = DatabaseManager.getInstance(con);
        mRecyclerView = findViewById(R.id._downloadView_);
        fileinfoList = mDatabaseManager.allData();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(con));

        // The runtime check runs only on API 23 and above; onCreate goes on without waiting for
        // the user's answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestWritePermission();

            }
        }

        FloatingActionButton fab = this.findViewById(R.id.fab_vid);
        fab.setOnClickListener(_floating_listener);

        // _task_ is a field initializer, so it already exists here; initializers run when the
        // activity is constructed, before onCreate.
        mDataAdapter = new DownloadAdapter(fileinfoList, con,_task_);
        mDataAdapter.setOnItemClickListener(this);
        mRecyclerView.setAdapter(mDataAdapter);

        initSwipe();

        // Resume unfinished downloads when the service is not running
        if (!isDownloadServiceRunning(DownloadService.class) && mDatabaseManager.AllNotDownloadingFiles() > 0) {
            // Each row returned by onDownloadingFile is handed to DownloadService.intentDownload
            // again.
            for (FileInfo fInfo : mDatabaseManager.onDownloadingFile())
                DownloadService.intentDownload(con,fInfo);

        }
        // Registered with LocalBroadcastManager, so only broadcasts sent through the same manager
        // inside this process reach it.
        _receiver = new DownloadReceiver();
        IntentFilter _filter = new IntentFilter();
        _filter.addAction("action_download_broad_cast");
        LocalBroadcastManager.getInstance(con).registerReceiver(_receiver, _filter);

    }

    private void initSwipe() {

        // Drag directions are 0, so rows cannot be moved; a swipe either left or right deletes the
        // row.
        final ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final RecyclerView.ViewHolder target) {
                // Returning false refuses any move request.
                return false;
            }

            @Override
            public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int swipeDir) {
                // getAdapterPosition gives -1 (RecyclerView.NO_POSITION) when the holder is no
                // longer bound to a position; the check below skips such swipes.
                int _position = viewHolder.getAdapterPosition();
                if (swipeDir == ItemTouchHelper.RIGHT || swipeDir == ItemTouchHelper.LEFT) {
                    Log.i("SWT", "right");
                    if (_position != -1) {
                        FileInfo currentFile = fileinfoList.get(_position);
                        // Connecting and downloading rows are the ones the service is working on,
                        // as the pause icon shows in the receiver. They are cancelled before the
                        // row is deleted, so the service does not keep working on a deleted file.
                        if (currentFile.getStatus() == FileInfo.STATUS_DOWNLOADING || currentFile.getStatus() == FileInfo.STATUS_CONNECTING)
                            DownloadService.intentCancel(con,currentFile.getVid());
                        // The database row goes first, then the list item at the same position;
                        // the position indexes fileinfoList because that list backs the adapter.
                        mDatabaseManager.delete(currentFile.getVid());
                        fileinfoList.remove(_position);
                        // Refreshes every row rather than only the removed one.
                        mDataAdapter.notifyDataSetChanged();

                    }
                }
            }

            @Override
            public void onChildDraw(final Canvas c, final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, float dX, final float dY, final int actionState, final boolean isCurrentlyActive) {
                Bitmap icon;
                Paint p = new Paint();

                // Background and icon are painted only during a swipe, onto the canvas under the
                // item, before super moves the item by dX.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

                    View itemView = viewHolder.itemView;
                    // The icon box is a square one third of the row height, inset one third from
                    // top, bottom and the near edge: for a 90 px row width is 30, and the icon
                    // spans 30 to 60 px from the edge in both directions.
                    float height = itemView.getBottom() - itemView.getTop();
                    float width = height / 3;

                    // Positive dX is a right swipe, so the strip grows from the left edge by dX;
                    // otherwise dX is negative or zero and the strip runs from right + dX to the
                    // right edge.
                    if (dX > 0) {
                        p.setColor(Color.parseColor("#27b99a"));
                        RectF background = new RectF(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + dX, itemView.getBottom());
                        c.drawRect(background, p);
                        // The bitmap is decoded from resources again on each draw call during the
                        // swipe.
                        icon = BitmapFactory.decodeResource(getResources(), R.drawable.delete_r);
                        RectF icon_dest = new RectF(itemView.getLeft() + width, itemView.getTop() + width, itemView.getLeft() + 2 * width, itemView.getBottom() - width);
                        c.drawBitmap(icon, null, icon_dest, p);
                    } else {
                        p.setColor(Color.parseColor("#27b99a"));
                        RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                        c.drawRect(background, p);
                        icon = BitmapFactory.decodeResource(getResources(), R.drawable.delete_r);
                        RectF icon_dest = new RectF(itemView.getRight() - 2 * width, itemView.getTop() + width, itemView.getRight() - width, itemView.getBottom() - width);
                        c.drawBitmap(icon, null, icon_dest, p);
                    }
                }

                // Called after painting so the default translation of the item view still takes
                // place.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    /**
     * onPause, onStop and onResume only call through; no receiver or service work is tied to them.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onDestroy(){
        // Calls DownloadService.intentDestroy, then unregisters the receiver; broadcasts sent
        // after this are no longer applied to the list.
        super.onDestroy();
        DownloadService.intentDestroy(con);
        LocalBroadcastManager.getInstance(con).unregisterReceiver(_receiver);
        // Detaches every row, which unregisters the rows' receivers.
        mRecyclerView.setAdapter(null);
    }

    /**
     * Callbacks the adapter calls for its row controls; they share con and mDatabaseManager with
     * the activity.
     */
    DownloadAdapter.DownloadAdapterTask _task_ = new DownloadAdapter.DownloadAdapterTask() {
        @Override
        public void close(String vid, boolean onDownloading) {
            // Cancels in the service only when the caller passes onDownloading, then deletes the
            // database row; it does not touch fileinfoList or the adapter.
            if(onDownloading)
                DownloadService.intentCancel(con,vid);

            mDatabaseManager.delete(vid);

        }

        // Empty body: an image download request does nothing.
        @Override
        public void imgDownloadRequest(String[] page_link){
        }

        @Override
        public void actionButton(final FileInfo _file) {
            Log.i("Download_Adapter_Task",Integer.toString(_file.getStatus()));
            // Keep this status handling identical to OnItemClick. Connecting or downloading pauses;
            // paused, waiting or not downloaded requeue as waiting; a connect error only logs;
            // other statuses do nothing.
            if(_file.getStatus()== FileInfo.STATUS_DOWNLOADING || _file.getStatus()== FileInfo.STATUS_CONNECTING){
                DownloadService.intentPause(con,_file.getVid());
            }else if(_file.getStatus() == FileInfo.STATUS_PAUSED || _file.getStatus()== FileInfo.STATUS_WAITING){
                // The status is set to waiting and written to the database before the service is
                // asked to continue, so the stored row already matches the in-memory item.
                _file.setStatus(FileInfo.STATUS_WAITING);
                mDatabaseManager.update(_file);
                DownloadService.intentContinue(con,_file);
            }else if(_file.getStatus()== FileInfo.STATUS_CONNECT_ERROR) {
                // A connect error row is only logged; its status stays as it is.
                Log.i("OIC","status_connect_error");
            }else if(_file.getStatus()== FileInfo.STATUS_NOT_DOWNLOAD){
                Log.i("OIC","status_not_download");
                _file.setStatus(FileInfo.STATUS_WAITING);
                mDatabaseManager.update(_file);
                DownloadService.intentContinue(con,_file);
            }
        }
    };


    /**
     * Opens a URL dialog and routes the entered text by host: known hosts go to PageDownloader,
     * anything else to HeaderRequest.
     */
    View.OnClickListener _floating_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try{
                // The NullPointerException catch covers getWindow or findViewById returning null;
                // it only prints the trace and no dialog appears.
                final Dialog _downloadDialog = new Dialog(MainActivity.this);

                _downloadDialog.setContentView(R.layout.page_download_dialog);
                _downloadDialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                final EditText _urlEnter = _downloadDialog.findViewById(R.id.enter_url_e);

                Button btn = _downloadDialog.findViewById(R.id.page_download_d);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final String _url = _urlEnter.getText().toString();
                        // Empty text does nothing, with no toast; non-empty text that URLUtil
                        // rejects shows a toast.
                        if(!_url.isEmpty()){
                            if (URLUtil.isValidUrl(_url)) {
                                try {
                                    URL host_url = new URL(_url);
                                    String _host = host_url.getHost();
                                    String[] del = {"www.", ".com"};
                                    for (String str : del)
                                        _host = _host.replace(str, "");

                                    // HostId returns -1 for an unknown host, which sends the URL
                                    // to the header request branch.
                                    final int _HOST = AppContract.HostId(_host);

                                    if (_HOST != -1){
                                        // Host id 5 skips match_url; every other known host must
                                        // pass match_url for its id, or a toast is shown and the
                                        // dialog stays open.
                                        if(_HOST == 5 || AppContract.match_url(_url, _HOST)){

                                            _downloadDialog.dismiss();
                                            // The dialog closes before the download thread starts;
                                            // the Handler is bound to the main looper because this
                                            // click runs on the UI thread, and results come back
                                            // through _task_ex.
                                            new PageDownloader(MainActivity.this, new Handler()).force(true,_url,_HOST,false,_task_ex).start();

                                        }else {
                                            Toast.makeText(con, "Url not match", Toast.LENGTH_SHORT).show();
                                        }
                                    }else{//HEADER_REQUEST.
                                        // __url__ keeps the entered URL; headerContentType later
                                        // builds its item from this field.
                                        __url__ = _url;
                                        _downloadDialog.dismiss();
                                        new HeaderRequest(MainActivity.this, new Handler()).force(true,_url,__task_req_).start();

                                    }


                                } catch (MalformedURLException e) {
                                    // new URL can still throw after URLUtil accepts the text; then
                                    // only the trace is printed and the dialog stays open.
                                    e.printStackTrace();
                                }

                            } else {
                                Toast.makeText(con, "url is invalid!!!", Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                });
                _downloadDialog.show();
            }catch (NullPointerException e){
                e.printStackTrace();
            }


        }
    };
    /**
     * Turns a URL with its content type into a single FileInfo: the page and download URLs are
     * both that URL, the media type is the given content type and host 0 is stored.
     */
    HeaderRequest.task_req __task_req_ = new HeaderRequest.task_req() {
        @Override
        public void contentType(String  content_type, String url__ ) {
            File _url_file_ = new File(url__);

            String title_ = _url_file_.getName();
            // Each new item gets a fresh random_id as a decimal string; checkAvailable decides on
            // duplicates by page URL and save title, not by this id.
            FileInfo __fileinfo__ = new FileInfo(Integer.toString(random_id()),title_,null,url__,url__,AppContract.mediaFileName(url__));
            __fileinfo__.setStatus(FileInfo.STATUS_WAITING);
            __fileinfo__.setMediaType(content_type);
            __fileinfo__.setHost(0);

            checkAvailable(__fileinfo__);



        }
    };
    /**
     * Last URL sent to HeaderRequest from the dialog; read by headerContentType.
     */
    String __url__;

    /**
     * Receives PageDownloader results: type 1 reads direct links from the bundle, type 2 lets the
     * user pick one entry from the map, and other types do nothing.
     */
    PageDownloader.url_task _task_ex = new PageDownloader.url_task() {

        @Override
        public void vid_url(final Bundle _bundle, final Map<String, String> _http_bundle,int type) {
            // These keys must match the ones the producer puts in; a missing key reads as null, or
            // as 0 for host_bundle.
            final String[] download_urls_bundle = _bundle.getStringArray("download_urls_bundle");
            final String download_url_bundle    =  _bundle.getString("download_url_bundle");
            final String page_url_bundle        =  _bundle.getString("page_url_bundle");
            final String page_id_bundle        =  _bundle.getString("page_id_bundle");
            final String title_bundle         =  _bundle.getString("title_bundle");
            final int host_bundle             =  _bundle.getInt("host_bundle");

            switch(type) {
                case 1:

                    // A non-empty array takes precedence: each link becomes its own item and the
                    // break skips the single-link branch, while a null or empty array falls
                    // through to download_url_bundle.
                    if(download_urls_bundle!=null){
                        if(download_urls_bundle.length>0){
                            for (int i =0; i<download_urls_bundle.length;i++){
                                String ext = AppContract.mediaExtension(download_urls_bundle[i]);
                                // Save name is the title with spaces as underscores, the index and
                                // the link's extension: title "My clip", index 1 and extension
                                // "mp4" give "My_clip_1.mp4".
                                String title_ = title_bundle.replace(" ","_")+"_"+Integer.toString(i)+"."+ext;
                                // The item title stays the unchanged title_bundle; only the save
                                // name carries the index.
                                FileInfo __fileinfo__ = new FileInfo(Integer.toString(random_id()),title_bundle,null,page_url_bundle,download_urls_bundle[i],title_);
                                __fileinfo__.setStatus(FileInfo.STATUS_WAITING);
                                __fileinfo__.setHost(host_bundle);
                                checkAvailable(__fileinfo__);
                            }
                            break;
                        }
                    }
                    if (download_url_bundle!=null){
                        String _file_String;
                        // Save name depends on the host id: 2 uses mediaNameSuggestion with the
                        // page id, 4 uses the title plus the link's extension, any other id uses
                        // mediaFileName of the link.
                        if (host_bundle == 2) {
                            _file_String = AppContract.mediaNameSuggestion(page_id_bundle,AppContract.mediaFileName(download_url_bundle),host_bundle);
                        }else if(host_bundle == 4){
                            String ext = AppContract.mediaExtension(download_url_bundle);
                            _file_String = title_bundle.replace(" ","_")+"."+ext;
                        } else{
                            _file_String = AppContract.mediaFileName(download_url_bundle);
                        }
                        FileInfo __fileinfo__ = new FileInfo(Integer.toString(random_id()),title_bundle,null,page_url_bundle,download_url_bundle,_file_String);
                        __fileinfo__.setStatus(FileInfo.STATUS_WAITING);
                        __fileinfo__.setHost(host_bundle);
                        checkAvailable(__fileinfo__);
                    }
                    // Also reached when both link fields are null, in which case nothing is added.
                    break;
                case 2:
                    // Let the user pick one of the offered formats
                    if(_http_bundle!=null) {
                        final Set<String> _resolutions = _http_bundle.keySet();
                        // Spinner entries follow the key iteration order of whatever Map
                        // implementation was passed in.
                        final String[] _resolutions_pack = _resolutions.toArray(new String[_resolutions.size()]);
                        Log.i("netam__",TextUtils.join(" ", _resolutions_pack));
                        try {
                            final Dialog _mediaDialog = new Dialog(MainActivity.this);
                            _mediaDialog.setContentView(R.layout.media_dialog);
                            _mediaDialog.getWindow().setLayout(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            final Spinner _mediaSpinner = _mediaDialog.findViewById(R.id.media_format_sp);
                            Button _mediaSelectButton = _mediaDialog.findViewById(R.id.select_button_m);
                            ArrayAdapter<String> _mediaAdapter = new ArrayAdapter<String>(con, android.R.layout.simple_spinner_dropdown_item, _resolutions_pack);
                            _mediaSpinner.setAdapter(_mediaAdapter);


                            _mediaSelectButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // The chosen label is both the key for the URL and the value
                                    // stored later through setResFormat.
                                    String _resolutionselecteditem = _mediaSpinner.getSelectedItem().toString();
                                    String converted_url = _http_bundle.get(_resolutionselecteditem);
                                    Log.i("Media__",converted_url);
                                    _mediaDialog.dismiss();

                                    String _file_String;
                                    // Same host-id choice as type 1 for 2; 5 gets its extension
                                    // from the chosen label through youtubeExt and a cleaned
                                    // title; 6 and 7 use the title plus the URL's extension;
                                    // others use mediaFileName.
                                    if (host_bundle == 2) {
                                        String filename = AppContract.mediaFileName(converted_url);
                                        _file_String = AppContract.mediaNameSuggestion(page_id_bundle,filename,host_bundle);
                                    }else if(host_bundle == 5) {
                                        String ext = AppContract.youtubeExt(_resolutionselecteditem);

                                        String title = title_bundle;
                                        // First, HTML entities such as "&amp;" become a space,
                                        // then every non-alphanumeric character does too. One pass
                                        // replaces double spaces, then spaces become underscores.
                                        // "Tom &amp; Jerry!" ends as "Tom__Jerry_".
                                        String[] filter = {"&[\\w]+;","[^\\dA-Za-z]"};
                                        for(String filt : filter)
                                            title = title.replaceAll(filt," ");
                                        title = title.replace("  "," ");
                                        title = title.replace(" ","_");
                                        _file_String = "youtube_"+title+"."+ext;
                                    }else  if (host_bundle == 6 || host_bundle ==  7){
                                        String ext = AppContract.mediaExtension(converted_url);
                                        _file_String = title_bundle.replace(" ","_")+"."+ext;
                                    }else {
                                        _file_String = AppContract.mediaFileName(converted_url);
                                    }
                                    FileInfo __fileinfo__ = new FileInfo(Integer.toString(random_id()),title_bundle,null,page_url_bundle,converted_url,_file_String);
                                    __fileinfo__.setStatus(FileInfo.STATUS_WAITING);
                                    __fileinfo__.setHost(host_bundle);

                                    __fileinfo__.setResFormat(_resolutionselecteditem);

                                    checkAvailable(__fileinfo__);
                                }
                            });
                            // The item is created only when the select button is pressed, so
                            // leaving the dialog any other way adds nothing.
                            _mediaDialog.show();
                        }catch (NullPointerException e){
                            e.printStackTrace();
                        }

                        break;
                    }



            }
        }
        // The three-string overload has an empty body.
        @Override
        public void vid_url(String url, String title, String host) {
        }
    };


    /**
     * Applies service status updates to the matching list item and, when the row is on screen, to
     * its views. Icons: not downloaded, paused and download error show play; connecting and
     * downloading show pause; complete shows done. Any other status is ignored. Nothing here
     * writes to the database.
     */
    class DownloadReceiver extends  BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action != null && action.equals("action_download_broad_cast")){
                // Matched to the list item by vid through dataPosition; its fields are copied onto
                // the list item the adapter holds rather than replacing it.
                FileInfo _service_file = (FileInfo) intent.getSerializableExtra("data_info");
                // -1 means no list item has this vid, for example after its row was swiped away,
                // and the update is dropped.
                int _pos = dataPosition(_service_file);

                if (_service_file != null && _pos != -1) {
                    final FileInfo current_file = fileinfoList.get(_pos);

                    switch (_service_file.getStatus()) {
                        case FileInfo.STATUS_NOT_DOWNLOAD:
                            current_file.setStatus(FileInfo.STATUS_NOT_DOWNLOAD);
                            current_file.setProgress(_service_file.getProgress());
                            current_file.setDownloadPerSize(_service_file.getDownloadPerSize());

                            // Views are touched only for rows between the first and last visible
                            // positions; off-screen rows get only the list item updated.
                            if (isCurrentViewItemVisible(_pos)) {
                                DownloadAdapter.ItemViewHolder view = getViewHolder(_pos);
                                view._itemStatus_.setText(current_file.getStatusText());
                                view._progressBar_.setProgress(current_file.getProgress());
                                view._downloadPerSize_.setText(current_file.getDownloadPerSize());
                                view._buttonImg_.setImageResource(R.drawable.ex_click_play_selector);
                            }
                            break;

                        // Connecting and paused updates copy only the status; progress and size on
                        // the item stay as they were.
                        case FileInfo.STATUS_CONNECTING:
                            current_file.setStatus(FileInfo.STATUS_CONNECTING);
                            if (isCurrentViewItemVisible(_pos)) {

                                DownloadAdapter.ItemViewHolder view = getViewHolder(_pos);
                                view._itemStatus_.setText(current_file.getStatusText());
                                view._buttonImg_.setImageResource(R.drawable.ex_click_pause_selector);
                            }
                            break;

                        case FileInfo.STATUS_PAUSED:
                            current_file.setStatus(FileInfo.STATUS_PAUSED);
                            if (isCurrentViewItemVisible(_pos)) {
                                DownloadAdapter.ItemViewHolder view = getViewHolder(_pos);
                                view._itemStatus_.setText(current_file.getStatusText());
                                view._buttonImg_.setImageResource(R.drawable.ex_click_play_selector);
                            }
                            break;

                        case FileInfo.STATUS_COMPLETE:
                            current_file.setStatus(FileInfo.STATUS_COMPLETE);
                            current_file.setProgress(_service_file.getProgress());
                            current_file.setDownloadPerSize(_service_file.getDownloadPerSize());
                            if (isCurrentViewItemVisible(_pos)) {
                                DownloadAdapter.ItemViewHolder view = getViewHolder(_pos);
                                view._itemStatus_.setText(current_file.getStatusText());
                                view._downloadPerSize_.setText(current_file.getDownloadPerSize());
                                view._progressBar_.setProgress(current_file.getProgress());

                                view._buttonImg_.setImageResource(R.drawable.ex_click_done_selector);
                            }
                            break;
                        case FileInfo.STATUS_DOWNLOADING:
                            current_file.setStatus(FileInfo.STATUS_DOWNLOADING);
                            current_file.setProgress(_service_file.getProgress());
                            current_file.setDownloadPerSize(_service_file.getDownloadPerSize());
                            // Only the downloading status carries the total download size.
                            current_file.setDownloadSize(_service_file.getDownloadSize());

                            if (isCurrentViewItemVisible(_pos)) {
                                DownloadAdapter.ItemViewHolder view = getViewHolder(_pos);
                                view._downloadPerSize_.setText(current_file.getDownloadPerSize());
                                view._progressBar_.setProgress(current_file.getProgress());
                                view._itemStatus_.setText(current_file.getStatusText());
                                view._buttonImg_.setImageResource(R.drawable.ex_click_pause_selector);
                            }
                            break;
                        case FileInfo.STATUS_DOWNLOAD_ERROR:
                            current_file.setStatus(FileInfo.STATUS_DOWNLOAD_ERROR);
                            current_file.setProgress(_service_file.getProgress());
                            current_file.setDownloadPerSize(_service_file.getDownloadPerSize());
                            if (isCurrentViewItemVisible(_pos)) {
                                DownloadAdapter.ItemViewHolder view = getViewHolder(_pos);
                                view._itemStatus_.setText(current_file.getStatusText());
                                view._progressBar_.setProgress(current_file.getProgress());
                                view._downloadPerSize_.setText(current_file.getDownloadPerSize());
                                view._buttonImg_.setImageResource(R.drawable.ex_click_play_selector);
                            }
                            break;
                        default:
                            break;

                    }
                }
            }
        }
    }

    private boolean isDownloadServiceRunning(Class<?> service_class) {
        // getRunningServices is deprecated from API 26, where it returns only the caller's own
        // services, which still includes this app's service.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; the match is by fully qualified class
        // name.
        for (ActivityManager.RunningServiceInfo _running_service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service_class.getName().equals(_running_service.service.getClassName()))
                return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true lets the menu be shown.
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item starts AppCompatPreference; every item, handled or not, is also passed
        // to super.
        if (id == R.id.action_setting) {
            startActivity(new Intent(this, AppCompatPreference.class));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Duplicates are judged in the database by page URL plus save title, not by vid; a duplicate
     * only shows a toast and is neither stored nor downloaded.
     */
    private void checkAvailable(FileInfo fileInfo){
        if (!mDatabaseManager.exists(fileInfo.getPageUrl(),fileInfo.getSaveTitle())) {
            mDatabaseManager.insert(fileInfo);
            // Inserting at 0 shifts every existing position up by one; the receiver resolves
            // positions by vid on each broadcast, so it is not affected.
            fileinfoList.add(0, fileInfo);
            mDataAdapter.notifyDataSetChanged();
            // The item is stored and listed before the service is asked to download it.
            DownloadService.intentDownload(con,fileInfo);
            Toast.makeText(con, "Downloading...", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(con, "File already available!...", Toast.LENGTH_SHORT).show();
        }


    }

    @Override
    public void OnItemClick(View view, int position, final FileInfo _file) {
        Log.i("IOC_MAIN",Integer.toString(_file.getStatus()));
        if(_file.getStatus()== FileInfo.STATUS_DOWNLOADING || _file.getStatus()== FileInfo.STATUS_CONNECTING){
            DownloadService.intentPause(con,_file.getVid());
        }else if(_file.getStatus() == FileInfo.STATUS_PAUSED || _file.getStatus()== FileInfo.STATUS_WAITING){
            _file.setStatus(FileInfo.STATUS_WAITING);
            mDatabaseManager.update(_file);
            DownloadService.intentContinue(con,_file);
        }else if(_file.getStatus()== FileInfo.STATUS_CONNECT_ERROR) {
            Log.i("OIC","status_connect_error");
        }else if(_file.getStatus()== FileInfo.STATUS_NOT_DOWNLOAD){
            Log.i("OIC","status_not_download");
            _file.setStatus(FileInfo.STATUS_WAITING);
            mDatabaseManager.update(_file);
            DownloadService.intentContinue(con,_file);
        }

    }

    /**
     * A new Random per call, returning 0 through 999999998; callers turn it into the vid string.
     */
    private int random_id(){
        Random random = new Random();
        return random.nextInt(999999999);
    }

    /**
     * Both branches make the same request, with request code REQUEST_WRITE.
     */
    public void requestWritePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, AppContract.REQUEST_WRITE);
        } else {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, AppContract.REQUEST_WRITE);
        }
    }


    /**
     * findViewHolderForLayoutPosition returns null for a position with no attached view, so
     * callers check isCurrentViewItemVisible first; the cast expects the adapter to create
     * ItemViewHolder rows.
     */
    private DownloadAdapter.ItemViewHolder getViewHolder(int position) {
        return (DownloadAdapter.ItemViewHolder) mRecyclerView.findViewHolderForLayoutPosition(position);
    }

    /**
     * Uses the LinearLayoutManager set in onCreate; both finders give -1 when nothing is laid out,
     * and then only position -1 would pass, which callers never pass.
     */
    private boolean isCurrentViewItemVisible(int position) {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int _firstPos = linearLayoutManager.findFirstVisibleItemPosition();
        int _lastPos = linearLayoutManager.findLastVisibleItemPosition();
        return (_firstPos <= position && position <= _lastPos);
    }
    /**
     * Linear search by vid that stops at the first match through is_search, returning -1 if none:
     * vids "7", "3", "3" with target "3" give 1.
     */
    private int dataPosition(final FileInfo _data) {
        int position = -1;
        boolean is_search = true;
        for (int i =0; is_search && i< fileinfoList.size();i++) {
            if (fileinfoList.get(i).getVid().equals(_data.getVid())) {
                is_search = false;
                position = i;
            }
        }
        return position;
    }


    /**
     * Removes every space and every "charset=utf-8" from the header, so "video/mp4; charset=utf-8"
     * becomes "video/mp4;"; the match is case-sensitive, so "charset=UTF-8" stays. It then builds
     * the same kind of item as contentType, from __url__.
     */
    private void headerContentType(String head, boolean matched) {
        if(matched) {
            String[] Filter = {" ","charset=utf-8"};
            for (String filt : Filter)
                head = head.replace(filt,"");
            try {
                // Constructing the URL checks __url__; a malformed value lands in the catch and
                // nothing is added.
                URL host_url = new URL(__url__);

                File _url_file_ = new File(__url__);
                String title_ = _url_file_.getName();

                FileInfo __fileinfo__ = new FileInfo(Integer.toString(random_id()),title_,null,__url__,__url__,AppContract.mediaFileName(__url__));
                __fileinfo__.setStatus(FileInfo.STATUS_WAITING);
                __fileinfo__.setMediaType(head);
                __fileinfo__.setResFormat(null);
                __fileinfo__.setHost(0);

                checkAvailable(__fileinfo__);

                Log.i("Hi--NNN",AppContract.mediaFileName(__url__));


            }catch (MalformedURLException e){
                e.printStackTrace();
            }
        }
    }



    /**
     * Fetches a URL's Content-Type off the main thread and hands it to headerContentType on the
     * main thread; the item is built from __url__, not from the URL given to execute.
     */
    public class headerRequest extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            String url = strings[0];
            try {

                URL host_url = new URL(url);
                HttpURLConnection connect = (HttpURLConnection) host_url.openConnection();
                // Redirects are followed within the same protocol, so a final 200 yields its
                // Content-Type; any other code gives null, and an IOException also returns null.
                connect.setInstanceFollowRedirects(true);
                // Connect and read limits of 30 seconds each, in milliseconds.
                connect.setConnectTimeout(30000);
                connect.setReadTimeout(30000);
                int connect_status = connect.getResponseCode();
                String cont_type =null;
                if(connect_status == HttpURLConnection.HTTP_OK){
                    String media_type = connect.getHeaderField("Location");
                    Log.i("youtube_location",String.valueOf(media_type));
                    cont_type = connect.getHeaderField("Content-Type");
                }
                return cont_type;
            } catch (IOException e){
                return null;
            }
        }
        @Override
        protected void onPostExecute(String connection) {
            Log.i("GTTT",String.valueOf(connection));
            // A null result drops the request without any message; matched is always true from
            // here.
            if(connection !=null)
                headerContentType(connection,true);
        }
    }



}

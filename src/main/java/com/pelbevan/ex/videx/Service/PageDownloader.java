/*
 * Fetches a web page for a chosen host id and turns it into a download description handed to a
 * url_task callback. start() spawns a thread whose run() immediately posts work back onto the
 * supplied Handler. There, if force() set the flag, the orientation is locked, a progress dialog
 * is shown and page_download issues a Volley GET. The body goes to ExtractManager.dataExtract, and
 * the resulting Bundle, plus a title-to-URL map for every host but 4, is passed to vid_url before
 * the dialog closes. The inner per-host scrapers, reached through data_extractor, build the same
 * bundle keys and call the task themselves. Everything shares the fields set by force() and
 * page_download, so force() must be called before start().
 */
package com.pelbevan.ex.videx.Service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.pelbevan.ex.videx.AndroidXUtils;
import com.pelbevan.ex.videx.AppContract;
import com.pelbevan.ex.videx.Ext.ExtractManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Implements Runnable only so start() can hand it to a new Thread. That thread does nothing but
 * post to the Handler, so the dialog and the request are set up on the Handler's thread.
 */
public class PageDownloader implements Runnable
{
    /**
     * Used for the progress dialog and the orientation lock. Its application context, held below,
     * serves Volley, toasts and the cache files.
     */
    private final Activity _activity_;
    /**
     * Set by force(). Every result path calls it without a check, so it must be non-null before a
     * page arrives.
     */
    private url_task _task_;
    private final Handler _handler_;
    private final Context _context_;
    public Boolean _re_down_;
    /**
     * _url_ is the URL passed to force(). _pageUrl_ is rewritten on each page_download call, so
     * after a 301 it holds the Location target, and the scrapers report that value as
     * page_url_bundle.
     */
    private String _url_, _pageUrl_;
    /**
     * Chooses the behaviour. 4 gets loc_key 1 with no map, and 5 gets a desktop User-Agent.
     * data_extractor switches on 1 to 7; any other value does nothing there.
     */
    private int _host_id_;
    /**
     * Assigned only on the Handler path in run(). The null checks before dismiss cover any path
     * that reaches the end without it.
     */
    private ProgressDialog _progress_dialog_;
    /**
     * Obtained once in the constructor with the application context, and used for every response
     * in page_download.
     */
    ExtractManager __extManager;
    /**
     * Defaults to false. If force() never sets it, the posted task in run() does nothing at all:
     * no dialog and no request.
     */
    private boolean _force_ = false;

    /**
     * The Handler decides which thread shows the dialog and starts the request.
     * ProgressDialog.show needs that to be the UI thread.
     */
    public PageDownloader(Activity activity, final Handler handler)
    {
        this._activity_ = activity;
        this._handler_ = handler;
        this._context_ = _activity_.getApplicationContext();
        this.__extManager = ExtractManager.getInstance(this._context_);
    }


    /**
     * Configures one download and returns this for chaining, e.g. new PageDownloader(a,
     * h).force(true, url, 5, false, task).start(). A second call overwrites all five values. A
     * null force unboxes into the primitive field and throws NullPointerException.
     */
    public PageDownloader force(Boolean force, String url, int host_id, Boolean re_down, url_task task)
    {
        this._force_ = force;
        this._url_ = url;
        this._task_ = task;
        this._host_id_ = host_id;
        this._re_down_ = re_down;
        return this;
    }

    /**
     * Each call starts a new thread. All posted tasks share the same fields, so calling it again
     * before a download ends reuses the current url, host and task.
     */
    public void start()
    {
        new Thread(this).start();
    }

    /**
     * Runs on the spawned thread, touches no UI and only enqueues the real work onto the Handler.
     */
    public void run()
    {
        _handler_.post(new Runnable()
        {
            public void run()
            {
                if (_force_)
                {
                    // Locks orientation for the whole download. Every ending in the listeners
                    // below, the success path included, unlocks it again.
                    AndroidXUtils.lockOrientation(_activity_);
                    // The last two arguments make the dialog indeterminate and non-cancelable, so
                    // only exit_run or the inline dismiss in onResponse closes it.
                    _progress_dialog_ = ProgressDialog.show(_activity_, null, "Data extract", true, false);
                    page_download(_url_);
                }
            }
        });
    }

    /**
     * Issues one GET for url. It records url as the page URL before sending, so a 301 retry calls
     * back in here and replaces it with the redirect target.
     */
    private void page_download(final String url)
    {
        // A new request queue is created for every call, including the redirect retry, and
        // stopped once its answer arrives. Volley delivers the listeners below on the main thread.
        final RequestQueue _queue_ = Volley.newRequestQueue(_context_);
        _pageUrl_ = url;
        Log.i("PD", "start_downloading");
        StringRequest _string_req_ = new StringRequest(com.android.volley.Request.Method.GET, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                _queue_.stop();
                // An empty body skips extraction and the task callback entirely, but still closes the
                // dialog.
                if (response.isEmpty())
                {
                    Log.i("PD", "response_empty");
                    exit_run();
                    return;
                }
                // The host id is passed as decimal text, e.g. 6 becomes "6", along with this
                // request's URL (the Location target after a 301) and the raw body. Only the
                // returned Bundle carries the results onward.
                Bundle _results_ = __extManager.dataExtract(new String[]{Integer.toString(_host_id_), url}, response);
                // Host 4 results go out with no map and loc_key 1. Every other host is expected to
                // supply two paired arrays and goes out with loc_key 2.
                if(_host_id_ == 4){
                    _task_.vid_url(_results_,null,1);

                }else{
                    try{
                        String [] title_array = _results_.getStringArray("Key_url_bundle");
                        String [] source_array = _results_.getStringArray("List_url_bundle");
                        // Example: keys ["720p","480p"] and URLs ["u1","u2"] give {720p=u1,
                        // 480p=u2}. A HashMap keeps no order, so the task cannot rely on array
                        // order.
                        Map<String,String> _map = new HashMap<String,String>();
                        // The arrays are paired by index and bounded by the URL array, so the key
                        // array must be at least as long. A duplicate key overwrites the earlier
                        // URL. A missing array throws NullPointerException: the task gets no call,
                        // an error is shown, and the dialog still closes.
                        for (int i =0 ; i < source_array.length; i++){
                            _map.put(title_array[i],source_array[i]);
                        }
                        _task_.vid_url(_results_, _map,2);

                    }catch (NullPointerException ex){
                        // Runs on the main thread because Volley delivers the listener there.
                        // After this the method falls through to the same dismiss and unlock as
                        // the success path.
                        Toast.makeText(_context_, "Page download error #002", Toast.LENGTH_SHORT).show();
                    }

                }
                // The same two steps as exit_run, done inline, so both the host-4 branch and the
                // map branch end with the dialog closed and orientation unlocked.
                if (_progress_dialog_ != null)
                    _progress_dialog_.dismiss();
                AndroidXUtils.unlockOrientation(_activity_);
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Each queue carries exactly one request, so it is stopped on failure as well as
                // on success.
                _queue_.stop();
                try
                {
                    // networkResponse is null for timeouts and connection failures. Those cases
                    // land in the NullPointerException catch below, which closes the dialog and
                    // shows the toast. Any other status code only closes the dialog.
                    if (error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND)
                    {
                        Toast.makeText(_context_, "Sorry, this Video has been deleted", Toast.LENGTH_SHORT).show();
                        Log.i("PD", "404");
                        exit_run();
                    } else if (error.networkResponse.statusCode == HttpURLConnection.HTTP_MOVED_PERM)
                    {
                        Log.i("PD", "301");
                        // The target comes from the Location header of the error response. The
                        // retry goes back through page_download, so it gets a fresh queue and an
                        // updated _pageUrl_. The dialog stays open until that request ends, and
                        // each further 301 is handled the same way.
                        String h = error.networkResponse.headers.get("Location");
                        page_download(h);
                    } else if (error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        // Ends like an unexpected status, with its own log tag. A 304 carries no
                        // body to extract.
                        Log.i("PD", "304");
                        exit_run();
                    } else {
                        exit_run();
                    }
                } catch (NullPointerException exception)
                {
                    exit_run();
                    Log.i("PD-error", "page_download");
                    Toast.makeText(_context_, "Page download error #001", Toast.LENGTH_SHORT).show();
                }
            }
        })
        {

            // Volley asks for these when sending. Host 5 gets a desktop browser User-Agent and
            // every other host a mobile WebView one. Every request asks for English content.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<String, String>();
                if(_host_id_ == 5) {
                    params.put("User-Agent", "Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:60.0) Gecko/20100101 Firefox/60.0");
                }else{
                    params.put("User-Agent", "Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv)");
                }
                params.put("Accept-Language", "en-US,en;q=0.5");
                Log.i("youtube=01", "custom_headers");
                return params;
            }
        };
        // The values are 37.5 s for the first timeout, 5 retries and a backoff multiplier of 1.
        // Volley adds multiplier × timeout after each timeout, so attempts wait 37.5, 75, 150,
        // 300, 600 and 1200 s before the error listener sees a timeout.
        int socketTimeout = 37500;
        RetryPolicy _policy__ = new DefaultRetryPolicy(socketTimeout, 5, 1f);
        _string_req_.setRetryPolicy(_policy__);
        _queue_.add(_string_req_);

    }

    /**
     * Shared ending for paths that give up without calling the task. It closes the dialog if one
     * exists and releases the orientation lock. Its callers run on the main thread, where dialog
     * calls belong.
     */
    private void exit_run()
    {
        if (_progress_dialog_ != null)
            _progress_dialog_.dismiss();
        AndroidXUtils.unlockOrientation(_activity_);
    }

    /**
     * Routes raw HTML to a fresh scraper for the current host id, and each scraper calls the task
     * itself. Host 3's video_info has an empty body, so that case ends with no callback. Ids
     * outside 1 to 7 match no case.
     */
    private void data_extractor(String html)
    {
        Log.i("PD-extractor_data", Integer.toString(_host_id_));
        switch (_host_id_)
        {
            case 1:
                new xvideo_ext().video_info(html);
                break;
            case 2:
                new xhamster_ext().video_info(html);
                break;
            case 3:
                new faapy_ext().video_info(html);
                break;
            case 4:
                new instagram_ext().video_info(html);
                break;
            case 5:
                new youtube_ext().video_info(html);
                break;
            case 6:
                new pornHub_ext().video_info(html);
                break;
            case 7:
                new xnxx_ext().video_info(html);
                break;
        }

    }

    /**
     * Overwrites one fixed file in the external cache with data, using the platform default
     * charset since no charset is passed. IOException is swallowed, so the caller cannot tell if
     * the write happened.
     */
    public void writeData(String data)
    {
        try
        {
            File _EXTERNAL_ = _context_.getExternalCacheDir();
            String _FILE_ = _EXTERNAL_.getAbsolutePath() + "/xnxx__01";
            Log.i("path", _FILE_);
            FileOutputStream fos = new FileOutputStream(_FILE_);
            OutputStreamWriter myOutWriter =new OutputStreamWriter(fos);
            try {
                myOutWriter.write(data);
            } finally {
                // Closing the writer flushes and closes fos too, so the following fos.close() is a
                // second close.
                myOutWriter.close();
                fos.close();
            }
        } catch (IOException e)
        {
        }
    }

    /**
     * Scraper for host 3. Its two patterns are declared, but video_info has an empty body, so it
     * never calls the task.
     */
    class faapy_ext
    {
        String _VIDEO_PATTERN_ = "content=\"(.*)\"";
        String _PIC_PATTERN_ = "html5player.setThumbUrl169[(]'(.*)'[);]";

        public void video_info(String html)
        {}


        /**
         * Writes under a data-b subfolder that this method does not create. If the folder is
         * absent, FileOutputStream throws FileNotFoundException, which the IOException catch
         * swallows.
         */
        public void write_data(String data) {
            try
            {
                File _EXTERNAL_ = _context_.getExternalCacheDir();
                File _path_ = new File(_EXTERNAL_.getAbsolutePath()+"/data-b");
                String _FILE_ = _path_.getPath() + "/faapy";
                FileOutputStream fos = new FileOutputStream(_FILE_);
                OutputStreamWriter myOutWriter =new OutputStreamWriter(fos);
                try {
                    myOutWriter.write(data);
                } finally {
                    myOutWriter.close();
                    fos.close();
                }
            } catch (IOException e)
            {
            }
        }
    }

    /**
     * Scraper for host 4. It pulls the page's JSON state from a script, takes the og:title meta,
     * and sends either a single download URL or an array of them with loc_key 1.
     */
    class instagram_ext
    {
        /**
         * Captures everything after the assignment up to the last ';' on that line, because .* is
         * greedy and stops at line ends. Example: "window._sharedData = {\"a\":1};" captures
         * {"a":1}.
         */
        String _JSON_PATTERN_ = "window\\._sharedData\\s*=\\s*(.*);";
        /**
         * Has no closing quote, so the capture runs to the end of the tag text. For <meta
         * property="og:title" content="X"> it captures X"> and the cleanup below turns the quote
         * and bracket into spaces.
         */
        String __TITLE_PATTERN__ = "content=\"(.*)";

        public void video_info(String html )
        {
            String _json_matcher = "";
            String _title = "";
            Document doc = Jsoup.parse(html);
            Elements _SCRIPT_ = doc.select("script");
            Elements meta = doc.select("meta[property=og:title]");
            // Within one script, the last match wins. The loop stops at the first script that
            // leaves a non-empty capture; later scripts are not examined.
            for (Element element : _SCRIPT_)
            {
                Pattern _pattern__ = Pattern.compile(_JSON_PATTERN_);
                Matcher _matcher__ = _pattern__.matcher(element.html());
                while (_matcher__.find())
                {
                    _json_matcher = _matcher__.group(1);
                }
                if (_json_matcher.isEmpty())
                {
                    continue;
                } else
                {
                    break;
                }
            }

            for (Element element : meta)
            {
                Pattern _pattern__ = Pattern.compile(__TITLE_PATTERN__);
                // Matches against element.toString(), which is the whole serialized tag, not just
                // the content attribute, hence the trailing characters in the capture.
                Matcher _matcher__ = _pattern__.matcher(element.toString());
                while (_matcher__.find())
                {
                    _title = _matcher__.group(1);
                }
                // Example: "a &amp; b" becomes "a   b" (three spaces) after the regexes, then "a
                // b". Each collapse is a single pass, so longer runs can keep double spaces.
                if (!_title.isEmpty())
                {
                    // Strip HTML entities and non-alphanumerics from the title
                    String[] _subS_ = new String[]{"&[\\w]+;", "[^\\dA-Za-z]"};
                    for (String sub : _subS_)
                    {
                        _title = _title.replaceAll(sub, " ");
                    }
                    _title = _title.replace("   ", " ");
                    _title = _title.replace("  ", " ");
                    break;
                }
            }
                // Built before parsing. If any required JSON step throws, the bundle is dropped
                // and the task never hears about this page.
                Bundle _bundle__ = new Bundle();
           try{
                // An empty capture fails here with JSONException, which the empty catch swallows.
                // This scraper shows no dialog and no toast of its own.
                JSONObject json_ = new JSONObject(_json_matcher);
                // Required path: entry_data.PostPage[0].graphql.shortcode_media. A missing level
                // throws JSONException; the fields read from that node use optString and default
                // to empty strings.
                JSONArray _media_ = json_.getJSONObject("entry_data").getJSONArray("PostPage");
                Log.i("PD+JSON", Integer.toString(_media_.length()));
                JSONObject ext_j = _media_.getJSONObject(0).getJSONObject("graphql").getJSONObject("shortcode_media");
                Log.i("PD-JSON", ext_j.optString("__typename"));
                String typ_from_j = ext_j.optString("__typename");
                String media_id = ext_j.optString("id");
                String short_code = ext_j.optString("shortcode");
                java.util.List<String> urlList = new ArrayList<String>();

                _bundle__.putString("img_url_bundle",null);
                _bundle__.putString("page_url_bundle", _pageUrl_);
                _bundle__.putInt("host_bundle", _host_id_);
                _bundle__.putString("page_id_bundle", media_id);
                // Falls back to "instagram_" plus the shortcode when og:title produced nothing.
                // Example: shortcode "Abc" gives "instagram_Abc".
                _bundle__.putString("title_bundle", _title.isEmpty() ? "instagram_" + short_code : _title);

                // A sidecar yields download_urls_bundle, with one entry per video or image child
                // in edge order; children of other types are skipped. A single video uses
                // getString, so a missing video_url aborts with no callback. A single image uses
                // optString and may store "". Any other type still sends the bundle with no
                // download key.
                if (TextUtils.equals(typ_from_j, "GraphSidecar")) {
                    JSONArray edges = ext_j.getJSONObject("edge_sidecar_to_children")
                            .getJSONArray("edges");
                    for (int i = 0; i < edges.length(); ++i) {
                        JSONObject edge = edges.getJSONObject(i);
                        JSONObject node = edge.getJSONObject("node");
                        String typename = node.optString("__typename");
                        if (TextUtils.equals(typename, "GraphVideo")) {
                            urlList.add(node.optString("video_url"));
                        } else if (TextUtils.equals(typename, "GraphImage")) {
                            urlList.add(node.optString("display_url"));
                        }
                    }
                    String[] url_arr_obj = new String[urlList.size()];
                    url_arr_obj = urlList.toArray(url_arr_obj);
                    _bundle__.putStringArray("download_urls_bundle", url_arr_obj);
                } else if (TextUtils.equals(typ_from_j, "GraphVideo")) {
                    _bundle__.putString("download_url_bundle", ext_j.getString("video_url"));
                } else if (TextUtils.equals(typ_from_j, "GraphImage")) {
                    _bundle__.putString("download_url_bundle", ext_j.optString("display_url"));
                }
                // Same loc_key 1 and null map as the host-4 branch of page_download.
                _task_.vid_url(_bundle__, null, 1);

            }catch (JSONException e){
            }
        }



        /**
         * Overwrites one fixed file in the external cache. Write failures are swallowed.
         */
        public void write_data(String data) {
            try
            {
                File _EXTERNAL_ = _context_.getExternalCacheDir();
                String _FILE_ = _EXTERNAL_.getAbsolutePath() + "/instagram__0001";
                Log.i("path", _FILE_);
                FileOutputStream fos = new FileOutputStream(_FILE_);
                OutputStreamWriter myOutWriter =new OutputStreamWriter(fos);
                try {
                    myOutWriter.write(data);
                } finally {
                    myOutWriter.close();
                    fos.close();
                }
            } catch (IOException e)
            {
            }
        }
    }

    /**
     * Scraper for host 6. It finds a script containing an iframe, pulls a JSON array of quality
     * entries and the title from that text, and sends a quality-to-URL map with loc_key 2.
     */
    class pornHub_ext
    {
        /**
         * Captures the rest of the line after "<iframe" in the script text. The JSON and title
         * patterns are then applied only to that captured text, not to the whole page.
         */
        String __frame_pattern_ = "<iframe(.*)";
        String __json_pattern_ = "mediaDefinitions\":(.*),\"video_unavailable";
        String __title_pattern_ = "video_title\":\"(.*)\",\"defaultQuality";

        public void video_info(String html) {
            String embed_url = "";
            String json_part = "";
            String title_match = "";
            Document doc = Jsoup.parse(html);
            Elements _SCRIPT_ = doc.select("script");
            // The first script with an iframe ends the loop through the unconditional break, even
            // if the JSON and title patterns fail there.
            for (Element element : _SCRIPT_)
            {
                Pattern _pattern__ = Pattern.compile(__frame_pattern_);
                Matcher _matcher__ = _pattern__.matcher(element.html());

                while (_matcher__.find())
                {
                    embed_url = _matcher__.group(1);
                }
                if (embed_url.isEmpty())
                    continue;
                Pattern _pattern_1 = Pattern.compile(__json_pattern_);
                Pattern _pattern_title = Pattern.compile(__title_pattern_);
                Matcher _matcher1 = _pattern_1.matcher(embed_url);
                Matcher _matcherTitle = _pattern_title.matcher(embed_url);
                // Both matchers must succeed together, and the last such pair wins. If either
                // never matches, json_part stays empty, JSONArray("") throws, the stack trace is
                // printed, and no callback happens.
                while (_matcher1.find() && _matcherTitle.find())
                {
                    json_part = _matcher1.group(1);
                    title_match = _matcherTitle.group(1);
                }
                break;
            }
            Bundle _bundle__ = new Bundle();
            try
            {
                JSONArray ar = new JSONArray(json_part);
                int length = ar.length();
                Map<String,String> __map_n_obj = new HashMap<String,String>();
                for (int i = 0; i < length; i++)
                {
                    JSONObject jsonObject_ = ar.getJSONObject(i);
                    // Keys on quality and value on videoUrl. A missing field becomes "" through
                    // optString, and a repeated quality overwrites the earlier URL.
                    __map_n_obj.put(jsonObject_.optString("quality"), jsonObject_.optString("videoUrl"));
                }

                _bundle__.putString("img_url_bundle",null);
                _bundle__.putString("page_url_bundle", _pageUrl_);
                _bundle__.putInt("host_bundle", _host_id_);
                _bundle__.putString("page_id_bundle",  null);
                // The title goes through AppContract.videoTitleRefine. page_id_bundle is null for
                // this host.
                _bundle__.putString("title_bundle", AppContract.videoTitleRefine(title_match));

                _task_.vid_url(_bundle__, __map_n_obj,2);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

        }

        public void write_data(String data)
        {
            try
            {
                File _EXTERNAL_ = _context_.getExternalCacheDir();
                String _FILE_ = _EXTERNAL_.getAbsolutePath() + "/pornhub__01";
                Log.i("path", _FILE_);
                FileOutputStream fos = new FileOutputStream(_FILE_);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fos);
                try {
                    myOutWriter.write(data);
                } finally {
                    myOutWriter.close();
                    fos.close();
                }
            } catch (IOException e)
            {
            }
        }
    }

    /**
     * Scraper for host 2. It takes one JSON object embedded after "video_box" in the raw HTML and
     * the page title, then sends a label-to-URL map of the mp4 sources with loc_key 2.
     */
    class xhamster_ext
    {
        String _VIDEO_PATTERN_ = "\"sources\":(.*)\\,\"userSettings\":";
        String _PIC_PATTERN_ = "\"poster\":\"(.*)\",\"platform";
        String _ID_PATTERN_ = "\"videoId\":(.*),\"poster";
        String _TITLE_PATTERN_ = "itemprop=\"name\">(.*)</title>";
        /**
         * Captures the object between "video_box", and ", pluginSettings);" on one line. Because
         * .* is greedy, the capture ends at the last such terminator on that line.
         */
        String _JSON_PATTERN_ = "\"video_box\",\\s*(.*),\\s*pluginSettings[)];";

        public void video_info(String html) {
            String json_part = ""; // JSON Elements
            String title_match = ""; // Title Elements
            Log.i("xh_net", "here");
                Pattern _pattern_1 = Pattern.compile(_JSON_PATTERN_);
                Pattern _pattern_title = Pattern.compile(_TITLE_PATTERN_);
                Matcher _matcher1 = _pattern_1.matcher(html);
                Matcher _matcherTitle = _pattern_title.matcher(html);
                // Runs on the whole HTML, not script by script. Both patterns must match together,
                // and the last pair wins. An empty json_part makes the JSONObject below throw,
                // which ends this page with no callback.
                while (_matcher1.find() && _matcherTitle.find())
                {
                    json_part = _matcher1.group(1);
                    title_match = _matcherTitle.group(1);
                }
            Bundle bundle = new Bundle();
            try
            {
                // Requires videoId as an int, plus poster and sources.mp4[] with label and url on
                // each entry. Any missing field raises JSONException and nothing is sent.
                JSONObject rjson = new JSONObject(json_part);
                int int_id = rjson.getInt("videoId");
                bundle.putString("img_url_bundle",rjson.getString("poster"));
                bundle.putString("page_url_bundle", _pageUrl_);
                bundle.putInt("host_bundle", _host_id_);
                // The numeric id is stored as text, e.g. 12345 becomes "12345".
                bundle.putString("page_id_bundle",  Integer.toString(int_id));
                bundle.putString("title_bundle", title_match);
                JSONArray ar = rjson.getJSONObject("sources").getJSONArray("mp4");
                 Map<String,String> __map_n_obj = new HashMap<String,String>();
                for (int i = 0; i < ar.length(); i++)
                {
                    // Label to URL, with a repeated label overwriting the earlier one.
                    __map_n_obj.put(ar.getJSONObject(i).getString("label"),ar.getJSONObject(i).getString("url"));
                }
                _task_.vid_url(bundle, __map_n_obj, 2);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

        }


        /**
         * Picks a single mp4 URL: the middle entry when there are exactly three, otherwise the
         * first. Example: three entries 240, 480 and 720 return the 480 URL. An empty array or any
         * parse failure returns "".
         */
        public String json_decode(String json_part)
        {
            try
            {
                JSONObject _jo_j = new JSONObject(json_part);
                JSONArray jsonArray = _jo_j.getJSONArray("mp4");
                String url = null;
                if (jsonArray.length() == 3)
                    url = jsonArray.getJSONObject(1).getString("url");
                else
                    url = jsonArray.getJSONObject(0).getString("url");
                Map<String,String> __map_n_obj = new HashMap<String,String>();
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    __map_n_obj.put(jsonArray.getJSONObject(i).getString("label"),jsonArray.getJSONObject(i).getString("url"));
                }
                return url;
            } catch (JSONException ex)
            {
                return "";
            }
        }

        /**
         * Writes under a data-b subfolder that is not created here. A missing folder causes a
         * FileNotFoundException, which is swallowed.
         */
        public void write_data(String data)
        {
            try
            {
                File _EXTERNAL_ = _context_.getExternalCacheDir();
                File _path_ = new File(_EXTERNAL_.getAbsolutePath()+"/data-b");
                String _FILE_ = _path_.getPath() + "/xhamster-json-f";
                FileOutputStream fos = new FileOutputStream(_FILE_);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fos);
                try {
                    myOutWriter.write(data);
                } finally {
                    myOutWriter.close();
                    fos.close();
                }
            } catch (IOException e)
            {
            }
        }
    }

    /**
     * Scraper for host 1. It reads the player setup from one fixed script, and only if a
     * high-quality video URL is found does it send that URL, the thumbnail, the id and a cleaned
     * title with loc_key 1.
     */
    public class xvideo_ext
    {
        String _VIDEO_PATTERN_ = "html5player.setVideoUrlHigh[(]'(.*)'[);]";
        String _PIC_PATTERN_ = "html5player.setThumbUrl169[(]'(.*)'[);]";
        String _ID_PATTERN_ = "HTML5Player[(]'html5video'\\, '(.*)'[)];";
        String _TITLE_PATTERN_ = "html5player.setVideoTitle[(]'(.*)'[);]";

        public void video_info(String html)
        {
            String video_mat = ""; // Video url Elements
            String img_pic_mat = ""; // Video picture Elements
            String id_mat = "";
            String title_mat = "";
            Document doc = Jsoup.parse(html);
            Elements _SCRIPT_ = doc.select("script");
            // The player setup is expected in the seventh script element
            Element entry = _SCRIPT_.get(6);
            Pattern _pattern__ = Pattern.compile(_VIDEO_PATTERN_);
            Pattern _pattern_1 = Pattern.compile(_PIC_PATTERN_);
            Matcher _matcher__ = _pattern__.matcher(entry.html());
            Matcher _matcher_1 = _pattern_1.matcher(entry.html());
            Bundle _bundle_ = new Bundle();
            // The URL and thumbnail matchers must both succeed together, and the last pair wins.
            // If either fails, video_mat stays "" and the callback below is skipped.
            while (_matcher__.find() && _matcher_1.find())
            {
                video_mat = _matcher__.group(1);
                img_pic_mat = _matcher_1.group(1);
            }
            _bundle_.putString("page_url_bundle", _pageUrl_);
            _bundle_.putInt("host_bundle", _host_id_);
            // Stored before the emptiness check. When no URL was found the bundle is simply never
            // delivered.
            _bundle_.putString("download_url_bundle", video_mat);

                Pattern _pattern_ID = Pattern.compile(_ID_PATTERN_);
                Pattern _pattern_TITLE = Pattern.compile(_TITLE_PATTERN_);
                Matcher _matcher_ID = _pattern_ID.matcher(entry.html());
                Matcher _matcher_TITLE = _pattern_TITLE.matcher(entry.html());
                // The id and title matchers are paired the same way. If either is missing, both
                // stay "" while the URL can still be sent.
                while (_matcher_ID.find() && _matcher_TITLE.find()) {
                    id_mat = _matcher_ID.group(1);
                    title_mat = _matcher_TITLE.group(1);
                }
                // Plain text replacement: every occurrence of "169lll" in the thumbnail URL
                // becomes "169".
                String uri_ = img_pic_mat.replace("169lll", "169");
                if (!video_mat.isEmpty()) {
                    String[] _subS_ = new String[]{"&[\\w]+;", "[^\\dA-Za-z]"};
                    // Entities are removed outright, then every other non-alphanumeric becomes a
                    // space. Example: "Tom &amp; Jerry!" becomes "Tom  Jerry " with two spaces and
                    // a trailing space.
                    title_mat = title_mat.replaceAll(_subS_[0], "");
                    title_mat = title_mat.replaceAll(_subS_[1], " ");
                    _bundle_.putString("img_url_bundle", uri_);
                    _bundle_.putString("title_bundle", title_mat);
                    _bundle_.putString("page_id_bundle", id_mat);
                    Log.i("XV", video_mat);
                    Log.i("XV", id_mat);
                    Log.i("XV", title_mat);
                    _task_.vid_url(_bundle_, null, 1);
                }
        }

    }


    /**
     * Scraper for host 7. It scans scripts for the high and low URLs, the id and the title, then
     * always sends a two-entry map with loc_key 2.
     */
    class xnxx_ext
    {
        String __video_pattern_h ="html5player.setVideoUrlHigh[(]'(.*)'[);]";
        String __video_pattern_l = "html5player.setVideoUrlLow[(]'(.*)'[);]";
        String __id_pattern_ = "HTML5Player[(]'html5video'\\, '(.*)'[)];";
        String __title_pattern_ = "html5player.setVideoTitle[(]'(.*)'[);]";
        public void video_info(String html)
        {
            String video_mat_h_ = "";
            String video_mat_l_ = "";
            String id_mat = "";
            String title_mat = "";
            Map<String,String> map_ = new HashMap<String, String>();
            Document doc = Jsoup.parse(html);
            Elements script = doc.select("script");
            for (Element element : script){
                Pattern _pattern__h = Pattern.compile(__video_pattern_h);
                Pattern _pattern__l = Pattern.compile(__video_pattern_l);
                Pattern _pattern__id = Pattern.compile(__id_pattern_);
                Pattern _pattern__title = Pattern.compile(__title_pattern_);
                Matcher _matcher_h = _pattern__h.matcher(element.html());
                Matcher _matcher_l = _pattern__l.matcher(element.html());
                Matcher _matcher_id = _pattern__id.matcher(element.html());
                Matcher _matcher_title = _pattern__title.matcher(element.html());
                // All four matchers must succeed together, and the last such set wins. If any one
                // is absent from a script, nothing is taken from that script.
                while (_matcher_h.find() && _matcher_l.find() && _matcher_id.find() && _matcher_title.find())
                {
                    video_mat_h_ = _matcher_h.group(1);
                    video_mat_l_ = _matcher_l.group(1);
                    id_mat = _matcher_id.group(1);
                    title_mat = _matcher_title.group(1);
                }
                // Stops at the first script that yielded a high URL. Otherwise every script is
                // tried, and all four values may stay "".
                if(!video_mat_h_.isEmpty()){
                    break;
                }
            }
            Bundle _bundle_ =  new Bundle();
            _bundle_.putString("img_url_bundle", null);
            _bundle_.putString("page_url_bundle", _pageUrl_);
            _bundle_.putInt("host_bundle", _host_id_);
            _bundle_.putString("page_id_bundle", id_mat);
            _bundle_.putString("title_bundle", AppContract.videoTitleRefine(title_mat));
            // The map always holds the keys High and Low, possibly with "" values, and the
            // callback fires even when nothing matched.
            map_.put("High", video_mat_h_);
            map_.put("Low", video_mat_l_);
            _task_.vid_url(_bundle_,map_,2);
        }


    }

    /**
     * Scraper for host 5. It reads the player config JSON, splits its encoded stream map into
     * entries, and sends a quality-label-to-URL map with id and title under loc_key 2.
     */
    class youtube_ext
    {

        /**
         * Holds the last config capture. It stays null when nothing matched, and then the
         * JSONObject constructor below throws.
         */
        String __jsResult_;
        String __baseUrl_ = "https://www.youtube.com/";
        /**
         * MULTILINE plus [^\n]+ keeps the capture on one line. Being greedy, it ends at the last
         * ';' of that line.
         */
        String __JS_PLAYER_ = "ytplayer\\.config\\s*=\\s*([^\\n]+);";

        /**
         * Maps itag values to display labels. parseFmtStreamMap__ uses it, and several itags share
         * a label, e.g. 139, 140 and 141.
         */
        public HashMap<String, String> __resolution = new HashMap<String, String>();
        /**
         * Maps itag values to Resolution records. parseFmtStreamMap uses it.
         */
        public HashMap<String, Resolution> __resolution_;
        {
            __resolution.put("5", "240p   flv");
            __resolution.put("6", "270p   flv");
            __resolution.put("17", "144p   3gp");
            __resolution.put("18", "360p   mp4(best)");
            __resolution.put("22", "720p   mp4(best)");
            __resolution.put("34", "360p   flv");
            __resolution.put("35", "480p   flv");
            __resolution.put("36", "240p   3gp");
            __resolution.put("37", "1080p  mp4");
            __resolution.put("38", "3072p  mp4");
            __resolution.put("43", "360p   webm");
            __resolution.put("44", "480p   webm");
            __resolution.put("45", "720p   webm");
            __resolution.put("46", "1080p  webm");
            __resolution.put("59", "480p   mp4");
            __resolution.put("78", "480p   mp4");
            __resolution.put("82", "360p   mp4");
            __resolution.put("83", "480p   mp4");
            __resolution.put("84", "720p   mp4");
            __resolution.put("85", "1080p  mp4");
            __resolution.put("100", "360p   webm");
            __resolution.put("101", "480p   webm");
            __resolution.put("102", "720p   webm");
            __resolution.put("139", "Audio only m4a");
            __resolution.put("140", "Audio only m4a");
            __resolution.put("141", "Audio only m4a");
            __resolution.put("167", "480p   webm");
            __resolution.put("168", "480p   webm");
            __resolution.put("170", "1080p  webm");
            __resolution.put("171", "Audio only webm");
            __resolution.put("172", "Audio only webm");
            __resolution.put("242", "240p   webm");
            __resolution.put("243", "360p   webm");
            __resolution.put("244", "480p   webm");
            __resolution.put("245", "480p   webm");
            __resolution.put("246", "480p   webm");
            __resolution.put("247", "480p   webm");
            __resolution_ = new HashMap<String, Resolution>();
            __resolution_.put("5", new Resolution("5","400x240", "flv"));
            __resolution_.put("6", new Resolution("6","450x270", "flv"));
            __resolution_.put("17", new Resolution("17","176x144", "3gp"));
            __resolution_.put("18", new Resolution("18","640x360", "mp4"));
            __resolution_.put("22", new Resolution("22","1280x720", "mp4"));
            __resolution_.put("34", new Resolution("34","640x360", "flv"));
            __resolution_.put("35", new Resolution("35","854x480", "flv"));
            __resolution_.put("36", new Resolution("36","320x240","3gp"));
            __resolution_.put("37", new Resolution("37","1920x1080","mp4"));
            __resolution_.put("38", new Resolution("38","4096x3072","mp4"));
            __resolution_.put("43", new Resolution("43","640x360","webm"));
            __resolution_.put("44", new Resolution("44","854x480","webm"));
            __resolution_.put("45", new Resolution("45","1280x720","webm"));
            __resolution_.put("46", new Resolution("46","1920x1080","webm"));
            __resolution_.put("59", new Resolution("59","854x480","mp4"));
            __resolution_.put("78", new Resolution("78","854x480","mp4"));
            __resolution_.put("167", new Resolution("167","640x480","webm"));
            __resolution_.put("168", new Resolution("168","854x480","webm"));
            __resolution_.put("169", new Resolution("169","1280x720","webm"));
            __resolution_.put("170", new Resolution("170","1920x1080","webm"));
            __resolution_.put("242", new Resolution("242","360x240","webm"));
        }

        public void video_info(String html){

            try{

                Pattern js_ = Pattern.compile(__JS_PLAYER_,Pattern.MULTILINE);
                Matcher _matcher = js_.matcher(html);
                while(_matcher.find())
                {
                    __jsResult_ = _matcher.group(1);
                }
                JSONObject json = new JSONObject(__jsResult_);
                JSONObject jsonArgs = json.getJSONObject("args");
                String jsPlayer = json.getJSONObject("assets").getString("js");
                // A leading "//" gets "html:" prepended, and a leading "/" gets the base URL
                // prepended. Any other value is kept as is.
                if (jsPlayer.startsWith("//"))
                {
                    jsPlayer = "html:" + jsPlayer;
                }
                else if (jsPlayer.startsWith("/"))
                {
                    jsPlayer = __baseUrl_ + jsPlayer;
                }
                String stream_map = jsonArgs.getString("url_encoded_fmt_stream_map");
                // Each comma-separated piece describes one stream as its own URL-encoded query
                // string.
                String[] streamQueries = stream_map.split(",");
                Map<String,String> __map_n_obj = new HashMap<String,String>();
                for (String streamQuery : streamQueries)
                {
                     String __vid_qu[] = parseFmtStreamMap__(new Scanner(streamQuery), "utf-8");
                     // The label becomes the key, so itags sharing a label overwrite each other
                     // and the last wins. An entry with no known itag or no url returns nulls,
                     // stored as a null key.
                     __map_n_obj.put(__vid_qu[0], __vid_qu[1]);
                }
                Bundle __bundle_ = new Bundle();
                __bundle_.putString("img_url_bundle",null);
                __bundle_.putString("page_url_bundle", _pageUrl_);
                __bundle_.putInt("host_bundle", _host_id_);
                __bundle_.putString("page_id_bundle", json.getJSONObject("args").optString("video_id"));
                __bundle_.putString("title_bundle",json.getJSONObject("args").optString("title"));
                _task_.vid_url(__bundle_, __map_n_obj,2);
            }catch (Exception e) {

            }
        }

        public void write_data(String data) {
            try
            {
                File _EXTERNAL_ = _context_.getExternalCacheDir();
                String _FILE_ = _EXTERNAL_.getAbsolutePath() + "/youtube__02";
                Log.i("path", _FILE_);
                FileOutputStream fos = new FileOutputStream(_FILE_);
                OutputStreamWriter myOutWriter =new OutputStreamWriter(fos);
                try {
                    myOutWriter.write(data);
                } finally {
                    myOutWriter.close();
                    fos.close();
                }
            } catch (IOException e)
            {
            }
        }

        private static final String __name_value_separator = "=";
        private static final String __par_separator = "&";

        /**
         * Splits one query on '&', decodes each name and value and logs the recognised parameters.
         * The result is a FmtStreamMap whose resolution and extension are filled from
         * __resolution_ when its tag is set.
         */
        public FmtStreamMap parseFmtStreamMap(Scanner fmtStreamMapScanner,
                                              String charsetName) {
            FmtStreamMap fmtStreamMap = new FmtStreamMap();
            // Split by &.
            fmtStreamMapScanner.useDelimiter(__par_separator);
            while (fmtStreamMapScanner.hasNext()) {
                // Split by =.
                String[] nameValue = fmtStreamMapScanner.next().split(
                        __name_value_separator);
                // String.split drops trailing empty pieces. So "a=" gives ["a"] with a null value,
                // "=" gives an empty array, and "a=b=c" gives three pieces; the last two cases
                // throw here.
                if (nameValue.length == 0 || nameValue.length > 2)
                    throw new IllegalArgumentException("bad parameter");
                String name = decode(nameValue[0], charsetName);
                String value = null;
                if (nameValue.length == 2)
                    value = decode(nameValue[1], charsetName);
                if (TextUtils.equals("fallback_host", name)) {
                    Log.i("youtube-A9",value);
                }
                if (TextUtils.equals("s", name)) {
                    Log.i("youtube-A10",value);
                }
                if (TextUtils.equals("itag", name)) {
                    Log.i("youtube-A8",value);
                }
                if (TextUtils.equals("type", name)) {
                    Log.i("youtube-A4",value);
                }
                if (TextUtils.equals("quality", name)) {
                    Log.i("youtube-A3",value);
                }
                if (TextUtils.equals("url", name)) {
                    Log.i("youtube-A2",value);
                }
                if (!TextUtils.isEmpty(fmtStreamMap.__tag))
                    fmtStreamMap.__resolution = __resolution_.get(fmtStreamMap.__tag);
                if (fmtStreamMap.__resolution != null)
                    fmtStreamMap.__extension = fmtStreamMap.__resolution.__format;
                Log.i("youtube-A1", name);
                }
            return fmtStreamMap;
        }

        public String[] parseFmtStreamMap__(Scanner fmtStreamMapScanner,
                                              String charsetName) {
            String __tag_ ="";
            String __url_ ="";
            String[] __vid_=new String[2];
            // Split by &.
            fmtStreamMapScanner.useDelimiter(__par_separator);
            while (fmtStreamMapScanner.hasNext()) {
                // Split by =.
                String[] nameValue = fmtStreamMapScanner.next().split(
                        __name_value_separator);
                if (nameValue.length == 0 || nameValue.length > 2)
                    throw new IllegalArgumentException("bad parameter");
                String name = decode(nameValue[0], charsetName);
                String value = null;
                if (nameValue.length == 2)
                    value = decode(nameValue[1], charsetName);
                if (TextUtils.equals("itag", name)) {
                    Log.i("youtube-A8",value);
                    // An itag missing from __resolution yields null. The pair below then never
                    // fills, and the method returns two nulls.
                    __tag_ = __resolution.get(value);
                }
                if (TextUtils.equals("url", name)) {
                    Log.i("youtube-A2",value);
                    __url_ = value;
                }

                // Checked after every parameter, so once both are set, a later itag or url in the
                // same query replaces the pair.
                if(!TextUtils.isEmpty(__tag_) && !TextUtils.isEmpty(__url_)){
                    __vid_[0] = __tag_;
                    __vid_[1] = __url_;

                }
            }
            return __vid_;
        }

        /**
         * A null charset falls back to UTF-8. URLDecoder also turns '+' into a space and throws
         * IllegalArgumentException on a malformed % escape.
         */
        public String decode(String content, String charset) {
            try {
                return URLDecoder.decode(content, charset == null ? "UTF-8"
                        : charset);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * One stream format: its itag, its size as "WxH" text such as "1280x720", and its container.
     */
    public class Resolution
    {
        public String __id;
        public String __resolution;
        public String __format;

        public Resolution(String id, String resolution, String format)
        {
            this.__id = id;
            this.__resolution = resolution;
            this.__format = format;
        }

    }

    /**
     * Result of parseFmtStreamMap. toString prints only the quality and the url.
     */
    public class FmtStreamMap
    {
        public String __tag;
        public String __quality;
        public String __url;
        public String __extension;
        public Resolution __resolution;

        public String toString()
        {
            return "[quality=" + __quality + ", url=" + __url;
        }
    }


    /**
     * Implemented by the caller. In every call here, loc_key 1 comes with a null map and the URL
     * inside the bundle, and 2 comes with a label-to-URL map. The scrapers' bundles carry
     * page_url_bundle, host_bundle, page_id_bundle and title_bundle.
     */
    public interface url_task{
        void vid_url(Bundle bundle, Map<String, String> map, int loc_key);
        void vid_url(String imgUrl,String pageOrDownUrl,String key);
    }
}

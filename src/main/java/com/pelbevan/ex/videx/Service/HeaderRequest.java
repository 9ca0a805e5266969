/*
 * Checks a URL's Content-Type before the caller acts on it. start runs a thread that only posts to
 * the handler. When force set the flag, the handler locks the activity's orientation, shows a
 * progress dialog and runs HeaderRequestSub. That task returns the header on HTTP 200.
 * headerContentType then unlocks the orientation, cleans the value, passes it with the URL to the
 * task_req callback and dismisses the dialog. force must be called before start.
 */
package com.pelbevan.ex.videx.Service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.pelbevan.ex.videx.AndroidXUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HeaderRequest implements Runnable{

    private final Activity _activity_;
    private final Context _context_;
    private ProgressDialog _pro_dialog__;
    private final Handler _handler_;
    private String _url_;
    /**
     * Stays false unless force sets it, and then run does nothing.
     */
    private boolean _force_ = false;

    private task_req _task_r_;

    public HeaderRequest(Activity activity, Handler handler) {
        _activity_ = activity;
        _handler_ = handler;
        _context_ = _activity_.getApplicationContext();

        Log.i("HeaderRequest", "start");
    }

    /**
     * Sets the flag, URL and callback, and returns this for chaining with start.
     */
    public HeaderRequest force(Boolean force, String url, task_req task_r) {
        _force_ = force;
        _url_ = url;
        _task_r_ = task_r;
        return this;
    }

    public void start() {
        new Thread(this).start();
    }

    @Override
    public void run() {
        // The dialog and the AsyncTask are created on the handler's thread, which must be the main
        // thread for both.
        _handler_.post(new Runnable() {
            @Override
            public void run() {
                if (_force_) {
                    AndroidXUtils.lockOrientation(_activity_);

                    // Indeterminate and not cancelable, so it stays until headerContentType
                    // dismisses it.
                    _pro_dialog__ = ProgressDialog.show(_activity_, null, "URL CHECK", true, false);
                    HeaderRequestSub request = new HeaderRequestSub();
                    request.execute(_url_);
                }
            }
        });
    }

    private void headerContentType(String CONTENT_TYPE, boolean next) {
        AndroidXUtils.unlockOrientation(_activity_);
        if (next) {
            Log.i("__H__", CONTENT_TYPE);
            // For example, "text/html; charset=utf-8" becomes "text/html;". The match is
            // case-sensitive, so "charset=UTF-8" is kept.
            String[] REPLACE = {" ", "charset=utf-8"};
            for (String replace : REPLACE) {
                CONTENT_TYPE = CONTENT_TYPE.replace(replace, "");
            }
            _task_r_.contentType(CONTENT_TYPE, _url_);
        }
        if (_pro_dialog__ != null) _pro_dialog__.dismiss();
    }

    public class HeaderRequestSub extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String URL_ = strings[0];
            try {
                HttpURLConnection conn_ = (HttpURLConnection) new URL(URL_).openConnection();
                // HttpURLConnection follows redirects only within the same protocol.
                conn_.setInstanceFollowRedirects(true);
                conn_.setConnectTimeout(30000);
                conn_.setReadTimeout(30000);
                // Any other status, or an IOException, returns null.
                if (conn_.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return conn_.getHeaderField("Content-Type");
                }
            } catch (IOException ignored) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // A null result still closes the dialog and unlocks the orientation, but the callback
            // does not fire.
            headerContentType(s, s != null);
        }
    }

    /**
     * Receives the cleaned content type and the URL that was checked.
     */
    public interface task_req {
        void contentType(String ct, String url);
    }
}

package com.pelbevan.ex.videx;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * About screen opened from the settings: a short text naming the app.
 */
public class AboutApps extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView _about_ = new TextView(this);
        _about_.setPadding(32, 32, 32, 32);
        _about_.setText(getString(R.string.app_name) + ": downloads the media of a video page or any file link.");
        setContentView(_about_);
    }
}

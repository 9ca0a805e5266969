/*
 * Shows the app's settings screen as a PreferenceActivity that borrows an AppCompat action bar
 * through a lazily created AppCompatDelegate. onCreate sets up the delegate and the up arrow, then
 * places a preference fragment in the content view. That fragment loads the preference XML, shows
 * the storage folder as a summary, and wires click handlers for the about, clear-history and
 * feedback entries. Both the clear-history entry and clearHistoryData empty the history through
 * DatabaseManager's instance. The up arrow opens MainActivity with the __RECINDEX__ extra set to 0
 * and the unlock flag set to true.
 */
package com.pelbevan.ex.videx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelbevan.ex.videx.db.DatabaseManager;

@SuppressWarnings("ALL")
public class AppCompatPreference extends PreferenceActivity {

    private AppCompatDelegate mDelegate;
    public Context _context_;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The delegate must receive onCreate before setupActionBar asks it for the support action
        // bar.
        getDelegate().onCreate(savedInstanceState);
        setupActionBar();
        _context_ = this;

        // replace removes any fragment already in the content container, such as one restored
        // after recreation, so only one preference list shows.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new preferenceFragment()).commit();
    }

    public static class preferenceFragment extends PreferenceFragment
    {
        /**
         * Returning false leaves the click unhandled, so the preference's default click handling
         * still runs.
         */
        Preference.OnPreferenceClickListener __feedListener_ = new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                return false;
            }
        };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref);
            Preference __storage_path = findPreference("storage_path");
            if (__storage_path != null)
            {
                // Display text only: the external storage root plus the EXDM folder. No folder is
                // created here.
                __storage_path.setSummary(Environment.getExternalStorageDirectory().toString() + "/EXDM/");
            }
            // Keys come from string resources. A key missing from the XML gives null, and that
            // entry's listener is skipped.
            final Preference __rate = findPreference(getString(R.string.update_pr));
            final Preference __ab_us = findPreference(getString(R.string.about_pr));
            Preference __clear_r = findPreference(getString(R.string.Clear_pr));
            Preference __feed = findPreference(getString(R.string.feedback_pr));

            if (__rate != null)
            {
                __rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                        return true;
                    }
                });
            }
            if (__ab_us != null)
            {
                __ab_us.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {

                        // Opens AboutApps from the fragment's host activity.
                        startActivity(new Intent(getActivity(), AboutApps.class));
                        return true;
                    }
                });
            }
            if (__feed != null)
            {
                __feed.setOnPreferenceClickListener(__feedListener_);
            }
            if (__clear_r != null)
            {
                __clear_r.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                        Toast.makeText(getActivity(), "History Clear", Toast.LENGTH_SHORT).show();
                        // The toast is shown before the clear runs. Returning false leaves the
                        // default click handling in place.
                        DatabaseManager.getInstance(getActivity()).clearComplete();
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Performs the same clear as the preference entry, but uses the context stored in onCreate, so
     * it must be called after onCreate, while _context_ is set.
     */
    public void clearHistoryData()
    {
        DatabaseManager.getInstance(_context_).clearComplete();
    }

    private void setupActionBar()
    {
        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Created once and reused, so onCreate, setupActionBar and later calls share a single
     * delegate. No callback is passed.
     */
    private AppCompatDelegate getDelegate()
    {
        if (mDelegate == null)
        {
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Only the up arrow is handled here; every other item goes to the superclass.
        if (id == android.R.id.home)
        {
            // Starts MainActivity with the index extra set to 0 and the unlock flag set, instead
            // of just finishing this screen.
            final Intent main = new Intent(this, MainActivity.class)
                    .putExtra(AppContract.__RECINDEX__, 0)
                    .putExtra(AppContract.__UNLOCK__, true);
            startActivity(main);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

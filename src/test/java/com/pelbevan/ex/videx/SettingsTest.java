/*
 * Robolectric tests of the settings flow. MainActivity's settings menu item starts
 * AppCompatPreference. That activity's preference fragment shows the storage path, clears finished
 * downloads, opens AboutApps, and its home button returns to MainActivity.
 */
package com.pelbevan.ex.videx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

    @Test
    public void menuOpensSettings() {
        MainActivity activity = startMain();

        shadowOf(activity).clickMenuItem(R.id.action_setting);

        assertEquals(AppCompatPreference.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsShowThePathClearHistoryOpenAboutAndGoUp() {
        FileInfo done = MainActivityTest.row("1", "done", "done.mp4", FileInfo.STATUS_COMPLETE);
        FileInfo paused = MainActivityTest.row("2", "paused", "paused.mp4", FileInfo.STATUS_PAUSED);
        db.insert(done);
        db.insert(paused);
        AppCompatPreference settings = Robolectric.buildActivity(AppCompatPreference.class).setup().get();
        // The fragment is looked up under android.R.id.content, where the settings activity is
        // expected to place it.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);

        // The summary must be the external storage directory followed by /EXDM/.
        assertEquals(Environment.getExternalStorageDirectory() + "/EXDM/", fragment.findPreference("storage_path").getSummary());

        // Preferences are found by keys taken from string resources, not literals.
        Preference clear = fragment.findPreference(settings.getString(R.string.Clear_pr));
        // Calls the click listener directly instead of clicking a view.
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        assertEquals("History Clear", ShadowToast.getTextOfLatestToast());
        // Clearing removes only the Complete row; the Paused row 2 must survive.
        assertEquals(1, db.allData().size());
        assertEquals("2", db.allData().get(0).getVid());

        Preference about = fragment.findPreference(settings.getString(R.string.about_pr));
        about.getOnPreferenceClickListener().onPreferenceClick(about);
        assertEquals(AboutApps.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // android.R.id.home is the action bar's up button.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}

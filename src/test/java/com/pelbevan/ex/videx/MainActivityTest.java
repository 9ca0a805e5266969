/*
 * Robolectric tests that drive MainActivity through the AppTestBase helpers. Each test seeds the
 * database or sets up server responses, starts the activity or enters a URL, and then checks the
 * list rows, toasts, progress dialogs, broadcast receivers and the intents sent to
 * DownloadService.
 */
package com.pelbevan.ex.videx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;

import com.pelbevan.ex.videx.Service.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class MainActivityTest extends AppTestBase {

    static FileInfo row(String vid, String name, String saveTitle, int status) {
        FileInfo f = new FileInfo(vid, name, null, "http://page/" + vid, "http://file/" + saveTitle, saveTitle);
        f.setStatus(status);
        return f;
    }

    @Test
    public void startListsStoredRowsNewestFirst() {
        db.insert(row("1", "Old clip", "old.mp4", FileInfo.STATUS_COMPLETE));
        db.insert(row("2", "New song", "new.mp3", FileInfo.STATUS_PAUSED));

        // Row 2 was inserted last but is expected first, so the list must order stored rows newest
        // first.
        List<DownloadAdapter.ItemViewHolder> rows = rows(startMain());

        assertEquals(2, rows.size());
        assertEquals("New song", rows.get(0)._itemName_.getText().toString());
        assertEquals("Paused", rows.get(0)._itemStatus_.getText().toString());
        assertEquals("Old clip", rows.get(1)._itemName_.getText().toString());
        assertEquals("Complete", rows.get(1)._itemStatus_.getText().toString());
        assertTrue(rows.get(0)._itemImg_.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void startResumesWaitingAndDownloadingRows() {
        db.insert(row("1", "a", "a.mp4", FileInfo.STATUS_WAITING));
        db.insert(row("2", "b", "b.mp4", FileInfo.STATUS_PAUSED));
        db.insert(row("3", "c", "c.mp4", FileInfo.STATUS_DOWNLOADING));

        startMain();

        List<String> sent = new ArrayList<>();
        // Drains every queued service intent; the loop ends when nextServiceIntent gives null.
        for (Intent i; (i = nextServiceIntent()) != null; ) {
            assertEquals(DownloadService.ACTION_DOWNLOAD, i.getAction());
            sent.add(((FileInfo) i.getSerializableExtra(DownloadService.EXT_DATA_INFO)).getVid());
        }
        // Only the Waiting row 1 and the Downloading row 3 are resumed; the Paused row 2 sends
        // nothing.
        assertEquals(2, sent.size());
        assertTrue(sent.contains("1") && sent.contains("3"));
    }

    @Test
    public void urlMistakesAreToldAndAddNothing() {
        MainActivity activity = startMain();

        // An empty URL is ignored with no toast at all, while the next two inputs each get their
        // own message.
        enterUrl(activity, "");
        assertNull(ShadowToast.getLatestToast());
        enterUrl(activity, "abc");
        assertEquals("url is invalid!!!", ShadowToast.getTextOfLatestToast());
        // A site URL without a video path is a well-formed URL, but it fails the pattern check
        // instead.
        enterUrl(activity, "http://www.xvideos.com/tags/x");
        assertEquals("Url not match", ShadowToast.getTextOfLatestToast());

        // None of the rejected inputs may store a row or start the service.
        assertTrue(db.allData().isEmpty());
        assertNull(nextServiceIntent());
    }

    /** Waits until the URL-check or extract dialog has been shown and closed again. */
    static void waitForProgressClosed(final MainActivity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both parts are needed: requiring a ProgressDialog keeps the wait from ending
                // before any dialog has opened, and the second part waits for it to close.
                return ShadowDialog.getLatestDialog() instanceof ProgressDialog && !dialogShowing();
            }
        });
        // Once the dialog has closed, the screen orientation must be unlocked again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void failedFetchesCloseTheirDialog() throws Exception {
        // Sets up an empty page and an HTTP 500. No response is set up for /video9/gone, and that
        // case must end with the deleted-video toast.
        page("/video5/empty", "");
        respond("/video6/broken", 500, "Server Error");
        MainActivity activity = startMain();

        enterUrl(activity, "http://www.xvideos.com/video9/gone");
        waitForProgressClosed(activity);
        assertEquals("Sorry, this Video has been deleted", ShadowToast.getTextOfLatestToast());

        enterUrl(activity, "http://www.xvideos.com/video5/empty");
        waitForProgressClosed(activity);

        enterUrl(activity, "http://www.xvideos.com/video6/broken");
        waitForProgressClosed(activity);

        // A direct file URL on the test server with no response behind it.
        enterUrl(activity, url("/files/missing.mp4"));
        waitForProgressClosed(activity);

        // Each of the four failures must leave the database empty.
        assertTrue(db.allData().isEmpty());
    }

    @Test
    public void destroyedListLeavesNoReceiverBehind() {
        db.insert(row("1", "a", "a.mp4", FileInfo.STATUS_PAUSED));
        // A controller is kept so the activity can later be taken through pause, stop and destroy.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        rows(main.get());
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // LocalBroadcastManager.sendBroadcast returns true only when a receiver is registered for
        // the action, so this proves the image receiver is live before teardown.
        assertTrue(broadcasts.sendBroadcast(new Intent(AppContract._ADAPTER_IMG_SVE_)));

        main.pause().stop().destroy();

        // False for both actions after destroy means neither the download receiver nor the image
        // receiver is still registered.
        assertFalse(broadcasts.sendBroadcast(new Intent(DownloadService.ACTION_DOWNLOAD_BROAD_CAST)));
        assertFalse(broadcasts.sendBroadcast(new Intent(AppContract._ADAPTER_IMG_SVE_)));
    }

    @Test
    public void theSamePageAndSaveNameIsAddedOnce() throws Exception {
        // The page embeds a player with a low and a high file URL, both served by the test server.
        page("/video123/my_clip", String.format(AddFromPageTest.HTML5_PLAYER, url("/low.mp4"), url("/high.mp4")));
        MainActivity activity = startMain();
        enterUrl(activity, "http://www.xvideos.com/video123/my_clip");
        chooseFormat("High");

        // The second pass uses the same page and the same format, so its save name matches the
        // first.
        enterUrl(activity, "http://www.xvideos.com/video123/my_clip");
        chooseFormat("High");

        // The duplicate is refused with a toast, and both the database and the adapter keep a
        // single row.
        assertEquals("File already available!...", ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.allData().size());
        assertEquals(1, activity.mRecyclerView.getAdapter().getItemCount());
    }
}

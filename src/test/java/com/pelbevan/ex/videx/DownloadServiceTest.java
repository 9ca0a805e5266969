/*
 * Drives DownloadService with the intents the app sends, against files on the local server, and
 * checks the files on disk, stored statuses, the row views and the notification. A gate latch
 * holds back the second half of a gated file, so a test can pause, cancel or resume while a
 * download is half done. The service is built once per test with the first intent; later intents
 * go to the same controller with withIntent and rising start ids. Cases cover completion, pause
 * and resume with a Range request, row taps and swipes, link refresh from the page, 416 and broken
 * responses, and the static intent helpers.
 */
package com.pelbevan.ex.videx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.pelbevan.ex.videx.Service.DownloadService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import android.support.v7.widget.helper.ItemTouchHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class DownloadServiceTest extends AppTestBase {

    /**
     * One MiB, 1,048,576 seeded bytes, which the row shows as 1.00M.
     */
    final byte[] data = bytes(1 << 20);
    /**
     * Opening the gate once releases every gated handler waiting on it in this test.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    MainActivity activity;

    /** Stores a row for a file on the local server, as MainActivity adds one. */
    FileInfo insert(String vid, String path, int status) {
        // Uses the file URL as both page and download URL and its last segment as the save title.
        FileInfo f = new FileInfo(vid, "File " + vid, null, url(path), url(path), AppContract.mediaFileName(path));
        f.setStatus(status);
        db.insert(f);
        return f;
    }

    void waitForStatus(final String vid, final int status) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Reads the stored row on each poll, so the status must be written to the
                // database, not only to memory.
                return stored(vid).getStatus() == status;
            }
        });
    }

    /** Waits until the first half of a gated file is on disk. */
    void waitForHalf(final String saveTitle) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Half the file on disk proves the server has sent its first half and is now held
                // at the gate.
                return saved(saveTitle).length() >= data.length / 2;
            }
        });
    }

    /** Shows a Waiting row and runs its gated download until half of it is on disk. */
    ServiceController<DownloadService> startHalfway(String vid, String saveTitle) throws Exception {
        file("/files/" + saveTitle, data, gate);
        insert(vid, "/files/" + saveTitle, FileInfo.STATUS_WAITING);
        activity = startMain();
        // startMain leaves a download intent for the Waiting row, which startService hands to the
        // service.
        ServiceController<DownloadService> service = startService();
        waitForHalf(saveTitle);
        return service;
    }

    /** Hands the app's pause request to the service, lets the rest through and waits for Paused. */
    void pause(ServiceController<DownloadService> service, String vid) throws Exception {
        // Delivers the pause request the click sent before opening the gate, so the download stops
        // with only part of the file written.
        service.withIntent(nextServiceIntent()).startCommand(0, 2);
        gate.countDown();
        waitForStatus(vid, FileInfo.STATUS_PAUSED);
    }

    @Test
    public void downloadWritesTheFileAndEndsComplete() throws Exception {
        file("/files/clip.mp4", data, null);
        activity = startMain();
        enterUrl(activity, url("/files/clip.mp4"));
        FileInfo row = AddFromPageTest.waitForTop(activity);
        // Lays out the list so the row holder is bound before the service reports progress.
        rows(activity);

        startService();
        waitForStatus(row.getVid(), FileInfo.STATUS_COMPLETE);

        assertArrayEquals(data, read(saved("clip.mp4")));
        assertEquals(100, stored(row.getVid()).getProgress());
        DownloadAdapter.ItemViewHolder shown = rows(activity).get(0);
        assertEquals("Complete", shown._itemStatus_.getText().toString());
        assertEquals(100, shown._progressBar_.getProgress());
        assertEquals("1.00M/1.00M", shown._downloadPerSize_.getText().toString());
        // The notification id is the row's vid as an int.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(Integer.parseInt(row.getVid()));
        assertEquals("Download Complete", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(row.getName(), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(DownloadService.NOTIFICATION_CHANNEL, n.getChannelId());
    }

    @Test
    public void rowButtonPausesAndResumesWithRange() throws Exception {
        ServiceController<DownloadService> service = startHalfway("11", "big.bin");

        rows(activity).get(0)._buttonImg_.performClick();
        pause(service, "11");
        // Kept to check the resume request's Range header against it.
        long partial = saved("big.bin").length();
        assertTrue(partial < data.length);
        assertEquals("Paused", rows(activity).get(0)._itemStatus_.getText().toString());

        rows(activity).get(0)._buttonImg_.performClick();
        Intent resume = nextServiceIntent();
        assertEquals(DownloadService.ACTION_CONTINUE, resume.getAction());
        service.withIntent(resume).startCommand(0, 3);
        waitForStatus("11", FileInfo.STATUS_COMPLETE);

        // The resumed request is expected to ask for the rest from the partial file's length
        // onward.
        assertEquals("bytes=" + partial + "-", ranges.get("/files/big.bin"));
        assertArrayEquals(data, read(saved("big.bin")));
    }

    @Test
    public void rowTapPausesARunningDownload() throws Exception {
        ServiceController<DownloadService> service = startHalfway("12", "tap.bin");

        // Tapping the row itself, not its button, is expected to pause too.
        rows(activity).get(0).itemView.performClick();
        pause(service, "12");

        assertTrue(saved("tap.bin").length() < data.length);
    }

    @Test
    public void rowButtonStartsANotDownloadedRow() throws Exception {
        file("/files/later.bin", data, null);
        insert("13", "/files/later.bin", FileInfo.STATUS_NOT_DOWNLOAD);
        activity = startMain();

        // The button on a not-downloaded row sets it to Waiting at once and sends an intent for
        // the service.
        rows(activity).get(0)._buttonImg_.performClick();
        assertEquals(FileInfo.STATUS_WAITING, stored("13").getStatus());
        startService();

        waitForStatus("13", FileInfo.STATUS_COMPLETE);
        assertArrayEquals(data, read(saved("later.bin")));
    }

    @Test
    public void swipingAnActiveRowCancelsItAndDeletesTheRow() throws Exception {
        file("/files/swipe.bin", data, gate);
        insert("21", "/files/swipe.bin", FileInfo.STATUS_WAITING);
        activity = startMain();
        Intent download = nextServiceIntent();
        // Taken from the intent because the swiped row leaves the database, so its status can only
        // be polled on this object.
        FileInfo running = (FileInfo) download.getSerializableExtra(DownloadService.EXT_DATA_INFO);
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        waitForHalf("swipe.bin");

        // The swipe helper is the list's first item decoration; its private callback is reached by
        // reflection so onSwiped can be called directly.
        ItemTouchHelper swipe = (ItemTouchHelper) activity.mRecyclerView.getItemDecorationAt(0);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(swipe)).onSwiped(rows(activity).get(0), ItemTouchHelper.LEFT);
        Intent cancel = nextServiceIntent();
        assertEquals(DownloadService.ACTION_CANCEL, cancel.getAction());
        // Cancel reaches the service before the gate opens, while the download is still half done.
        service.withIntent(cancel).startCommand(0, 2);
        gate.countDown();

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return running.getStatus() == FileInfo.STATUS_PAUSED;
            }
        });
        // The row is expected to be gone from both the list and the database, with the partial
        // file left on disk.
        assertEquals(0, activity.mRecyclerView.getAdapter().getItemCount());
        assertTrue(db.allData().isEmpty());
        assertTrue(saved("swipe.bin").length() < data.length);
    }

    @Test
    public void expiredLinkIsFetchedAgainFromThePage() throws Exception {
        // The stored download URL answers 403, while the page offers new links for Low and High.
        respond("/files/old.mp4", 403, "");
        page("/video123/clip", String.format(AddFromPageTest.HTML5_PLAYER, url("/files/low.mp4"), url("/files/new.mp4")));
        file("/files/new.mp4", data, null);
        // Host 1 and format High tell the service which page parser and which format to use when
        // it fetches the link again.
        FileInfo row = new FileInfo("14", "My Clip", null, "http://www.xvideos.com/video123/clip", url("/files/old.mp4"), "high.mp4");
        row.setStatus(FileInfo.STATUS_WAITING);
        row.setHost(1);
        row.setResFormat("High");
        db.insert(row);
        startMain();
        ServiceController<DownloadService> service = startService();

        // Waits for the service to send a link refresh request, which goes back to the same
        // service below.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(app).peekNextStartedService() != null;
            }
        });
        Intent retrieve = nextServiceIntent();
        assertEquals(DownloadService.ACTION_URL_RET, retrieve.getAction());
        service.withIntent(retrieve).startCommand(0, 2);

        waitForStatus("14", FileInfo.STATUS_COMPLETE);
        // The refreshed URL is expected to be the High link from the page, saved to the row.
        assertEquals(url("/files/new.mp4"), stored("14").getDownloadUrl());
        assertArrayEquals(data, read(saved("high.mp4")));
    }

    @Test
    public void failuresEndCompleteOn416AndErrorOnABrokenConnection() throws Exception {
        // A 416 reply is expected to end the row as Complete rather than as an error.
        respond("/files/whole.mp4", 416, "");
        routes.put("/files/broken.mp4", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Length 0 starts a chunked body; throwing after 100 bytes breaks the transfer
                // before it ends.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(data, 0, 100);
                exchange.getResponseBody().flush();
                throw new IOException("connection broken");
            }
        });
        insert("15", "/files/whole.mp4", FileInfo.STATUS_WAITING);
        insert("16", "/files/broken.mp4", FileInfo.STATUS_WAITING);
        startMain();
        ServiceController<DownloadService> service = startService();
        // Delivers the second row's intent, which startMain left in the queue.
        service.withIntent(nextServiceIntent()).startCommand(0, 2);

        waitForStatus("15", FileInfo.STATUS_COMPLETE);
        waitForStatus("16", FileInfo.STATUS_DOWNLOAD_ERROR);
    }

    @Test
    public void intentPauseAllPausesWhatRuns() throws Exception {
        ServiceController<DownloadService> service = startHalfway("17", "all.bin");

        // The helper sends a pause-all intent, which pause delivers before waiting for Paused.
        DownloadService.intentPauseAll(app);
        pause(service, "17");
    }

    @Test
    public void intentCancelAllTurnsRunningAndQueuedRowsPaused() throws Exception {
        file("/files/run.bin", data, gate);
        file("/files/queued.bin", data, null);
        // The helpers send an intent per row: the first builds the service, the second goes to the
        // same controller.
        DownloadService.intentDownload(app, insert("18", "/files/run.bin", FileInfo.STATUS_WAITING));
        DownloadService.intentDownload(app, insert("19", "/files/queued.bin", FileInfo.STATUS_WAITING));
        ServiceController<DownloadService> service = startService();
        service.withIntent(nextServiceIntent()).startCommand(0, 2);
        waitForHalf("run.bin");

        DownloadService.intentCancelAll(app);
        // Cancel-all is delivered while the first file is held at the gate and the second is still
        // queued.
        service.withIntent(nextServiceIntent()).startCommand(0, 3);
        gate.countDown();

        waitForStatus("18", FileInfo.STATUS_PAUSED);
        waitForStatus("19", FileInfo.STATUS_PAUSED);
        // The queued row is expected to become Paused without its file ever being created.
        assertTrue(!saved("queued.bin").exists());
    }

    @Test
    public void intentContinueByIdDownloadsTheStoredRow() throws Exception {
        file("/files/stored.bin", data, null);
        insert("20", "/files/stored.bin", FileInfo.STATUS_WAITING);

        // Refers to the stored row by vid alone; the service is expected to load it from the
        // database.
        DownloadService.intentContinue(app, "20");
        startService();

        waitForStatus("20", FileInfo.STATUS_COMPLETE);
        assertArrayEquals(data, read(saved("stored.bin")));
    }
}

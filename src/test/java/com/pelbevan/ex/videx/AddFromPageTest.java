/*
 * Tests adding downloads from a page URL entered in the main screen's dialog, with each host's
 * page served by the local test server. Each test registers a page whose markup follows one host,
 * then calls add, which enters the URL, picks a format when the media dialog is expected and
 * checks the offered labels, and waits for the new top row. add then takes the last intent sent to
 * DownloadService and checks that it carries that row, and checks the Waiting status on screen and
 * in the database. The tests then check the name, save title, download URL and format each host's
 * parsing is expected to give.
 */
package com.pelbevan.ex.videx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelbevan.ex.videx.Service.DownloadService;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A page of each known host, entered in the FAB's dialog, offers its formats; the chosen one is
 * added as a Waiting row on top of the list and in the database and sent to the service.
 */
public class AddFromPageTest extends AppTestBase {

    /**
     * The two %s take the low and high media URLs in that order; DownloadServiceTest reuses this
     * template for its expired-link page.
     */
    static final String HTML5_PLAYER = "<html><body><script>\n"
            + "html5player.setVideoTitle('My Clip');\n"
            + "html5player.setVideoUrlLow('%s');\n"
            + "html5player.setVideoUrlHigh('%s');\n"
            + "var html5player = new HTML5Player('html5video', '123');\n"
            + "</script></body></html>";

    /** Adds the page, chooses the format when one is given, and returns the row added on top. */
    FileInfo add(MainActivity activity, String pageUrl, String format, List<String> offered) throws Exception {
        enterUrl(activity, pageUrl);
        // A null format means no format dialog is expected, as for single posts and direct file
        // links, and offered is then unused.
        if (format != null) {
            chooseFormat(format);
            // Equal sizes plus containsAll check that the spinner offers exactly these labels, in
            // any order, when the expected labels have no duplicates.
            assertEquals(offered.size(), formats().size());
            assertTrue(formats().containsAll(offered));
        }
        FileInfo top = waitForTop(activity);
        Intent sent = null;
        // Drains every queued start-service intent and keeps the last one; if none was sent, sent
        // stays null and the next line fails the test with a NullPointerException.
        for (Intent i; (i = nextServiceIntent()) != null; ) sent = i;
        assertEquals(DownloadService.ACTION_DOWNLOAD, sent.getAction());
        // Compares by vid because the intent carries its own FileInfo extra, not the row object.
        assertEquals(top.getVid(), ((FileInfo) sent.getSerializableExtra(DownloadService.EXT_DATA_INFO)).getVid());
        assertEquals("Waiting", rows(activity).get(0)._itemStatus_.getText().toString());
        // stored parses the vid as an int to look the row up, so it must be numeric.
        FileInfo stored = stored(top.getVid());
        assertEquals(top.getSaveTitle(), stored.getSaveTitle());
        assertEquals(pageUrl, stored.getPageUrl());
        assertEquals(FileInfo.STATUS_WAITING, stored.getStatus());
        return top;
    }

    /**
     * Polls the main looper for up to ten seconds until the list has a row, then lays it out and
     * returns the FileInfo bound at position 0.
     */
    static FileInfo waitForTop(final MainActivity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.mRecyclerView.getAdapter().getItemCount() > 0;
            }
        });
        return rows(activity).get(0)._fileInfo_;
    }

    @Test
    public void xvideosPage() throws Exception {
        // The route must use the same path as the page URL below, because requests to the host
        // name reach this server through the proxy and routes match on path alone.
        page("/video123/my_clip", String.format(HTML5_PLAYER, url("/low.mp4"), url("/high.mp4")));

        // For this host the save title is expected to be the media URL's file name, high.mp4, and
        // the name comes from setVideoTitle.
        FileInfo row = add(startMain(), "http://www.xvideos.com/video123/my_clip", "High", Arrays.asList("High", "Low"));

        assertEquals("My Clip", row.getName());
        assertEquals("high.mp4", row.getSaveTitle());
        assertEquals(url("/high.mp4"), row.getDownloadUrl());
        assertEquals("High", row.getResFormat());
    }

    @Test
    public void xnxxPage() throws Exception {
        page("/video-abc/my_clip", String.format(HTML5_PLAYER, url("/low.mp4"), url("/high.mp4")));

        // With the same player markup, this host's save title is expected to come from the title,
        // spaces turned to underscores, rather than from the media URL.
        FileInfo row = add(startMain(), "http://www.xnxx.com/video-abc/my_clip", "Low", Arrays.asList("High", "Low"));

        assertEquals("My_Clip.mp4", row.getSaveTitle());
        assertEquals(url("/low.mp4"), row.getDownloadUrl());
    }

    @Test
    public void xhamsterPage() throws Exception {
        page("/videos/clip-555", "<html><head><title itemprop=\"name\">Hot Clip</title></head><body><script>\n"
                + "init(\"video_box\", {\"videoId\":555,\"sources\":{\"standard\":{\"mp4\":[{\"label\":\"240p\",\"url\":\""
                + url("/x240.mp4") + "\"},{\"label\":\"720p\",\"url\":\"" + url("/x720.mp4") + "\"}]}}}, pluginSettings);\n"
                + "</script></body></html>");

        // Expected save title joins a host prefix, the page's videoId 555 and the chosen file name
        // x720.mp4, the same shape as mediaNameSuggestion("555", "clip.mp4", 2) in
        // AppContractTest.
        FileInfo row = add(startMain(), "http://xhamster.com/videos/clip-555", "720p", Arrays.asList("240p", "720p"));

        assertEquals("Hot Clip", row.getName());
        assertEquals("xhamster__555_x720.mp4", row.getSaveTitle());
    }

    @Test
    public void faapyPage() throws Exception {
        page("/videos/42/clip/", "<html><head><meta property=\"og:title\" content=\"Faapy Clip\">"
                + "<meta property=\"og:video\" content=\"" + url("/faapy.mp4") + "\"></head></html>");

        // An og:video page offers a single format, labelled High.
        FileInfo row = add(startMain(), "http://www.faapy.com/videos/42/clip/", "High", Arrays.asList("High"));

        // The expected name keeps a trailing space after the title cleanup.
        assertEquals("Faapy Clip ", row.getName());
        assertEquals("faapy.mp4", row.getSaveTitle());
        assertEquals(url("/faapy.mp4"), row.getDownloadUrl());
    }

    @Test
    public void pornhubPage() throws Exception {
        // The embedCode value holds markup with quotes and angle brackets, so the flashvars JSON
        // must be parsed past it to reach the media list.
        page("/view_video.php", "<html><body><script>\nvar flashvars = {\"embedCode\":\"<iframe src=x></iframe>\","
                + "\"video_title\":\"PH Clip\",\"defaultQuality\":true,\"mediaDefinitions\":[{\"quality\":\"480\",\"videoUrl\":\""
                + url("/ph480.mp4") + "\"},{\"quality\":\"720\",\"videoUrl\":\"" + url("/ph720.mp4")
                + "\"}],\"video_unavailable\":\"false\"};\n</script></body></html>");

        FileInfo row = add(startMain(), "http://www.pornhub.com/view_video.php?viewkey=abc", "720", Arrays.asList("480", "720"));

        assertEquals("PH_Clip.mp4", row.getSaveTitle());
        assertEquals(url("/ph720.mp4"), row.getDownloadUrl());
    }

    @Test
    public void youtubePage() throws Exception {
        // Builds a stream map of two entries, itag 22 and itag 43, each with a URL-encoded media
        // URL, separated by a comma.
        String map = "itag=22&url=" + java.net.URLEncoder.encode(url("/yt22.mp4"), "UTF-8")
                + ",itag=43&url=" + java.net.URLEncoder.encode(url("/yt43.webm"), "UTF-8");
        page("/watch", "<html><body><script>\nytplayer.config = {\"args\":{\"video_id\":\"abc\",\"title\":\"Tube Clip!\","
                + "\"url_encoded_fmt_stream_map\":\"" + map + "\"},\"assets\":{\"js\":\"/player.js\"}};\n</script></body></html>");

        // Itag 22 is expected to be labelled 720p mp4 and marked best, itag 43 as 360p webm.
        FileInfo row = add(startMain(), "http://www.youtube.com/watch?v=abc", "720p   mp4(best)",
                Arrays.asList("720p   mp4(best)", "360p   webm"));

        // The exclamation mark in "Tube Clip!" is expected to become an underscore, giving a host
        // prefix plus Tube_Clip_.mp4.
        assertEquals("youtube_Tube_Clip_.mp4", row.getSaveTitle());
        assertEquals(url("/yt22.mp4"), row.getDownloadUrl());
    }

    /**
     * Wraps a shortcode_media JSON object in the page's _sharedData script, with the og:title the
     * save titles are built from.
     */
    static String instagramPage(String media) {
        return "<html><head><meta property=\"og:title\" content=\"Insta Post\"></head><body><script>\n"
                + "window._sharedData = {\"entry_data\":{\"PostPage\":[{\"graphql\":{\"shortcode_media\":" + media + "}}]}};\n"
                + "</script></body></html>";
    }

    @Test
    public void instagramSinglePostIsAddedAtOnce() throws Exception {
        page("/p/ABC/", instagramPage("{\"__typename\":\"GraphVideo\",\"id\":\"9\",\"shortcode\":\"ABC\",\"video_url\":\""
                + url("/insta.mp4") + "\"}"));

        // A single video post goes straight to the list with no format dialog.
        FileInfo row = add(startMain(), "http://www.instagram.com/p/ABC/", null, null);

        assertEquals("Insta_Post_.mp4", row.getSaveTitle());
        assertEquals(url("/insta.mp4"), row.getDownloadUrl());
    }

    @Test
    public void instagramSidecarAddsOneRowPerChild() throws Exception {
        page("/p/SIDE/", instagramPage("{\"__typename\":\"GraphSidecar\",\"id\":\"9\",\"shortcode\":\"SIDE\","
                + "\"edge_sidecar_to_children\":{\"edges\":[{\"node\":{\"__typename\":\"GraphImage\",\"display_url\":\""
                + url("/one.jpg") + "\"}},{\"node\":{\"__typename\":\"GraphVideo\",\"video_url\":\"" + url("/two.mp4") + "\"}}]}}"));
        MainActivity activity = startMain();

        // Each child becomes its own row; the row returned is the top one, which is the last
        // child.
        FileInfo top = add(activity, "http://www.instagram.com/p/SIDE/", null, null);

        // Children are numbered by index: child 1, the video, gets _1.mp4 and sits on top; child
        // 0, the image, gets _0.jpg below it.
        assertEquals("Insta_Post__1.mp4", top.getSaveTitle());
        assertEquals("Insta_Post__0.jpg", rows(activity).get(1)._fileInfo_.getSaveTitle());
        assertEquals(2, db.allData().size());
    }

    @Test
    public void directFileUrlIsAddedWithItsContentType() throws Exception {
        // file serves a Content-Type of "video/mp4; charset=utf-8" and no gate, so the whole body
        // is sent at once.
        file("/files/clip.mp4", bytes(10), null);

        FileInfo row = add(startMain(), url("/files/clip.mp4"), null, null);

        // Only the media type up to and including the semicolon is expected to be kept.
        assertEquals("video/mp4;", row.getMedia());
        assertEquals("clip.mp4", row.getSaveTitle());
        // Host 0 is expected for a direct link that matches no page pattern.
        assertEquals(0, row.getHost());
    }
}

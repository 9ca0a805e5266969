/*
 * Checks the static helpers of AppContract: host ids 1 to 7 and their names map back and forth,
 * each page URL matches its own host's pattern and not another's, file names and extensions are
 * cut from URLs, titles are cleaned, save names are suggested per host, and each file type maps to
 * an icon that exists in the app's assets.
 */
package com.pelbevan.ex.videx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/**
 * The Robolectric runner supplies the Application whose assets the icon test opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppContractTest {

    @Test
    public void hostIdsNamesAndPagePatternsAgree() {
        // Indexed by host id minus one, so the order must follow the ids 1 to 7.
        String[] pages = {
                "http://www.xvideos.com/video123/clip",
                "https://xhamster.com/videos/clip-555",
                "http://www.faapy.com/videos/42/clip/",
                "https://www.instagram.com/p/ABC/",
                "https://www.youtube.com/watch?v=abc",
                "https://www.pornhub.com/view_video.php?viewkey=abc",
                "http://www.xnxx.com/video-abc/clip"};
        // pages[id % 7] is the next host's page, wrapping from id 7 to index 0, so each pattern is
        // also checked against one other host's page; for id 1 that is pages[1].
        for (int id = 1; id <= 7; id++) {
            assertEquals(id, AppContract.HostId(AppContract.HostName(id)));
            assertTrue(pages[id - 1], AppContract.match_url(pages[id - 1], id));
            assertFalse(AppContract.match_url(pages[id % 7], id));
        }
        // Alternate host names map to the same id as the main name, while a capitalized name gets
        // -1, so the lookup is case-sensitive.
        assertEquals(2, AppContract.HostId("m.xhamster"));
        assertEquals(5, AppContract.HostId("youtu.be"));
        assertEquals(-1, AppContract.HostId("Xvideos"));
        // An id past the last host gives an empty name.
        assertEquals("", AppContract.HostName(8));
        // A page of host 1 that is not a video page must not match.
        assertFalse(AppContract.match_url("http://www.xvideos.com/tags/x", 1));
    }

    @Test
    public void fileNamesAndExtensions() {
        // The file name is the last path segment with the query string removed.
        assertEquals("clip.mp4", AppContract.mediaFileName("http://h/p/clip.mp4?t=1"));
        assertEquals("mp4", AppContract.mediaExtension("clip.mp4?t=1"));
        // A name with no dot comes back whole as its extension.
        assertEquals("noext", AppContract.mediaExtension("noext"));
        assertEquals("?t=1", AppContract.mediaExtension("clip.?t=1"));
        // The extension is the container word in a format label, without any "(best)" suffix.
        assertEquals("mp4", AppContract.youtubeExt("720p   mp4(best)"));
        assertEquals("webm", AppContract.youtubeExt("1080p  webm"));
    }

    @Test
    public void titlesAndNameSuggestions() {
        // The entity and the exclamation mark each become a space, giving "Tom Jerry " with a
        // trailing space.
        assertEquals("Tom Jerry ", AppContract.videoTitleRefine("Tom&amp;Jerry!"));
        assertEquals("a b", AppContract.videoTitleRefine("a - b"));
        // Host 2 gets a prefix with the id and file name; host 1 gets an empty suggestion.
        assertEquals("xhamster__555_clip.mp4", AppContract.mediaNameSuggestion("555", "clip.mp4", 2));
        assertEquals("", AppContract.mediaNameSuggestion("555", "clip.mp4", 1));
        // Host 2 builds the image name from its prefix, host id and the given id; host 6 keeps the
        // URL's own file name.
        assertEquals("xhamster_2_ab12_.jpg", AppContract.imgNameSuggestion("http://i/x/pic.jpg", "ab12", 2));
        assertEquals("pic.jpg", AppContract.imgNameSuggestion("http://i/x/pic.jpg", "ab12", 6));
    }

    @Test
    public void everyFileTypeHasAnIconAsset() throws IOException {
        assertEquals("AA/mp4.png", AppContract.media_img("mp4"));
        assertEquals("AB/png.png", AppContract.media_img("png"));
        assertEquals("AA/doc.png", AppContract.media_img("doc"));
        assertEquals("AA/javascript.png", AppContract.media_img("js"));
        assertEquals("AA/photoshop.png", AppContract.media_img("ps"));
        // Lookup is case-sensitive: an uppercase or null type falls back to the generic file icon.
        assertEquals("AA/file.png", AppContract.media_img("MP4"));
        assertEquals("AA/file.png", AppContract.media_img(null));
        // Every listed type, including the fallback "other", must open as an asset; a missing file
        // makes open throw IOException and fails the test.
        String[] types = ("mp4 png jpg avi css csv bmp doc dreamweaver dwg dat dll dmg exe fla flash flv gif html iso"
                + " javascript json-file mov mp3 mpg pdf php ps ppt psd raw sql svg txt wmv xls xml zip other").split(" ");
        for (String type : types) {
            RuntimeEnvironment.getApplication().getAssets().open(AppContract.media_img(type)).close();
        }
    }
}

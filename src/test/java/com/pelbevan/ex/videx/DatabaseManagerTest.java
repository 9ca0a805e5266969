/*
 * Checks DatabaseManager's status filters on nine rows, one per status 0 to 8, and that exists
 * needs both the page URL and the save title to match.
 */
package com.pelbevan.ex.videx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DatabaseManagerTest extends AppTestBase {

    static List<Integer> statuses(List<FileInfo> files) {
        List<Integer> statuses = new ArrayList<>();
        for (FileInfo f : files) statuses.add(f.getStatus());
        return statuses;
    }

    @Test
    public void statusFilters() {
        // Each row's vid equals its status, using MainActivityTest's row builder.
        for (int status = 0; status <= 8; status++) {
            db.insert(MainActivityTest.row(Integer.toString(status), "f", status + ".mp4", status));
        }

        // Only statuses 3 and 8 count as downloading, in this order.
        assertEquals(List.of(3, 8), statuses(db.onDownloadingFile()));
        // Returns a count, here 2, rather than a list.
        assertEquals(2, db.AllNotDownloadingFiles());

        db.clearComplete();
        // clearComplete is expected to remove statuses 0, 2, 5 and 6, leaving the rest in this
        // order.
        assertEquals(List.of(8, 7, 4, 3, 1), statuses(db.allData()));
    }

    @Test
    public void existsNeedsBothPageUrlAndSaveTitle() {
        db.insert(MainActivityTest.row("1", "f", "clip.mp4", 8));

        assertTrue(db.exists("http://page/1", "clip.mp4"));
        assertFalse(db.exists("http://page/1", "other.mp4"));
        assertFalse(db.exists("http://page/2", "clip.mp4"));
    }
}

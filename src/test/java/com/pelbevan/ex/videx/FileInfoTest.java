/*
 * Checks each status code from 0 through 9: after setStatus, FileInfo must give the expected
 * status label and button label.
 */
package com.pelbevan.ex.videx;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FileInfoTest {

    @Test
    public void statusAndButtonTexts() {
        // The row index is the status code. Codes 0, 7 and 9 all read Not Download, and 8
        // (Waiting) still offers Download.
        String[][] expected = {
                {"Not Download", "Download"}, {"Connecting", "Cancel"}, {"Connect Error", "Try Again"},
                {"Downloading", "Pause"}, {"Paused", "Resume"}, {"Download Error", "Try Again"},
                {"Complete", "Done"}, {"Not Download", "Download"}, {"Waiting", "Download"},
                {"Not Download", "Download"}};
        FileInfo f = new FileInfo();
        for (int status = 0; status < expected.length; status++) {
            f.setStatus(status);
            assertEquals(expected[status][0], f.getStatusText());
            assertEquals(expected[status][1], f.getButtonText());
        }
    }
}

/*
 * Tests FileUtil's string helpers on recorder times of the form "2024-01-02 10:11:12", card paths
 * under /SD and names that begin with a date and time.
 */
package com.valbenex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    @Test
    public void splitsTheRecorderTime() {
        assertEquals("2024-01-02", FileUtil.subDateFromMSFileTime("2024-01-02 10:11:12"));
        assertEquals("10:11:12", FileUtil.subTimeFromMSFileTime("2024-01-02 10:11:12"));
        // Input lacking the time part, an empty string or null each give null rather than
        // throwing.
        assertNull(FileUtil.subDateFromMSFileTime("2024-01-02"));
        assertNull(FileUtil.subTimeFromMSFileTime(""));
        assertNull(FileUtil.subDateFromMSFileTime(null));
    }

    @Test
    public void splitsTheRecorderPath() {
        String path = "/SD/Normal/20240102_101112_001.MP4";
        assertEquals("20240102_101112_001.MP4", FileUtil.subFullNameFromMSFilePath(path));
        assertEquals("Normal", FileUtil.subFolderNameFromMSFilePath(path));
        assertEquals("/Normal/20240102_101112_001.MP4", FileUtil.subFilePathExcludeSD(path));
        // No folder segment or no file name gives null; a path without the /SD prefix comes back
        // unchanged.
        assertNull(FileUtil.subFolderNameFromMSFilePath("/a.MP4"));
        assertNull(FileUtil.subFullNameFromMSFilePath("/SD/Normal/"));
        assertEquals("/Photo/a.JPG", FileUtil.subFilePathExcludeSD("/Photo/a.JPG"));
    }

    @Test
    public void readsTheTimeFromAFileName() {
        assertEquals("2024-01-02 10:11:12", FileUtil.reformatTimeFromName("20240102_101112_001.MP4"));
        // A name without the date-time prefix gives an empty string, not null.
        assertEquals("", FileUtil.reformatTimeFromName("holiday.MP4"));
    }
}

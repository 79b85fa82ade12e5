/*
 * Unit-tests the album page's parse of a recorder listing without any screen. parse returns the
 * listing's amount, 0 for an empty listing or -1 for text that is not a listing. Its flag chooses
 * between replacing the rows (true) and extending them (false). Rows are grouped under a date
 * entry with the newest first, endIndexOfDataList follows the amounts taken so far, and groupCache
 * maps a date to its row index.
 */
package com.valbenex.main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListingParseTest {

    @Test
    public void groupsByDateNewestFirstAndPagesByAmount() {
        AlbumNormalFragment page = new AlbumNormalFragment();
        assertEquals(2, page.parse(listing(2, "2024-01-02 10:11:12", "2024-01-03 08:00:00"), true));
        assertEquals("[2024-01-03, 08:00:00, 2024-01-02, 10:11:12]", AlbumTest.rows(page).toString());
        assertEquals(2, page.endIndexOfDataList);

        // Appending adds 09:00:00 under the existing 2024-01-02 group and opens 2024-01-01; the
        // end index becomes 2 + 2 = 4, and the date 2024-01-02 sits at row 2 after 2024-01-03 and
        // 08:00:00.
        assertEquals(2, page.parse(listing(2, "2024-01-02 09:00:00", "2024-01-01 23:59:59"), false));
        assertEquals("[2024-01-03, 08:00:00, 2024-01-02, 10:11:12, 09:00:00, 2024-01-01, 23:59:59]",
                AlbumTest.rows(page).toString());
        assertEquals(4, page.endIndexOfDataList);
        assertEquals(Integer.valueOf(2), page.groupCache.get("2024-01-02"));

        // A true flag drops all earlier rows, and the end index restarts at this listing's amount
        // of 1.
        assertEquals(1, page.parse(listing(1, "2024-01-05 07:00:00"), true));
        assertEquals("[2024-01-05, 07:00:00]", AlbumTest.rows(page).toString());
        assertEquals(1, page.endIndexOfDataList);
    }

    @Test
    public void skipsFilesWithoutATimeAndRefusesText() {
        AlbumNormalFragment page = new AlbumNormalFragment();
        // The "garbled" file is skipped, leaving a date row and one file, yet the end index still
        // takes the listing's amount of 2.
        assertEquals(2, page.parse(listing(2, "2024-01-02 10:11:12", "garbled"), true));
        assertEquals(2, page.fileList.size());
        assertEquals(2, page.endIndexOfDataList);
        assertEquals(0, page.parse("<Normal>\n<amount>0</amount>\n</Normal>", false));
        // A reply that is not a listing returns -1 and leaves the two existing rows unchanged.
        assertEquals(-1, page.parse("404 Not Found", false));
        assertEquals(2, page.fileList.size());
    }

    /** A listing as the recorder writes it, with elements the app does not read. */
    private static String listing(int amount, String... times) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Normal>\n");
        for (String time : times) {
            // The name keeps only the time's digits, so "2024-01-02 10:11:12" becomes
            // /SD/Normal/20240102101112.MP4.
            xml.append("<file>\n<name>/SD/Normal/").append(time.replaceAll("[^0-9]", "")).append(".MP4</name>\n")
                    .append("<format>mov</format>\n<size>1024</size>\n<time>").append(time).append("</time>\n</file>\n");
        }
        return xml.append("<amount>").append(amount).append("</amount>\n</Normal>\n").toString();
    }
}

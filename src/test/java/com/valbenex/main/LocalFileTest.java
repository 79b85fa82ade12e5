/*
 * Covers the screen that lists downloaded files. The test writes files into the FileConstant
 * folders with chosen modification times. The screen lists the media files but not the .txt,
 * showing a date title and a time for each, and deletes through row checkboxes, select-all, or the
 * detail screen. One case holds the IO scheduler back to show that a finished scan reaches the
 * list only once the main thread runs. openLocalFiles gets to the screen through the Me tab.
 */
package com.valbenex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.valbenex.AppHarness;
import com.valbenex.R;
import com.valbenex.constant.FileConstant;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class LocalFileTest extends AppHarness {

    @Test
    public void listsDeletesAndOpensDownloadedFiles() throws Exception {
        // Names and modification times rise together 100 s apart, so row 0 is the 20240104 file
        // and row 2 the 20240102 one.
        File older = local(FileConstant.NORMAL_VIDEO_DIR_PATH, "20240102_101112_001.MP4", 1_000_000_000_000L);
        File newer = local(FileConstant.IMAGE_DIR_PATH, "20240103_080000_001.JPG", 1_000_000_100_000L);
        File newest = local(FileConstant.EVENT_VIDEO_DIR_PATH, "20240104_090000_001.MP4", 1_000_000_200_000L);
        // The text file has the newest time but is still absent from the three rows.
        local(FileConstant.EVENT_VIDEO_DIR_PATH, "notes.txt", 1_000_000_300_000L);

        LocalFileActivity files = openLocalFiles(launchApp());
        RecyclerView list = files.findViewById(R.id.rv_local_file);
        waitFor("rows shown", () -> list.getChildCount() == 3);
        assertEquals(View.GONE, files.findViewById(R.id.layout_local_file_empty).getVisibility());
        // Title and time are split from the file name: 20240104_090000 shows as 2024-01-04 and
        // 09:00:00.
        assertEquals("2024-01-04", text(list.getChildAt(0), R.id.tv_title));
        assertEquals("09:00:00", text(list.getChildAt(0), R.id.tv_time));
        assertEquals("2024-01-02", text(list.getChildAt(2), R.id.tv_title));
        // Row 1 is the JPG, which has no play button.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.ib_play).getVisibility());

        // Ticking row 0's checkbox selects the newest video for the bottom delete, which then
        // needs a confirmation.
        list.getChildAt(0).findViewById(R.id.cb_local).performClick();
        files.findViewById(R.id.ib_bottom_delete).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        idle();
        assertFalse(newest.exists());
        waitFor("rows after delete", () -> list.getChildCount() == 2);

        // Row 0 is now the photo; tapping the row itself, rather than its checkbox, opens the
        // detail screen.
        list.getChildAt(0).performClick();
        idle();
        DetailActivity detail = follow(files, DetailActivity.class);
        assertEquals("2024-01-03 08:00:00", text(detail.getWindow().getDecorView(), R.id.tv_title));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.iv_cover).getVisibility());
        click(detail, R.id.ib_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        idle();
        assertFalse(newer.exists());
        // Handing the detail's result back is what lets the list drop the deleted photo.
        DetailTest.returnToCaller(files, detail);
        waitFor("row removed", () -> list.getChildCount() == 1);

        ((CheckBox) files.findViewById(R.id.cb_select_all)).setChecked(true);
        files.findViewById(R.id.ib_bottom_delete).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        idle();
        assertFalse(older.exists());
        assertEquals(View.VISIBLE, files.findViewById(R.id.layout_local_file_empty).getVisibility());
    }

    @Test
    public void showsFilesFoundAfterTheListWasLaidOut() throws Exception {
        local(FileConstant.NORMAL_VIDEO_DIR_PATH, "20240102_101112_001.MP4", 1_000_000_000_000L);
        TestScheduler io = new TestScheduler();
        // Schedulers.io() is routed to a TestScheduler, so the scan runs only when triggered; the
        // hook is global, so it is reset in finally.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        try {
            LocalFileActivity files = start(LocalFileActivity.class, new Intent(app, LocalFileActivity.class));
            RecyclerView list = files.findViewById(R.id.rv_local_file);
            // Lets the screen lay out its empty list before the scan result exists.
            runFor(200);
            io.triggerActions();
            // The scan is done, but the list the adapter shows changes only on the main thread.
            assertEquals(0, list.getAdapter().getItemCount());
            waitFor("row shown", () -> list.getChildCount() == 1);
        } finally {
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void showsTheEmptyViewWithoutDownloads() {
        LocalFileActivity files = openLocalFiles(launchApp());
        waitFor("empty view", () -> files.findViewById(R.id.layout_local_file_empty).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.ae_no_downloaded_file), text(files.getWindow().getDecorView(), R.id.tv_no_file));
    }

    /** Me tab, then its download entry. */
    static LocalFileActivity openLocalFiles(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).select();
        AppHarness.idleMain();
        main.findViewById(R.id.rl_download).performClick();
        AppHarness.idleMain();
        // The download entry starts its screen with request code 0, unlike the Me tab's general
        // (1) and settings (2) entries.
        assertTrue(org.robolectric.Shadows.shadowOf(main).peekNextStartedActivityForResult().requestCode == 0);
        // The method is static, so it reaches the running harness through current().
        return AppHarness.current().follow(main, LocalFileActivity.class);
    }

    private static File local(String folder, String name, long modified) throws IOException {
        File file = new File(folder, name);
        // The FileConstant folders may not exist yet; the 64-byte content is there only so a real
        // file exists to list and delete.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[64]);
        // The modification time set here fixes the order the screen lists the files in.
        file.setLastModified(modified);
        return file;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}

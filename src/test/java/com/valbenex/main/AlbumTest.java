package com.valbenex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.valbenex.AppHarness;
import com.valbenex.R;
import com.valbenex.adapter.RemoteFileAdapter;
import com.valbenex.constant.FileConstant;
import com.valbenex.entity.BaseFileItem;
import com.valbenex.entity.FileItemData;
import com.valbenex.entity.FileItemHeader;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AlbumTest extends AppHarness {

    @Test
    public void listsFilesUnderDateHeadersNewestFirst() throws Exception {
        // Three recordings on two dates give two headers plus three files, five rows.
        cardFile("Normal", "20240102_101112_001.MP4", "2024-01-02 10:11:12");
        cardFile("Normal", "20240102_120000_001.MP4", "2024-01-02 12:00:00");
        cardFile("Normal", "20240103_080000_001.MP4", "2024-01-03 08:00:00");
        new File(FileConstant.NORMAL_VIDEO_DIR_PATH).mkdirs();
        // A one-byte local copy of the 12:00:00 recording is enough for that row to be reported as
        // downloaded.
        Files.write(new File(FileConstant.NORMAL_VIDEO_DIR_PATH, "20240102_120000_001.MP4").toPath(), new byte[1]);

        MainActivity main = launchConnected();
        BaseAlbumFileFragment normal = openAlbum(main, 5);
        // Dates go newest first and so do times within a date, so index 3 is the 12:00:00 file
        // with a local copy and index 4 is 10:11:12.
        assertEquals("[2024-01-03, 08:00:00, 2024-01-02, 12:00:00, 10:11:12]", rows(normal).toString());
        assertTrue(((FileItemData) normal.fileList.get(3)).isDownloaded());
        assertFalse(((FileItemData) normal.fileList.get(4)).isDownloaded());
        assertTrue(playback(main));
        RecyclerView list = normal.getView().findViewById(R.id.file_list_view);
        // The five rows all fit on screen, so child indexes equal list positions in the checks
        // below.
        waitFor("rows shown", () -> list.getChildCount() == 5);
        assertEquals(View.VISIBLE, list.getChildAt(3).findViewById(R.id.iv_downloaded).getVisibility());
        assertEquals(View.GONE, list.getChildAt(4).findViewById(R.id.iv_downloaded).getVisibility());
        assertEquals("2024-01-03", ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void loadsMorePagesAndRefreshes() throws Exception {
        // Forty Event files at 10:00 to 10:39 on one date make one header plus forty data rows.
        for (int i = 0; i < 40; i++) {
            cardFile("Event", String.format("20240102_10%02d00_001.MP4", i), String.format("2024-01-02 10:%02d:00", i));
        }
        MainActivity main = launchConnected();
        openAlbum(main, 0);
        ((TabLayout) main.findViewById(R.id.tl_playback)).getTabAt(1).select();
        BaseAlbumFileFragment event = albumPage(main, AlbumEventFragment.class);
        // The first page holds one header plus 32 files, 33 entries, and the test expects
        // endIndexOfDataList to be 32.
        waitFor("first page", () -> event.fileList.size() == 33);
        assertEquals(32, event.endIndexOfDataList);

        SmartRefreshLayout refresh = event.getView().findViewById(R.id.file_refresh_layout);
        refresh.autoLoadMore();
        // The second page adds the last eight files, giving 41 entries, with the oldest file,
        // 10:00:00, last at index 40.
        waitFor("second page", () -> event.fileList.size() == 41);
        assertEquals("10:00:00", rows(event).get(40));

        // This file on a new date exists only for the refresh; the load-more must have finished
        // before the refresh starts.
        cardFile("Event", "20240105_090000_001.MP4", "2024-01-05 09:00:00");
        waitFor("load more finished", () -> refresh.getState() == RefreshState.None);
        TestScheduler io = new TestScheduler();
        // Io work is now queued on this scheduler until triggerActions, so the state before the
        // result arrives can be checked.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        refresh.autoRefresh();
        waitFor("refreshing", () -> refresh.getState() == RefreshState.Refreshing);
        // Gives the refresh time to put its request on the queued io scheduler before it is run.
        runFor(500);
        io.triggerActions();
        // The listing is fetched; the rows the adapter shows change only on the main thread.
        assertEquals(41, event.fileList.size());
        // Restores the real schedulers so that the main looper work in the waits below is not held
        // back.
        RxJavaPlugins.reset();
        // The refresh reloads only the first page: two headers plus 32 files, 34 entries, with the
        // new 2024-01-05 file at the top.
        waitFor("refreshed", () -> event.fileList.size() == 34);
        assertEquals("[2024-01-05, 09:00:00, 2024-01-02]", rows(event).subList(0, 3).toString());
    }

    @Test
    public void showsEmptyAndNotConnectedViews() {
        MainActivity main = launchConnected();
        BaseAlbumFileFragment normal = openAlbum(main, 0);
        // The card is empty, so the Normal page ends up showing its empty view.
        waitFor("empty view", () -> normal.getView().findViewById(R.id.rl_empty).getVisibility() == View.VISIBLE);

        // Only the stored connection flag changes; after idling, both the page and the main screen
        // show their no-connection views.
        main.getSharedPreferences("device_state", 0).edit().putBoolean("device_connected", false).commit();
        idle();
        assertEquals(View.VISIBLE, normal.getView().findViewById(R.id.rl_no_connection).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_no_connection).getVisibility());
    }

    @Test
    public void deletesTheSelectionOnTheRecorderAndDropsEmptiedGroups() throws Exception {
        cardFile("Normal", "20240102_101112_001.MP4", "2024-01-02 10:11:12");
        cardFile("Normal", "20240103_080000_001.MP4", "2024-01-03 08:00:00");
        cardFile("Normal", "20240103_090000_001.MP4", "2024-01-03 09:00:00");
        MainActivity main = launchConnected();
        BaseAlbumFileFragment normal = openAlbum(main, 5);
        RecyclerView list = normal.getView().findViewById(R.id.file_list_view);
        // Two 2024-01-03 files and one 2024-01-02 file give header, 09:00, 08:00, header,
        // 10:11:12.
        waitFor("rows shown", () -> list.getChildCount() == 5);

        click(main, R.id.tv_edit);
        assertTrue(normal.isEditMode());
        assertEquals(View.VISIBLE, normal.getView().findViewById(R.id.rl_bottom_options).getVisibility());
        // Child 4 is the only 2024-01-02 file; in edit mode a row click selects it.
        list.getChildAt(4).findViewById(R.id.rl_file_data).performClick();
        normal.getView().findViewById(R.id.ib_bottom_delete).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        // Deleting it empties its date group, so its header goes too and 3 entries remain.
        waitFor("deleted", () -> normal.fileList.size() == 3);
        assertEquals("[2024-01-03, 09:00:00, 08:00:00]", rows(normal).toString());
        assertFalse(card.resolve("Normal/20240102_101112_001.MP4").toFile().exists());
        assertFalse(normal.isEditMode());

        click(main, R.id.tv_edit);
        // Select-all followed by delete removes every Normal file from the card and leaves the
        // empty view.
        normal.getView().findViewById(R.id.cb_select_all).performClick();
        normal.getView().findViewById(R.id.ib_bottom_delete).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        waitFor("all deleted", () -> normal.fileList.isEmpty());
        assertEquals(0, card.resolve("Normal").toFile().list().length);
        assertEquals(View.VISIBLE, normal.getView().findViewById(R.id.rl_empty).getVisibility());
    }

    @Test
    public void aReloadWhileEditingEndsTheEditSoNoOtherFileIsDeleted() throws Exception {
        cardFile("Normal", "20240102_100000_001.MP4", "2024-01-02 10:00:00");
        cardFile("Normal", "20240102_090000_001.MP4", "2024-01-02 09:00:00");
        MainActivity main = launchConnected();
        BaseAlbumFileFragment normal = openAlbum(main, 3);
        RecyclerView list = normal.getView().findViewById(R.id.file_list_view);
        // Two files on one date give a header plus two rows; child 2, the 09:00 file, is selected
        // as position 2.
        waitFor("rows shown", () -> list.getChildCount() == 3);
        click(main, R.id.tv_edit);
        list.getChildAt(2).findViewById(R.id.rl_file_data).performClick();
        RemoteFileAdapter adapter = (RemoteFileAdapter) list.getAdapter();
        assertEquals("[2]", adapter.getSelectedItems().toString());

        cardFile("Normal", "20240105_080000_001.MP4", "2024-01-05 08:00:00");
        // The notification makes the Normal page reload: with the new date it holds two headers
        // and three files, so position 2 now points to another row.
        recorder.push("SDInfo=Normal");
        waitFor("reloaded", () -> normal.fileList.size() == 5);
        // The reload ends edit mode and drops the selection, and the edit button shows its plain
        // label again.
        assertFalse(normal.isEditMode());
        assertTrue(adapter.getSelectedItems().isEmpty());
        assertEquals(app.getString(R.string.ae_edit), ((TextView) main.findViewById(R.id.tv_edit)).getText().toString());
    }

    @Test
    public void editFollowsTheSelectedTabAndARecreatedViewKeepsThreePages() throws Exception {
        cardFile("Normal", "20240102_101112_001.MP4", "2024-01-02 10:11:12");
        cardFile("Event", "20240102_101112_001.MP4", "2024-01-02 10:11:12");
        MainActivity main = launchConnected();
        BaseAlbumFileFragment normal = openAlbum(main, 2);
        TabLayout tabs = main.findViewById(R.id.tl_playback);
        tabs.getTabAt(1).select();
        BaseAlbumFileFragment event = albumPage(main, AlbumEventFragment.class);
        waitFor("event listing", () -> event.fileList.size() == 2);
        tabs.getTabAt(0).select();
        idle();
        // The edit button acts on the page of the selected tab, first Normal and then Event.
        click(main, R.id.tv_edit);
        assertTrue(normal.isEditMode());
        tabs.getTabAt(1).select();
        idle();
        click(main, R.id.tv_edit);
        assertTrue(event.isEditMode());

        Fragment album = main.getSupportFragmentManager().getFragments().stream()
                .filter(tab -> tab instanceof AlbumFragment).findFirst().get();
        // Detaching and re-attaching the AlbumFragment recreates its view and ViewPager2, and the
        // new adapter must still offer three pages.
        main.getSupportFragmentManager().beginTransaction().detach(album).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(album).commitNow();
        idle();
        ViewPager2 pages = album.getView().findViewById(R.id.view_pager_album);
        assertEquals(3, pages.getAdapter().getItemCount());
    }

    @Test
    public void keepsOneHeartbeatThatOutlivesAFailedRequest() throws Exception {
        MainActivity main = launchConnected();
        // Installed before the album opens, so any interval started from here runs on this clock.
        TestScheduler clock = heartbeatClock();
        openAlbum(main, 0);
        // Opening the album sends one heartbeat straight away.
        waitFor("first heartbeat", () -> recorder.heartbeats() == 1);
        SharedPreferences state = main.getSharedPreferences("device_state", 0);
        state.edit().putBoolean("device_connected", false).commit();
        state.edit().putBoolean("device_connected", true).commit();
        // Going from disconnected back to connected sends a heartbeat at once.
        waitFor("heartbeat on reconnecting", () -> recorder.heartbeats() == 2);
        // The interval is subscribed on the io scheduler: give it the time to be.
        runFor(300);
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        // One 5 s advance adds exactly one heartbeat, so only one interval is running; a second
        // interval would make the count 4.
        assertEquals(3, recorder.heartbeats());
        assertHeartbeatOutlivesAFailedRequest(clock);
    }

    /** Selects the album tab and waits for the Normal page to list `rows` rows. */
    static BaseAlbumFileFragment openAlbum(MainActivity main, int rows) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Lets the tab selection create the album pages before they are searched for.
        AppHarness.idleMain();
        BaseAlbumFileFragment normal = albumPage(main, AlbumNormalFragment.class);
        // Waits for playback mode, the expected row count and a hidden loading view, so callers
        // see a settled listing.
        AppHarness.waitUntil("listing", () -> playback(main) && normal.fileList.size() == rows
                && normal.getView().findViewById(R.id.rl_loading).getVisibility() == View.GONE);
        return normal;
    }

    /**
     * Reads the playback mode flag that the app stores in the same preferences as the connection
     * state.
     */
    static boolean playback(MainActivity main) {
        return main.getSharedPreferences("device_state", 0).getBoolean("playback_mode", false);
    }

    static BaseAlbumFileFragment albumPage(MainActivity main, Class<? extends BaseAlbumFileFragment> type) {
        // A page may not exist or have a view right after a tab change, so this waits for both
        // before returning it.
        AppHarness.waitUntil("album page", () -> page(main, type) != null && page(main, type).getView() != null);
        return page(main, type);
    }

    /**
     * Looks only inside AlbumFragment children and returns the first page of the given type, or
     * null when there is none yet.
     */
    private static BaseAlbumFileFragment page(MainActivity main, Class<? extends BaseAlbumFileFragment> type) {
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (tab instanceof AlbumFragment) {
                for (Fragment page : tab.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(page)) {
                        return (BaseAlbumFileFragment) page;
                    }
                }
            }
        }
        return null;
    }

    /** Header titles and file times, in list order. */
    static List<String> rows(BaseAlbumFileFragment page) {
        List<String> rows = new ArrayList<>();
        for (BaseFileItem item : page.fileList) {
            // A header gives its title; a data row gives its time without the date, so "2024-01-02
            // 10:11:12" becomes "10:11:12".
            rows.add(item instanceof FileItemHeader ? ((FileItemHeader) item).getTitle()
                    : ((FileItemData) item).getTime().substring(11));
        }
        return rows;
    }
}

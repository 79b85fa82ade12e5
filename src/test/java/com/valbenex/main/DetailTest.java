/*
 * Exercises the detail screen opened from an album page: video play and pause, photo display
 * through Glide with its disk cache, deletion on the recorder, and download with a progress
 * dialog. Each test seeds the card with cardFile, launches connected, opens an album page through
 * AlbumTest and taps a row with openDetail. For delete and download, returnToCaller then hands the
 * detail result back so the album page's state can be checked. The album list puts a date row
 * before that date's files, so one file gives two rows and row 1 is the first file.
 */
package com.valbenex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.jallaza.player.XVideoView;
import com.valbenex.AppHarness;
import com.valbenex.R;
import com.valbenex.constant.FileConstant;
import com.valbenex.entity.FileItemData;

import io.reactivex.schedulers.TestScheduler;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

public class DetailTest extends AppHarness {

    @Test
    public void playsAndPausesAVideoOfTheAlbum() throws Exception {
        cardFile("Normal", "20240102_101112_001.MP4", "2024-01-02 10:11:12");
        MainActivity main = launchConnected();
        DetailActivity detail = openDetail(main, AlbumTest.openAlbum(main, 2), 1);
        XVideoView player = detail.findViewById(R.id.player_view);
        // Playback starts on its own once the screen opens; waitFor polls until the player reports
        // playing.
        waitFor("playing", player::isPlaying);
        assertEquals("2024-01-02 10:11:12", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.iv_cover).getVisibility());
        ImageButton pause = detail.findViewById(R.id.ib_pause);
        // getCreatedFromResId tells which resource the button's drawable was built from, so the
        // icon state can be compared by id.
        assertEquals(R.drawable.ae_selector_folder_btn_pause, shadowOf(pause.getDrawable()).getCreatedFromResId());

        // The same ib_pause button toggles: the first tap pauses and swaps in the play selector,
        // the second resumes.
        click(detail, R.id.ib_pause);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ae_selector_folder_btn_play, shadowOf(pause.getDrawable()).getCreatedFromResId());
        click(detail, R.id.ib_pause);
        assertTrue(player.isPlaying());
    }

    @Test
    public void heartbeatOutlivesAFailedRequest() throws Exception {
        cardFile("Normal", "20240102_101112_001.MP4", "2024-01-02 10:11:12");
        MainActivity main = launchConnected();
        BaseAlbumFileFragment normal = AlbumTest.openAlbum(main, 2);
        RecyclerView list = normal.getView().findViewById(R.id.file_list_view);
        waitFor("rows shown", () -> list.getChildCount() == 2);
        // Pauses the main activity first, so the heartbeat count taken next reflects requests made
        // while the detail screen is in front.
        controllerOf(main).pause();
        // Taken before the detail screen opens, so the heartbeat started there is driven by this
        // scheduler.
        TestScheduler clock = heartbeatClock();
        int before = recorder.heartbeats();
        openDetail(main, normal, 1);
        waitFor("first heartbeat", () -> recorder.heartbeats() == before + 1);
        assertHeartbeatOutlivesAFailedRequest(clock);
    }

    @Test
    public void showsAPhotoThroughGlide() throws Exception {
        cardPhoto("20240102_101112_001.JPG", "2024-01-02 10:11:12");
        MainActivity main = launchConnected();
        AlbumTest.openAlbum(main, 0);
        ((TabLayout) main.findViewById(R.id.tl_playback)).getTabAt(2).select();
        BaseAlbumFileFragment photos = AlbumTest.albumPage(main, AlbumImageFragment.class);
        // Size 2 is the date entry plus the single photo.
        waitFor("photo listed", () -> photos.fileList.size() == 2);
        RecyclerView grid = photos.getView().findViewById(R.id.file_list_view);
        // The thumbnail counts as loaded once row 1's image no longer comes from the default
        // placeholder resource.
        waitFor("thumbnail from /thumb", () -> grid.getChildCount() == 2
                && shadowOf(((ImageView) grid.getChildAt(1).findViewById(R.id.iv_thumb)).getDrawable())
                .getCreatedFromResId() != R.mipmap.ae_img_default_image);
        DetailActivity detail = openDetail(main, photos, 1);
        ImageView cover = detail.findViewById(R.id.iv_cover);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.player_view).getVisibility());
        waitFor("image", () -> cover.getDrawable() != null);
        // Glide's disk cache directory lives under the external cache dir; any file in it shows
        // the image went through the disk cache.
        File glideCache = new File(app.getExternalCacheDir(), "GlideCache");
        waitFor("disk cache", () -> glideCache.list() != null && glideCache.list().length > 0);
    }

    @Test
    public void deletesOnTheRecorderAndReturnsItToTheAlbum() throws Exception {
        cardFile("Normal", "20240102_101112_001.MP4", "2024-01-02 10:11:12");
        cardFile("Normal", "20240102_120000_001.MP4", "2024-01-02 12:00:00");
        MainActivity main = launchConnected();
        BaseAlbumFileFragment normal = AlbumTest.openAlbum(main, 3);
        // Rows run newest first within a date, so after the date row, row 1 is the 12:00:00 file.
        DetailActivity detail = openDetail(main, normal, 1);
        click(detail, R.id.ib_delete);
        // Deleting asks for confirmation; the test presses the confirm button of the latest
        // dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        // The delete is checked on the card itself, then the screen must move on to the remaining
        // 10:11:12 file.
        waitFor("deleted", () -> !card.resolve("Normal/20240102_120000_001.MP4").toFile().exists());
        waitFor("next file shown", () -> "2024-01-02 10:11:12".equals(
                ((TextView) detail.findViewById(R.id.tv_title)).getText().toString()));

        returnToCaller(main, detail);
        // After the result is handed back, the album page holds just the date row and the
        // surviving file.
        assertEquals("[2024-01-02, 10:11:12]", AlbumTest.rows(normal).toString());
    }

    @Test
    public void downloadsIntoTheLocalFolderWithProgress() throws Exception {
        Path remote = cardFile("Normal", "20240102_101112_001.MP4", "2024-01-02 10:11:12");
        // 300,000 bytes makes the expected local length a real check that the whole file was
        // copied.
        Files.write(remote, new byte[300_000]);
        MainActivity main = launchConnected();
        BaseAlbumFileFragment normal = AlbumTest.openAlbum(main, 2);
        DetailActivity detail = openDetail(main, normal, 1);
        click(detail, R.id.ib_download);
        // The progress bar is captured while its dialog is up and read after the dialog has
        // closed.
        ProgressBar progress = ShadowDialog.getLatestDialog().findViewById(R.id.pb_download);
        File local = new File(FileConstant.NORMAL_VIDEO_DIR_PATH, "20240102_101112_001.MP4");
        // The download dialog closes when the transfer ends, which is the signal the test waits
        // on.
        waitFor("downloaded", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(300_000, local.length());
        assertEquals(100, progress.getProgress());
        // Once the file is local, the download button switches to the ae_foldernav_btn_download_d
        // icon.
        assertEquals(R.mipmap.ae_foldernav_btn_download_d,
                shadowOf(((ImageButton) detail.findViewById(R.id.ib_download)).getDrawable()).getCreatedFromResId());

        returnToCaller(main, detail);
        // The entry at position 1 of fileList is the downloaded file, now flagged as downloaded in
        // the album.
        assertTrue(((FileItemData) normal.fileList.get(1)).isDownloaded());
    }

    /** Taps a row of the album page and follows the detail screen it opens. */
    private DetailActivity openDetail(MainActivity main, BaseAlbumFileFragment page, int row) {
        RecyclerView list = page.getView().findViewById(R.id.file_list_view);
        // getChildAt only returns rows that are laid out, so the test waits until every entry of
        // fileList has a row.
        waitFor("rows shown", () -> list.getChildCount() == page.fileList.size());
        list.getChildAt(row).findViewById(R.id.rl_file_data).performClick();
        // Running the main looper lets the click's startActivity be recorded before follow creates
        // the started screen.
        idle();
        return follow(main, DetailActivity.class);
    }

    /** Back from the detail screen, with its result handed to the caller as the system would. */
    static void returnToCaller(Activity caller, DetailActivity detail) {
        // Robolectric does not deliver activity results by itself: back press sets the result and
        // finishes, receiveResult passes it to the caller with the detail's own intent, and
        // idleMain lets the caller act on it.
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        assertNotNull(shadowOf(detail).getResultIntent());
        shadowOf(caller).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        AppHarness.idleMain();
    }
}

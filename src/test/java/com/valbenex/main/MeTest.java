/*
 * Covers the Me tab: its version label, the settings and general entries with their request codes,
 * the conditions that refuse settings and downloads, the heartbeat, and the Glide cache size and
 * clearing in the general screen. openMe selects tab 2 and runs the main looper, so the tab's
 * views exist before tests look them up. The locale is switched only while the general screen is
 * created and is restored in finally.
 */
package com.valbenex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.valbenex.AppHarness;
import com.valbenex.R;

import io.reactivex.schedulers.TestScheduler;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

public class MeTest extends AppHarness {

    @Test
    public void showsTheVersionAndOpensSettingsInPlaybackMode() {
        MainActivity main = launchConnected();
        openMe(main);
        assertEquals("V 1.0_1", ((TextView) main.findViewById(R.id.tv_version_date)).getText().toString());
        // The playback check must turn true and its mode dialog close before the settings tap is
        // tried.
        waitFor("playback mode", () -> AlbumTest.playback(main));
        waitFor("mode dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        main.findViewById(R.id.rl_setting).performClick();
        assertEquals(2, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        follow(main, SettingActivity.class);
    }

    @Test
    public void heartbeatOutlivesAFailedRequest() throws IOException {
        MainActivity main = launchConnected();
        TestScheduler clock = heartbeatClock();
        openMe(main);
        // The count starts at 0 here, and heartbeatClock is taken before the tab opens, so the
        // first heartbeat runs under the test scheduler.
        waitFor("first heartbeat", () -> recorder.heartbeats() == 1);
        assertHeartbeatOutlivesAFailedRequest(clock);
    }

    @Test
    public void refusesSettingsAndDownloadsWithoutTheirConditions() {
        // Stopping the recorder before launch leaves the app disconnected, and settings are
        // refused with a connect-first toast.
        recorder.stop();
        MainActivity main = launchApp();
        openMe(main);
        main.findViewById(R.id.rl_setting).performClick();
        assertEquals(app.getString(R.string.ae_connect_first), ShadowToast.getTextOfLatestToast());
        // Forcing the stored flag to true gets past the connection check, but a second condition
        // still refuses settings with a different toast.
        main.getSharedPreferences("device_state", 0).edit().putBoolean("device_connected", true).commit();
        main.findViewById(R.id.rl_setting).performClick();
        assertEquals(app.getString(R.string.ae_tips_setting_device_state), ShadowToast.getTextOfLatestToast());
        // Without read permission on external storage, the download entry shows a toast and starts
        // no activity.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.findViewById(R.id.rl_download).performClick();
        assertEquals(app.getString(R.string.ae_no_permission_read_local_file), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void generalMeasuresAndClearsTheGlideCache() throws IOException {
        File cache = new File(app.getExternalCacheDir(), "GlideCache");
        cache.mkdirs();
        // 1 MiB plus 0.5 MiB of cache files should be shown as 1.5MB.
        Files.write(new File(cache, "a.0").toPath(), new byte[1024 * 1024]);
        Files.write(new File(cache, "b.0").toPath(), new byte[512 * 1024]);
        MainActivity main = launchApp();
        openMe(main);
        main.findViewById(R.id.rl_general).performClick();
        assertEquals(1, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        // German formatting would write 1,5; the expected "1.5MB" requires the size text to be
        // formatted without the default locale's decimal comma.
        Locale.setDefault(Locale.GERMANY);
        GeneralActivity general;
        try {
            general = follow(main, GeneralActivity.class);
        } finally {
            Locale.setDefault(Locale.US);
        }
        TextView size = general.findViewById(R.id.tv_cache_size);
        assertEquals("1.5MB", size.getText().toString());
        click(general, R.id.rl_clear_cache);
        // Clearing updates the label at once and empties the cache directory.
        assertEquals("0.0MB", size.getText().toString());
        assertEquals(0, cache.list().length);
    }

    static void openMe(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).select();
        AppHarness.idleMain();
    }
}

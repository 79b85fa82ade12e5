/*
 * Robolectric tests that drive SettingActivity against the harness's simulated recorder, checking
 * rows, pickers, confirmations and toasts. Every test but the heartbeat one gets its screen from
 * openSettings, which launches a connected main screen, reaches playback mode, opens settings and
 * waits for the rows. Each step that reaches the recorder completes asynchronously, so results are
 * polled with waitFor rather than asserted at once. The tests share the harness's recorder, card
 * folder and the "device_state" preferences, which formatting and shutdown are expected to write.
 */
package com.valbenex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valbenex.AppHarness;
import com.valbenex.R;

import io.reactivex.schedulers.TestScheduler;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Each test starts from the harness's recorder; the resolution test first replaces its menu with a
 * temporary XML file through startRecorder.
 */
public class SettingTest extends AppHarness {

    @Test
    public void showsTheRecorderValuesAndSetsOneWithThePicker() {
        SettingActivity settings = openSettings();
        // These are the values the harness's default recorder reports; the Wi-Fi password row is
        // visible because openSettings already waited for it.
        assertEquals("1MIN", text(settings, R.id.tv_loop_rec));
        assertEquals("OFF", text(settings, R.id.tv_gsensor));
        assertEquals("ON", text(settings, R.id.tv_mic));
        assertEquals("50HZ", text(settings, R.id.tv_flicker));
        assertEquals(app.getString(R.string.ae_card_normal), text(settings, R.id.tv_sd_info));
        assertEquals("STANDIN-1.0", text(settings, R.id.tv_device_version));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rl_change_wifi_pwd).getVisibility());

        click(settings, R.id.tv_loop_rec);
        // openSettings reset the shadow's dialog record, so the latest alert dialog can only be
        // the picker this click opened.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView options = picker.getListView();
        // The loop picker offers three choices, with 3MIN at index 1 and the current value, 1MIN,
        // checked at index 0.
        assertEquals(3, options.getCount());
        assertEquals("3MIN", options.getItemAtPosition(1));
        assertEquals(0, options.getCheckedItemPosition());
        shadowOf(picker).clickOnItem(1);
        // The recorder's value changes first and the label follows, so the two are awaited in that
        // order.
        waitFor("value set", () -> "3MIN".equals(recorder.menuValue("LoopingVideo")));
        waitFor("label", () -> text(settings, R.id.tv_loop_rec).equals("3MIN"));
        assertFalse(picker.isShowing());
    }

    @Test
    public void completesALoneOnOrOffItemAndStubsTheResolution() throws Exception {
        // The menu offers Videores only 720P30, MicSwitch only ON and ParkingMonitor only OFF, so
        // each menu has a single item.
        Path menu = Files.createTempFile("cammenu", ".xml");
        Files.writeString(menu, "<camera><menu id=\"Videores\" title=\"Resolution\"><item id=\"720P30\">720P</item></menu>"
                + "<menu id=\"MicSwitch\" title=\"Mic\"><item id=\"ON\">On</item></menu>"
                + "<menu id=\"ParkingMonitor\" title=\"Parking\"><item id=\"OFF\">Off</item></menu></camera>");
        startRecorder(menu);
        SettingActivity settings = openSettings();
        // The resolution row shows 1080P although the menu offers only 720P, and tapping it opens
        // no picker.
        assertEquals("1080P", text(settings, R.id.tv_rec_resolution));
        click(settings, R.id.tv_rec_resolution);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        click(settings, R.id.tv_mic);
        // A menu holding only ON still yields a two-item picker, in the fixed order ON then OFF.
        ListView options = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals("[ON, OFF]", "[" + options.getItemAtPosition(0) + ", " + options.getItemAtPosition(1) + "]");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        click(settings, R.id.tv_parking_monitor);
        options = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals("[ON, OFF]", "[" + options.getItemAtPosition(0) + ", " + options.getItemAtPosition(1) + "]");
        // Index 1 is OFF, the current parking value, so the completed list is checked against the
        // recorder's state.
        assertEquals(1, options.getCheckedItemPosition());

        // The recorder knows only OFF: it refuses ON, and the app says so.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor("refused", () -> app.getString(R.string.ae_tips_set_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("OFF", recorder.menuValue("ParkingMonitor"));
    }

    @Test
    public void formatsTheCardAfterConfirming() throws Exception {
        // Puts a recording in the card's Normal folder so that formatting has something to delete.
        cardFile("Normal", "20240102_101112_001.MP4", "2024-01-02 10:11:12");
        SettingActivity settings = openSettings();
        click(settings, R.id.rl_sd_format);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        waitFor("formatted", () -> app.getString(R.string.ae_tips_format_ok).equals(ShadowToast.getTextOfLatestToast()));
        // After formatting, the Normal folder on the card holds no entries at all.
        assertEquals(0, card.resolve("Normal").toFile().list().length);
        // Each of the three clear flags is read with default false, so a key that was never
        // written fails the test.
        for (String key : new String[]{"clear_image_file", "clear_normal_file", "clear_event_file"}) {
            assertTrue(settings.getSharedPreferences("device_state", 0).getBoolean(key, false));
        }
    }

    @Test
    public void resetsTheRecorderAndReloadsTheRows() {
        SettingActivity settings = openSettings();
        click(settings, R.id.tv_gsensor);
        // Index 3 of the G-sensor picker is HIGH; the row must change away from OFF so that the
        // reset's reload can be observed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        waitFor("label", () -> text(settings, R.id.tv_gsensor).equals("HIGH"));
        click(settings, R.id.rl_reset);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        // The label returning to OFF shows the rows were read again after the reset, and the
        // recorder's own value confirms it.
        waitFor("reloaded", () -> text(settings, R.id.tv_gsensor).equals("OFF"));
        assertEquals("OFF", recorder.menuValue("GSensor"));
    }

    @Test
    public void changesTheWifiPasswordOnlyFromEightCharacters() {
        SettingActivity settings = openSettings();
        click(settings, R.id.rl_change_wifi_pwd);
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.input_content)).setText("short");
        input.findViewById(R.id.dialog_confirm).performClick();
        assertEquals(app.getString(R.string.ae_change_wifi_pwd_tip_too_short), ShadowToast.getTextOfLatestToast());
        assertTrue(input.isShowing());
        ((EditText) input.findViewById(R.id.input_content)).setText("longenough");
        input.findViewById(R.id.dialog_confirm).performClick();
        assertFalse(input.isShowing());
        waitFor("set", () -> app.getString(R.string.ae_tips_set_ok).equals(ShadowToast.getTextOfLatestToast()));

        // 64 characters: the recorder refuses the key, so its Wi-Fi is not reset.
        click(settings, R.id.rl_change_wifi_pwd);
        input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.input_content)).setText("k".repeat(64));
        input.findViewById(R.id.dialog_confirm).performClick();
        waitFor("refused", () -> app.getString(R.string.ae_tips_set_fail).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void heartbeatOutlivesAFailedRequest() throws Exception {
        // Builds the path to settings by hand instead of openSettings, pausing main first, so the
        // heartbeat clock and the count can be taken before settings opens.
        MainActivity main = launchConnected();
        MeTest.openMe(main);
        waitFor("playback mode", () -> AlbumTest.playback(main));
        controllerOf(main).pause();
        TestScheduler clock = heartbeatClock();
        // The baseline is read before the click, so before + 1 means exactly one heartbeat has
        // arrived since settings opened.
        int before = recorder.heartbeats();
        main.findViewById(R.id.rl_setting).performClick();
        follow(main, SettingActivity.class);
        waitFor("first heartbeat", () -> recorder.heartbeats() == before + 1);
        assertHeartbeatOutlivesAFailedRequest(clock);
    }

    @Test
    public void closesWhenTheRecorderShutsDown() {
        SettingActivity settings = openSettings();
        // The recorder announces shutdown; settings finishes and device_connected must be stored
        // as false, read with default true so a missing key fails.
        recorder.push("Shutdown=YES");
        waitFor("closed", settings::isFinishing);
        assertFalse(settings.getSharedPreferences("device_state", 0).getBoolean("device_connected", true));
    }

    /**
     * Playback mode must be reached before the settings row is clicked, and the Wi-Fi row turning
     * visible marks the rows as loaded. Resetting the dialog record last means
     * getLatestAlertDialog returns only dialogs opened by the test, or null if none.
     */
    private SettingActivity openSettings() {
        MainActivity main = launchConnected();
        MeTest.openMe(main);
        waitFor("playback mode", () -> AlbumTest.playback(main));
        main.findViewById(R.id.rl_setting).performClick();
        SettingActivity settings = follow(main, SettingActivity.class);
        waitFor("rows", () -> settings.findViewById(R.id.rl_change_wifi_pwd).getVisibility() == View.VISIBLE);
        ShadowAlertDialog.reset();
        return settings;
    }

    /**
     * Reads a row's current text; the id must belong to a TextView, or the cast throws.
     */
    private static String text(SettingActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }
}

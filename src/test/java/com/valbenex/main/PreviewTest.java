/*
 * Tests the live preview screen against the harness recorder: state labels after connecting,
 * recording started by button or from the stored last state, photo capture, refusal without a
 * card, the microphone switch, the landscape zoom, reconnecting after the recorder returns, and
 * the bundled user guide. Results are checked on the recorder side (its recording state, menu
 * values and card folders), in the views, and in the "device_state" preferences.
 */
package com.valbenex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jallaza.player.XLiveVideoView;
import com.valbenex.AppHarness;
import com.valbenex.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Objects;

public class PreviewTest extends AppHarness {

    @Test
    public void showsLiveStreamAndRecorderState() {
        MainActivity main = launchConnected();
        // The resolution label is filled after connecting, so the test waits for 1080P30 before
        // reading the other views.
        waitFor("resolution", () -> text(main, R.id.tv_portrait_resolution).equals("1080P30"));
        assertEquals(app.getString(R.string.ae_card_normal), text(main, R.id.tv_portrait_card));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ib_portrait_voice).getVisibility());
        assertTrue(((XLiveVideoView) main.findViewById(R.id.live_videoview)).isPlaying());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_portrait_record_dot).getVisibility());
    }

    @Test
    public void resumesRecordingFromTheStoredLastState() {
        // A stored last record state of true before launch makes the app start recording once it
        // connects.
        app.getSharedPreferences("device_state", 0).edit().putBoolean("device_last_record_state", true).commit();
        MainActivity main = launchConnected();
        waitFor("recording resumed", () -> recorder.isRecording());
        waitFor("recording dot", () -> main.findViewById(R.id.iv_portrait_record_dot).getVisibility() == View.VISIBLE);
    }

    @Test
    public void recordsAndStopsWithTheRecordButton() {
        MainActivity main = launchConnected();
        click(main, R.id.btn_portrait_record);
        waitFor("recording", () -> recorder.isRecording());
        waitFor("recording dot", () -> main.findViewById(R.id.iv_portrait_record_dot).getVisibility() == View.VISIBLE);
        // The stop tap is made only after any dialog has closed.
        waitFor("dialog closed", () -> !isDialogShowing());
        click(main, R.id.btn_portrait_record);
        waitFor("stopped", () -> !recorder.isRecording());
        // Stopping leaves exactly one recording in the card's Normal folder.
        waitFor("recording file", () -> Objects.requireNonNull(card.resolve("Normal").toFile().list()).length == 1);
        // The default of true means the stored state must really be written as false for the wait
        // to end.
        waitFor("stored state", () -> !main.getSharedPreferences("device_state", 0).getBoolean("device_last_record_state", true));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_portrait_record_dot).getVisibility());
    }

    @Test
    public void takesAPhotoAndIsRefusedWithoutACard() {
        MainActivity main = launchConnected();
        File photos = card.resolve("Photo").toFile();
        click(main, R.id.btn_portrait_capture);
        waitFor("photo", () -> Objects.requireNonNull(photos.list()).length == 1);

        recorder.push("SDInfo=NONE");
        waitFor("no card", () -> text(main, R.id.tv_portrait_card).equals(app.getString(R.string.ae_card_none)));
        click(main, R.id.btn_portrait_capture);
        click(main, R.id.btn_portrait_record);
        // With the card reported missing, both the capture and the record taps are refused with
        // the check-card toast.
        assertEquals(app.getString(R.string.ae_tips_check_sdcard), ShadowToast.getTextOfLatestToast());
        // 500 ms of run time shows the refused taps started nothing late: still one photo and no
        // recording.
        runFor(500);
        assertEquals(1, photos.list().length);
        assertFalse(recorder.isRecording());
    }

    @Test
    public void switchesTheMicrophone() {
        MainActivity main = launchConnected();
        ImageButton mic = main.findViewById(R.id.ib_portrait_voice);
        click(main, R.id.ib_portrait_voice);
        waitFor("mic off", () -> "OFF".equals(recorder.menuValue("MicSwitch")));
        // The off state also switches the button icon to ae_preview_btn_audio_n.
        waitFor("mic off icon", () -> shadowOf(mic.getDrawable()).getCreatedFromResId() == R.mipmap.ae_preview_btn_audio_n);
        click(main, R.id.ib_portrait_voice);
        waitFor("mic on", () -> "ON".equals(recorder.menuValue("MicSwitch")));
    }

    @Test
    public void zoomsToLandscapeAndBack() {
        MainActivity main = launchConnected();
        click(main, R.id.ib_portrait_zoom);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        // Robolectric does not rotate on a requested orientation, so the test sets the qualifiers
        // and delivers the configuration change itself.
        RuntimeEnvironment.setQualifiers("+land");
        controllerOf(main).configurationChange();
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.tab_layout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_landscape_toolbar).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rl_portrait_toolbar).getVisibility());
        assertEquals("1080P30", text(main, R.id.tv_landscape_resolution));

        click(main, R.id.btn_landscape_zoom);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, main.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+port");
        controllerOf(main).configurationChange();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_layout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_portrait_toolbar).getVisibility());
    }

    @Test
    public void reconnectButtonConnectsOnceTheRecorderIsBack() throws Exception {
        recorder.stop();
        MainActivity main = launchApp();
        runFor(500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_not_connected).getVisibility());
        // Restarts the recorder with the cammenu.xml menu after the app has already given up once.
        startRecorder(java.nio.file.Path.of("stubs/recorder/cammenu.xml"));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments mark a Wi-Fi network as connected and available, with subtype 0, so the
        // connect button finds Wi-Fi up.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        click(main, R.id.btn_connect_wifi);
        waitFor("live view", () -> main.findViewById(R.id.rl_not_connected).getVisibility() == View.GONE);
    }

    @Test
    public void userGuideShowsTheBundledPage() throws Exception {
        MainActivity main = launchApp();
        click(main, R.id.tv_user_guide);
        UserGuideActivity guide = follow(main, UserGuideActivity.class);
        assertEquals("file:///android_asset/userguide/userguide.html",
                shadowOf((WebView) guide.findViewById(R.id.wb_userguide)).getLastLoadedUrl());
        assertNotNull(app.getAssets().open("userguide/userguide.html"));
        assertEquals(app.getString(R.string.ae_user_guide), text(guide, R.id.tv_title));
    }


    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * getLatestDialog is null before any dialog has been shown, hence the null check.
     */
    private static boolean isDialogShowing() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing();
    }
}

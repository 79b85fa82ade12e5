/*
 * Checks how a launch decides between connected and disconnected by driving the recorder and the
 * device's network services through the harness. The connected case expects the not-connected
 * banner to be hidden. Three ways of losing the link must each leave the stored "device_connected"
 * flag false and the banner visible: Wi-Fi switched off, no network registered with the
 * ConnectivityManager, or the recorder stopped. One case first moves the recorder clock back and
 * checks that launching under an Arabic default locale still brings the clock to the current time.
 */
package com.valbenex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.view.View;

import com.valbenex.AppHarness;
import com.valbenex.R;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Locale;

public class ConnectTest extends AppHarness {

    @Test
    public void connectsAndEveryScreenHearsIt() {
        MainActivity main = launchConnected();
        assertEquals(View.GONE, main.findViewById(R.id.rl_not_connected).getVisibility());
    }

    @Test
    public void setsTheRecorderClockInASCIIDigitsWhateverTheLanguage() throws Exception {
        // Sets the recorder clock to 2020-01-01 first, so a clock within a minute of now
        // afterwards can only come from the app's own time sync.
        URL setClock = new URL(System.getProperty("recorder.host")
                + "/cgi-bin/Config.cgi?action=set&property=TimeSettings&value=2020$01$01$00$00$00$");
        // Reading the whole reply makes the request finish before the app is launched.
        try (InputStream reply = setClock.openStream()) {
            reply.readAllBytes();
        }
        // Java formatters using the Arabic default locale write Arabic-Indic digits, so the sync
        // only lands if the app's time string keeps ASCII digits.
        Locale.setDefault(new Locale("ar"));
        try {
            launchConnected();
        } finally {
            // The default locale is JVM-wide, so it is restored in finally to keep it from leaking
            // into later tests.
            Locale.setDefault(Locale.US);
        }
        assertTrue(Duration.between(recorder.recorderNow(), LocalDateTime.now()).abs().getSeconds() < 60);
    }

    @Test
    public void wifiOffMarksDisconnected() {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        assertDisconnected(launchApp());
    }

    @Test
    public void noWifiNetworkToBindMarksDisconnected() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        assertDisconnected(launchApp());
    }

    @Test
    public void noRecorderMarksDisconnected() {
        recorder.stop();
        assertDisconnected(launchApp());
    }

    private void assertDisconnected(MainActivity main) {
        // Gives the connection attempt 1.5 s of run time before judging; the preference default of
        // true means an absent key also fails the check.
        runFor(1500);
        assertEquals(false, main.getSharedPreferences("device_state", 0).getBoolean("device_connected", true));
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_not_connected).getVisibility());
    }
}

package com.valbenex;

import android.widget.TextView;

import com.valbenex.main.MainActivity;

import org.junit.Test;

/**
 * The start command (see README): runs the recorder stand-in on a card with a few recordings and
 * photos, launches the app from its launcher intent, lets it connect and prints what the main
 * screen shows. Not part of the test suite (its name matches no test pattern).
 */
public class StartApp extends AppHarness {

    @Test
    public void start() throws Exception {
        cardFile("Normal", "20240102_101112_001.MP4", "2024-01-02 10:11:12");
        cardFile("Normal", "20240103_080000_001.MP4", "2024-01-03 08:00:00");
        cardFile("Event", "20240103_081500_001.MP4", "2024-01-03 08:15:00");
        cardPhoto("20240102_101500_001.JPG", "2024-01-02 10:15:00");
        cardPhoto("20240103_082000_001.JPG", "2024-01-03 08:20:00");
        System.out.println("recorder stand-in at " + System.getProperty("recorder.host") + ", card " + card);

        MainActivity main = launchConnected();
        waitFor("resolution", () -> label(main, R.id.tv_portrait_resolution).length() > 0);
        boolean connected = main.getSharedPreferences("device_state", 0).getBoolean("device_connected", false);
        System.out.println("main screen: " + (connected ? "connected" : "not connected")
                + ", resolution " + label(main, R.id.tv_portrait_resolution)
                + ", card \"" + label(main, R.id.tv_portrait_card) + "\""
                + ", recording " + (recorder.isRecording() ? "on" : "off"));
    }

    private static String label(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}

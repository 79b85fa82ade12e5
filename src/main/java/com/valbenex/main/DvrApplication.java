/*
 * Resets the device_state preferences to a disconnected, nothing-pending state each time the app
 * process starts.
 */
package com.valbenex.main;

import android.app.Application;
import android.content.SharedPreferences;

public class DvrApplication extends Application {
    /**
     * log tag
     */
    private static final String TAG = "SAMPLE_DVR_APP";

    @Override
    public void onCreate() {
        super.onCreate();

        // Each edit is committed on its own and synchronously, so the values are stored before any
        // screen reads them; clear_normal_file here is the flag AlbumNormalFragment checks.
        SharedPreferences deviceStateSP = getSharedPreferences("device_state", MODE_PRIVATE);
        deviceStateSP.edit().putString("last_wifi_ssid", "").commit();
        deviceStateSP.edit().putBoolean("playback_mode", false).commit();
        deviceStateSP.edit().putBoolean("device_connected", false).commit();
        deviceStateSP.edit().putBoolean("clear_image_file", false).commit();
        deviceStateSP.edit().putBoolean("clear_normal_file", false).commit();
        deviceStateSP.edit().putBoolean("clear_event_file", false).commit();
    }
}

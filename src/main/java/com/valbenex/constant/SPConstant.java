/*
 * Names used for SharedPreferences storage. Changing any of these strings means entries already
 * saved under the old name are no longer found.
 */
package com.valbenex.constant;

/**
 * sharedPreference Key
 */
public interface SPConstant {

    String SP_DEVICE_STATE = "device_state";

    String KEY_LAST_RECORD_STATE = "device_last_record_state";

    String KEY_DEVICE_CONNECTED = "device_connected";

    String KEY_LAST_WIFI_SSID = "last_wifi_ssid";

    String KEY_PLAYBACK_MODE_CHANGED = "playback_mode";

    String KEY_CLEAR_IMAGE_FILE = "clear_image_file";

    String KEY_CLEAR_NORMAL_FILE = "clear_normal_file";

    String KEY_CLEAR_EVENT_FILE = "clear_event_file";
}

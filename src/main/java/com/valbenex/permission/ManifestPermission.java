package com.valbenex.permission;

import android.Manifest;

/**
 * Permissions asked for together.
 */
public interface ManifestPermission {

    interface Group {
        /**
         * Storage for the downloads, location to read the Wi-Fi name.
         */
        String[] STORAGE_LOCATION = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
    }
}

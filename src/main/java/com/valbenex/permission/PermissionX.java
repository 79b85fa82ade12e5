/*
 * Static helpers for permissions: each init call wraps an activity or a fragment in a new
 * PermissionCollection, and isGranted checks one permission through ContextCompat.
 */
package com.valbenex.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Entry point of the permission requests.
 */
public class PermissionX {

    public static PermissionCollection init(FragmentActivity activity) {
        return new PermissionCollection(activity);
    }

    public static PermissionCollection init(Fragment fragment) {
        return new PermissionCollection(fragment);
    }

    public static boolean isGranted(Context context, String permission) {
        // True only for PERMISSION_GRANTED.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}

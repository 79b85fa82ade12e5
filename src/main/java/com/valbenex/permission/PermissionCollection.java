package com.valbenex.permission;

import android.os.Build;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.valbenex.permission.request.PermissionBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fragment or FragmentActivity permission request collection class.
 */
public class PermissionCollection {

  private static final String TAG = "PermissionCollection";

  private FragmentActivity activity;
  private Fragment fragment;

  public PermissionCollection(FragmentActivity activity) {
    this.activity = activity;
  }

  public PermissionCollection(Fragment fragment) {
    this.fragment = fragment;
  }

  /**
   * Create a PermissionBuilder to build permissions that will be requested.
   *
   * @param permissions refers to the permissions to be requested.
   * @return PermissionBuilder.
   */
  public PermissionBuilder permissions(String... permissions) {
    // Copied into a mutable list before being turned into a set.
    return permissions(new ArrayList<>(Arrays.asList(permissions)));
  }

  /**
   * Create a PermissionBuilder to build permissions that will be requested.
   *
   * @param permissions refers to the permissions to be requested.
   * @return PermissionBuilder.
   */
  public PermissionBuilder permissions(List<String> permissions) {
    // The set collapses duplicates and does not keep the requested order.
    Set<String> normalPermissions = new HashSet<>(permissions);
    Set<String> specialPermissions = new HashSet<>();

    boolean requireBackgroundLocation;
    boolean containsBackgroundLocation =
        normalPermissions.contains("android.permission.ACCESS_BACKGROUND_LOCATION");
    if (containsBackgroundLocation) {
      int sdkVersion = Build.VERSION.SDK_INT;
      // Uses the fragment's context when it is attached, otherwise the activity.
      int targetSdkVersion = fragment != null && fragment.getContext() != null
          ? fragment.getContext().getApplicationInfo().targetSdkVersion
          : activity.getApplicationInfo().targetSdkVersion;
      // Both the running device and the app's target must be API 30 or newer.
      if (sdkVersion >= Build.VERSION_CODES.R && targetSdkVersion >= Build.VERSION_CODES.R) {
        // background location has to be requested on its own
        normalPermissions.remove("android.permission.ACCESS_BACKGROUND_LOCATION");
        requireBackgroundLocation = true;
      } else {
        // Below API 29 the permission does not exist at runtime, so it is moved into the special
        // set instead.
        if (sdkVersion < Build.VERSION_CODES.Q) {
          normalPermissions.remove("android.permission.ACCESS_BACKGROUND_LOCATION");
          specialPermissions.add("android.permission.ACCESS_BACKGROUND_LOCATION");
        }
        // On API 29, or with a lower target, it stays in the normal set and is requested together
        // with the rest.
        requireBackgroundLocation = false;
      }
    } else {
      requireBackgroundLocation = false;
    }
    return new PermissionBuilder(activity, fragment, normalPermissions, requireBackgroundLocation, specialPermissions);
  }

}

/*
 * Callers set the optional explain and forward callbacks through the chained setters, then call
 * request. One builder can run up to two rounds of system requests: first the normal permissions
 * still missing, then background location on its own. grantedList and deniedList gather results
 * from the first check, from each answer passed back by InvisibleFragment, and from the special
 * set, and finish turns them into the callbacks.
 */
package com.valbenex.permission.request;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.valbenex.permission.PermissionX;
import com.valbenex.permission.callback.ExplainReasonCallback;
import com.valbenex.permission.callback.ForwardToSettingsCallback;
import com.valbenex.permission.callback.RequestCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Asks the system for the permissions not yet granted, through an invisible fragment that receives
 * the answer, then reports: the denied ones that may be asked again to the explain callback, the
 * ones denied for good to the forward callback, and the whole result to the request callback.
 */
public class PermissionBuilder {

  /**
   * The tag finds a fragment added by an earlier request, so repeated requests reuse it instead of
   * adding another.
   */
  private static final String FRAGMENT_TAG = "InvisiblePermissionFragment";
  private static final String BACKGROUND_LOCATION = "android.permission.ACCESS_BACKGROUND_LOCATION";
  /**
   * The request code tells onRequestResult which round answered: 1 goes on to background location,
   * any other code finishes.
   */
  private static final int REQUEST_NORMAL = 1;
  private static final int REQUEST_BACKGROUND_LOCATION = 2;

  private FragmentActivity activity;
  private Fragment fragment;
  private Set<String> normalPermissions;
  private boolean requireBackgroundLocation;
  private Set<String> specialPermissions;

  private ExplainReasonCallback explainReasonCallback;
  private ForwardToSettingsCallback forwardToSettingsCallback;
  private RequestCallback requestCallback;

  private final List<String> grantedList = new ArrayList<>();
  private final List<String> deniedList = new ArrayList<>();

  public PermissionBuilder(FragmentActivity activity, Fragment fragment, Set<String> normalPermissions,
      boolean requireBackgroundLocation, Set<String> specialPermissions) {
    this.activity = activity;
    this.fragment = fragment;
    this.normalPermissions = normalPermissions;
    this.requireBackgroundLocation = requireBackgroundLocation;
    this.specialPermissions = specialPermissions;
  }

  public PermissionBuilder onExplainRequestReason(ExplainReasonCallback callback) {
    explainReasonCallback = callback;
    return this;
  }

  public PermissionBuilder onForwardToSettings(ForwardToSettingsCallback callback) {
    forwardToSettingsCallback = callback;
    return this;
  }

  public void request(RequestCallback callback) {
    requestCallback = callback;
    List<String> toRequest = new ArrayList<>();
    for (String permission : normalPermissions) {
      // Permissions already granted are not asked for again; if none is missing, no dialog appears
      // and the flow goes straight to the background location step.
      if (PermissionX.isGranted(getActivity(), permission)) {
        grantedList.add(permission);
      } else {
        toRequest.add(permission);
      }
    }
    if (toRequest.isEmpty()) {
      requestBackgroundLocationOrFinish();
    } else {
      getInvisibleFragment().requestPermissions(toRequest.toArray(new String[0]), REQUEST_NORMAL);
    }
  }

  private FragmentActivity getActivity() {
    // For a fragment, requireActivity throws IllegalStateException when the fragment is not
    // attached.
    return activity != null ? activity : fragment.requireActivity();
  }

  private InvisibleFragment getInvisibleFragment() {
    // The child fragment manager ties the invisible fragment to the calling fragment rather than
    // to its activity.
    FragmentManager manager = fragment != null ? fragment.getChildFragmentManager() : activity.getSupportFragmentManager();
    InvisibleFragment invisible = (InvisibleFragment) manager.findFragmentByTag(FRAGMENT_TAG);
    if (invisible == null) {
      invisible = new InvisibleFragment();
      // commitNow attaches the fragment at once, since requestPermissions on a fragment not yet
      // attached throws IllegalStateException.
      manager.beginTransaction().add(invisible, FRAGMENT_TAG).commitNow();
    }
    // Set on every call, so a reused fragment reports to the builder that made the latest request.
    invisible.builder = this;
    return invisible;
  }

  private void onRequestResult(int requestCode, String[] permissions, int[] grantResults) {
    for (int i = 0; i < permissions.length; i++) {
      // A permission without a matching result counts as denied, e.g. an empty grantResults array
      // marks all permissions denied.
      boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
      (granted ? grantedList : deniedList).add(permissions[i]);
    }
    if (requestCode == REQUEST_NORMAL) {
      requestBackgroundLocationOrFinish();
    } else {
      finish();
    }
  }

  /**
   * Background location has to be asked for on its own, and only once the others are granted.
   */
  private void requestBackgroundLocationOrFinish() {
    if (requireBackgroundLocation) {
      // Already granted: no dialog. Denied: it is asked for only when nothing else was denied,
      // e.g. with fine location denied it goes straight to deniedList.
      if (PermissionX.isGranted(getActivity(), BACKGROUND_LOCATION)) {
        grantedList.add(BACKGROUND_LOCATION);
      } else if (deniedList.isEmpty()) {
        getInvisibleFragment().requestPermissions(new String[]{BACKGROUND_LOCATION}, REQUEST_BACKGROUND_LOCATION);
        return;
      } else {
        deniedList.add(BACKGROUND_LOCATION);
      }
    }
    finish();
  }

  private void finish() {
    // The special set holds background location below API 29, where it is no runtime permission
    // of its own: fine location covers it.
    boolean fineLocation = PermissionX.isGranted(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
    // Each special permission follows the fine location grant.
    for (String permission : specialPermissions) {
      (fineLocation ? grantedList : deniedList).add(permission);
    }
    List<String> explainList = new ArrayList<>();
    List<String> forwardList = new ArrayList<>();
    for (String permission : deniedList) {
      // A rationale means the permission may still be asked for in a dialog; otherwise it goes to
      // the settings list.
      if (getActivity().shouldShowRequestPermissionRationale(permission)) {
        explainList.add(permission);
      } else {
        forwardList.add(permission);
      }
    }
    if (explainReasonCallback != null && !explainList.isEmpty()) {
      explainReasonCallback.onExplainReason(new ExplainScope(), explainList);
    }
    if (forwardToSettingsCallback != null && !forwardList.isEmpty()) {
      forwardToSettingsCallback.onForwardToSettings(new ForwardScope(), forwardList);
    }
    if (requestCallback != null) {
      // The success flag is true only when nothing was denied; the callback gets copies, so it
      // cannot change the builder's lists.
      requestCallback.onResult(deniedList.isEmpty(), new ArrayList<>(grantedList), new ArrayList<>(deniedList));
    }
  }

  /**
   * Receives the system's answer. A fragment recreated by the system has no builder and drops it.
   */
  public static class InvisibleFragment extends Fragment {
    private PermissionBuilder builder;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
      if (builder != null) {
        builder.onRequestResult(requestCode, permissions, grantResults);
      }
    }
  }
}

/*
 * Robolectric tests of start-up: splash timing leading to the main screen, its three tabs and
 * bound service, the permission request and its results, unbinding on destroy and the double-back
 * exit. Permission outcomes are checked through MainActivity's log messages. The tests other than
 * the first enter through the harness's launchApp.
 */
package com.valbenex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.valbenex.AppHarness;
import com.valbenex.R;
import com.valbenex.permission.ManifestPermission;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class StartTest extends AppHarness {

    @Test
    public void launcherOpensMainWithTabsAndAsksForPermissions() {
        // Both flags are read with default true, so the test passes only if they are already
        // stored as false before any screen runs.
        SharedPreferences state = app.getSharedPreferences("device_state", 0);
        assertFalse(state.getBoolean("playback_mode", true));
        assertFalse(state.getBoolean("clear_normal_file", true));
        // Denying the storage and location group makes the main screen request it.
        shadowOf(app).denyPermissions(ManifestPermission.Group.STORAGE_LOCATION);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = start(SplashActivity.class, launcher);
        // The splash is paused and resumed once more before any time passes, so a second resume
        // must not start a second main screen.
        controllerOf(splash).pause().resume();
        // Nothing has started at 1900 ms and the splash has finished by 2000 ms of main-looper
        // time, which bounds its delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        // One main screen, though the splash was resumed twice.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        MainActivity main = start(MainActivity.class, next);

        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // Selecting tab index 2 must move the pager to page 2, so tabs and pages are linked.
        assertEquals(3, tabs.getTabCount());
        tabs.getTabAt(2).select();
        assertEquals(2, ((ViewPager2) main.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The request carries four permissions, including every one in the storage and location
        // group.
        assertEquals(4, request.requestedPermissions.length);
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(ManifestPermission.Group.STORAGE_LOCATION)));
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[4];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // With all four granted, the result is logged as a line beginning "onResult: true".
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.startsWith("onResult: true")));
    }

    @Test
    public void deniedPermissionsAreExplainedOrForwardedToSettings() {
        shadowOf(app).denyPermissions(ManifestPermission.Group.STORAGE_LOCATION);
        MainActivity main = launchApp();
        // Only READ_EXTERNAL_STORAGE asks for a rationale; it is set after launch, but before the
        // results are delivered.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        int[] results = new int[4];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // Every permission is denied except fine location, whose index is looked up because the
        // request's order is not assumed.
        results[Arrays.asList(request.requestedPermissions).indexOf(Manifest.permission.ACCESS_FINE_LOCATION)] = PackageManager.PERMISSION_GRANTED;
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        List<String> logs = ShadowLog.getLogsForTag("MainActivity").stream().map(log -> log.msg).collect(Collectors.toList());
        // The denial with a rationale is explained; the other two denials go to settings, and the
        // granted fine location is not among them.
        assertTrue(logs.contains("onExplainReason: [" + Manifest.permission.READ_EXTERNAL_STORAGE + "]"));
        String forwarded = logs.stream().filter(msg -> msg.startsWith("onForwardToSettings")).findFirst().get();
        assertTrue(forwarded.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertTrue(forwarded.contains(Manifest.permission.ACCESS_COARSE_LOCATION));
        assertFalse(forwarded.contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // The overall result is false, and its first bracketed list holds fine location alone.
        assertTrue(logs.stream().anyMatch(msg -> msg.startsWith("onResult: false : [" + Manifest.permission.ACCESS_FINE_LOCATION + "] : ")));
    }

    @Test
    public void destroyingMainUnbindsTheNotificationService() {
        MainActivity main = launchApp();
        controllerOf(main).pause().stop().destroy();
        // Destroying the main screen releases the one service connection it bound.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void backTwiceWithinASecondExits() {
        MainActivity main = launchApp();
        main.onBackPressed();
        assertEquals(app.getString(R.string.ae_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // idle() runs the pending main-looper work, so the second press is still within the exit
        // window; it finishes the screen and unbinds the service.
        idle();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}

/*
 * Main screen: three tab pages (PreviewFragment, AlbumFragment, MeFragment) that change only when
 * a tab is tapped, plus the lifecycle handling for a device notification service. onCreate builds
 * the fragments, asks for the storage/location permission group, connects the tabs to the pager
 * and then binds the service. The binder's start() runs only once the connection callback delivers
 * it. Orientation callbacks show or hide the tab bar and record the mode in isPortrait, which
 * decides whether back rotates the screen or counts toward exit. serviceBind lets both exit paths
 * call stopService without unbinding twice.
 */
package com.valbenex.main;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.valbenex.R;
import com.valbenex.base.BaseConnectableActivity;
import com.valbenex.base.BaseFragment;
import com.valbenex.permission.ManifestPermission;
import com.valbenex.permission.PermissionX;
import com.valbenex.service.DeviceNotificationService;
import com.google.android.material.tabs.TabLayout;

/**
 * Hosts three tab pages over a ViewPager2. It binds the device notification service for its whole
 * life and unbinds on the double-back exit or when destroyed.
 */
public class MainActivity extends BaseConnectableActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * tab布局集合
     */
    private int[] tabLayouts = {R.layout.tabbar_1_ae, R.layout.tabbar_2_ae, R.layout.tabbar_3_ae};

    /**
     * 左右滑动布局
     */
    private ViewPager2 viewPager;
    private MainPagerAdapter mainPagerAdapter;

    /**
     * tab分页指示器
     */
    private TabLayout viewPagerIndicator;

    /**
     * Filled in onCreate and passed to the adapter by reference. Its order must match tabLayouts,
     * because tab position i selects page i.
     */
    private BaseFragment[] fragments = new BaseFragment[3];

    /**
     * Starts true and is changed only by the two orientation callbacks. onBackPressed reads it to
     * choose between rotating and exiting.
     */
    private boolean isPortrait = true;

    /**
     * 上次点击退出按钮时间
     */
    private long exitTime = 0L;

    /**
     * Set in onServiceConnected, which runs some time after bindService returns. It is null until
     * then and again after a disconnect or stopService.
     */
    private DeviceNotificationService.LocalBinder notificationService = null;
    /**
     * Holds bindService's return value. stopService stops and unbinds only while this is true,
     * then clears it.
     */
    private boolean serviceBind = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The fragments must exist before initViews, which hands the array to the pager adapter.
        fragments[0] = new PreviewFragment();
        fragments[1] = new AlbumFragment();
        fragments[2] = new MeFragment();
        // The result is only logged. MeFragment checks read-storage access again each time its
        // download entry is tapped.
        requestPermission(ManifestPermission.Group.STORAGE_LOCATION);
        initViews();
        startService();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // After a double-back exit, serviceBind is already false, so this call does nothing.
        stopService();
        super.onDestroy();
    }


    @Override
    protected void onPortraitOrientation() {
        super.onPortraitOrientation();
        this.viewPagerIndicator.setVisibility(View.VISIBLE);
        isPortrait = true;
    }

    @Override
    protected void onLandscapeOrientation() {
        super.onLandscapeOrientation();
        // GONE removes the tab bar from the layout, so the page fills the screen in landscape.
        // Portrait makes it visible again.
        this.viewPagerIndicator.setVisibility(View.GONE);
        isPortrait = false;
    }

    @Override
    public void onBackPressed() {
        // In landscape, back first returns the screen to portrait and does not count toward exit.
        if (isPortrait) {
            // exitTime starts at 0, so the first press always shows the hint. Example: a press at
            // 5000 ms stores 5000; a press at 5800 ms (800 ≤ 1000) exits, while one at 6200 ms
            // (1200) shows the hint again and restarts the window.
            if ((System.currentTimeMillis() - exitTime) > 1000) {
                Toast.makeText(MainActivity.this, R.string.ae_again_to_exit, Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                // commit() writes the removal synchronously, so it is stored before the activity
                // finishes.
                deviceStateSP.edit().remove("device_last_record_state").commit();
                stopService();
                MainActivity.this.finish();
            }
        } else {
            forceSetPortraitOrientation();
        }
    }

    private void initViews() {
        this.viewPager = findViewById(R.id.viewPager);
        // Swiping is disabled, so the page changes only through onTabSelectedListener.
        this.viewPager.setUserInputEnabled(false);
        this.viewPagerIndicator = findViewById(R.id.tab_layout);
        for (int i = 0; i < tabLayouts.length; i++) {
            TabLayout.Tab tab = viewPagerIndicator.newTab();
            tab.setCustomView(tabLayouts[i]);
            if (tab.getCustomView() != null) {
                // One listener instance is attached to every tab, so its single 500 ms window
                // covers taps on any tab.
                tab.getCustomView().setOnTouchListener(antiShakeTouchListener);
            }
            this.viewPagerIndicator.addTab(tab);
        }
        // Added after the tabs, so the automatic selection of the first added tab does not reach
        // it. The pager already starts on page 0.
        viewPagerIndicator.addOnTabSelectedListener(onTabSelectedListener);

        this.viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);

        mainPagerAdapter = new MainPagerAdapter(MainActivity.this, fragments);
        viewPager.setAdapter(mainPagerAdapter);
    }


    @SuppressLint("SourceLockedOrientationActivity")
    private void forceSetPortraitOrientation() {
        // SENSOR_PORTRAIT locks the screen to portrait and still lets the sensor choose between
        // normal and upside-down portrait.
        MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    @Override
    protected void onWifiStateChanged(boolean connectivity) {
        super.onWifiStateChanged(connectivity);
        Log.e(TAG, "wifi state changed, connected: " + connectivity);
        if (!connectivity) {
            Toast.makeText(MainActivity.this, "Wifi连接已断开", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Consumes any touch event that arrives within 500 ms of the last one it let through, so the
     * tab never receives it. Every event type counts: after an event passes at 1000 ms, one at
     * 1300 ms is dropped and one at 1600 ms passes and restarts the window.
     */
    public View.OnTouchListener antiShakeTouchListener = new View.OnTouchListener() {
        private long lastTouchTime = 0L;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            long current = System.currentTimeMillis();
            if (current - this.lastTouchTime < 500) {
                return true;
            }
            this.lastTouchTime = current;
            return false;
        }
    };

    private TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // false switches the page at once, with no scroll animation.
            MainActivity.this.viewPager.setCurrentItem(tab.getPosition(), false);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };


    public void requestPermission(String... permissions) {
        // Each callback only logs, and nothing in this class waits on the outcome.
        PermissionX.init(MainActivity.this)
                .permissions(permissions)
                .onExplainRequestReason((scope, deniedList) -> {
                    Log.e(TAG, "onExplainReason: " + deniedList.toString());
                })
                .onForwardToSettings((scope, deniedList) -> {
                    Log.e(TAG, "onForwardToSettings: " + deniedList.toString());
                })
                .request((allGranted, grantedList, deniedList) -> {
                    Log.e(TAG, "onResult: " + allGranted + " : " + grantedList.toString() + " : " + deniedList.toString());
                });
    }

    /**
     * Returns the instances built in onCreate instead of creating new ones. The page count is the
     * array length, 3.
     */
    static class MainPagerAdapter extends FragmentStateAdapter {

        private BaseFragment[] fragments;

        MainPagerAdapter(@NonNull FragmentActivity fragmentActivity, BaseFragment[] fragments) {
            super(fragmentActivity);
            this.fragments = fragments;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return fragments[position];
        }

        @Override
        public int getItemCount() {
            return fragments.length;
        }
    }

    /**
     * These notification overrides take no action here. onDeviceModeChangeFinishNotification only
     * logs.
     */
    @Override
    public void onDeviceConnectionStateChanged(boolean state) {

    }

    @Override
    public void onPlaybackModeChanged(boolean inPlaybackMode) {

    }

    @Override
    public void onRecStateChangedFromNotification(String result) {

    }

    @Override
    public void onDeviceModeChangeFinishNotification() {
        Log.e(TAG, "onDeviceModeChangeFinishNotification");
    }

    @Override
    public void onShutdownMessageFromNotification(String result) {

    }

    @Override
    public void onSDCardStateChangedFromNotification(String result) {

    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the service to return its LocalBinder. start() is called as soon as
            // the binder arrives.
            notificationService = (DeviceNotificationService.LocalBinder) service;
            notificationService.start();
            Log.e(TAG, "device notification service start");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With both fields cleared, a later stopService skips both stop() and unbindService.
            notificationService = null;
            serviceBind = false;
        }
    };

    private void startService() {
        // bindService returns false when the service cannot be bound. serviceBind then stays false
        // and stopService does nothing.
        serviceBind = bindService(new Intent(MainActivity.this, DeviceNotificationService.class), serviceConnection, Service.BIND_AUTO_CREATE);
    }

    private void stopService() {
        // Unbinds whenever bound. Before onServiceConnected has delivered the binder, there is no
        // receiver to stop yet.
        if (serviceBind) {
            if (null != this.notificationService) {
                this.notificationService.stop();
            }
            unbindService(serviceConnection);
            serviceBind = false;
            notificationService = null;
        }
    }
}

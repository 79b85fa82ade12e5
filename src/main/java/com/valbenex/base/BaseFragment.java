/*
 * Base fragment that shares the "device_state" preferences with the activity and forwards device
 * events to the DeviceStateNotificationProtocol callbacks its subclasses implement. While resumed
 * it listens for preference changes, turning "device_connected" and "playback_mode" into
 * onDeviceConnectionStateChanged and onPlaybackModeChanged, and it listens for local device
 * notifications. It also owns a CompositeDisposable: subscriptions added through addDisposable are
 * cleared on every pause, and the container is disposed on destroy. Unlike the activity, it never
 * connects to the device or records a shutdown itself.
 */
package com.valbenex.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public abstract class BaseFragment extends Fragment implements DeviceStateNotificationProtocol {

    private static final String TAG = BaseFragment.class.getSimpleName();

    protected SharedPreferences deviceStateSP = null;
    /**
     * Created in onCreate; null after onDestroy, from which point addDisposable returns false.
     */
    private CompositeDisposable disposables = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceStateSP = getContext().getSharedPreferences("device_state", Context.MODE_PRIVATE);
        disposables = new CompositeDisposable();
    }

    /**
     * Not a framework override, because of the extra layout id; a subclass calls it from its own
     * onCreateView. findView runs before initView, so initView can use the views found in the
     * first step.
     */
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, int layoutContentId) {
        View view = inflater.inflate(layoutContentId, container, false);
        findView(view);
        initView(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");

        registerDeviceNotificationReceiver();
        deviceStateSP.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");

        if (disposables != null) {
            // clear disposes every subscription added so far but keeps the container usable, so
            // work started while resumed stops on pause and new work can be added after the next
            // resume.
            disposables.clear();
        }
        unregisterDeviceNotificationReceiver();
        deviceStateSP.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        deviceStateSP = null;
        if (disposables != null) {
            // dispose, unlike clear, makes the container refuse later additions; setting it to
            // null then makes addDisposable return false without touching it.
            disposables.dispose();
            disposables = null;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientations other than landscape or portrait call neither hook.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            onLandscapeOrientation();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            onPortraitOrientation();
        }
    }

    protected boolean addDisposable(Disposable disposable) {
        // Returns false after onDestroy or once the container is disposed; the disposable is then
        // not tracked, and the caller must dispose it.
        return disposables != null && !disposables.isDisposed() && disposables.add(disposable);
    }

    protected void onLandscapeOrientation() {
    }

    protected void onPortraitOrientation() {
    }

    //设备连接状态变化监听器
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The constant is compared against the key, so a null key falls through. The default
            // values match checkDeviceConnection and isPlaybackMode.
            if ("device_connected".equalsIgnoreCase(key)) {
                boolean isConnected = sharedPreferences.getBoolean("device_connected", false);
                onDeviceConnectionStateChanged(isConnected);
            } else if ("playback_mode".equalsIgnoreCase(key)) {
                boolean isPlaybackMode = sharedPreferences.getBoolean("playback_mode", true);
                onPlaybackModeChanged(isPlaybackMode);
            }
        }
    };

    private BroadcastReceiver deviceNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("GEELY_DEVICE_NOTIFICATION")) {
                String messageType = intent.getStringExtra("MESSAGE_TYPE");
                String messageValue = intent.getStringExtra("MESSAGE_VALUE");
                if ("Lock".equalsIgnoreCase(messageType)) { //当前的 行车记录仪存储卡 记录状态
                    onRecStateChangedFromNotification(messageValue);
                } else if ("SDInfo".equalsIgnoreCase(messageType)) { //当前的存储卡状态 存储卡剩余空间等信息
                    onSDCardStateChangedFromNotification(messageValue);
                } else if ("Shutdown".equalsIgnoreCase(messageType)) { //设备关机
                    // Only forwarded; unlike the activity, this receiver writes no preference on
                    // shutdown.
                    onShutdownMessageFromNotification(messageValue);
                } else if ("ModeExchange".equalsIgnoreCase(messageType)) { //设备切换模式
                    if ("YES".equals(messageValue)) {
                        onDeviceModeChangeFinishNotification();
                    }
                }
            }
        }
    };

    private void registerDeviceNotificationReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("GEELY_DEVICE_NOTIFICATION");
        // Uses the host activity as context, so the fragment must be attached when onResume and
        // onPause run this.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceNotificationReceiver, filter);
    }

    private void unregisterDeviceNotificationReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deviceNotificationReceiver);
    }

    //子类一般通过该方法来处理逻辑
    protected boolean checkDeviceConnection() {
        return deviceStateSP.getBoolean("device_connected", false);
    }

    /**
     * The write goes to the shared "device_state" preferences, so listeners registered on them,
     * including this fragment's, receive the change.
     */
    protected void setDeviceConnection(boolean value) {
        deviceStateSP.edit().putBoolean("device_connected", value).commit();
    }

    protected boolean isPlaybackMode() {
        return deviceStateSP.getBoolean("playback_mode", true);
    }

    protected void setPlaybackMode(boolean playbackMode) {
        deviceStateSP.edit().putBoolean("playback_mode", playbackMode).commit();
    }

    /**
     * Called by onCreateView(inflater, container, layoutContentId) with the inflated root, before
     * initView.
     */
    public abstract void findView(View view);

    public abstract void initView(View view);
}

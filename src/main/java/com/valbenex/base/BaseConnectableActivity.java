/*
 * Base activity that keeps a connection to a Wi-Fi device and mirrors its state into the private
 * "device_state" preferences, which act as the shared state between activities, fragments and
 * callbacks. On each resume it registers a preference listener, a Wi-Fi watcher and a local
 * device-notification receiver. Then, if the stored flag says disconnected and Wi-Fi reports an
 * SSID, it calls tryConnectToDevice. onPause undoes all three registrations. Writes to
 * "device_connected" come back through the listener as onDeviceConnectionStateChanged, so
 * subclasses react to one stored value. A connection attempt counts as successful when a time-sync
 * request gets a non-empty reply.
 */
package com.valbenex.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valbenex.R;
import com.valbenex.constant.ComponentConstant;
import com.valbenex.constant.UrlConstant;
import com.valbenex.dialog.ProgressDialog;
import com.valbenex.model.NetClient;
import com.valbenex.utils.NetUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class BaseConnectableActivity extends BaseActivity implements DeviceStateNotificationProtocol {

    private static final String TAG = BaseConnectableActivity.class.getSimpleName();

    /**
     * Opened in onCreate and nulled in onDestroy, so the helpers that read or write it only work
     * between those two callbacks.
     */
    protected SharedPreferences deviceStateSP = null;
    /**
     * Starts true; onActivityResult clears it for two request codes so the next onResume skips one
     * connection attempt and then sets it back to true.
     */
    protected boolean needTryConnect;

    /**
     * Created lazily by showProgressDialog and reused for every later connection attempt.
     */
    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needTryConnect = true;
        deviceStateSP = getSharedPreferences("device_state", Context.MODE_PRIVATE);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");

        // Registered before anything below writes "device_connected", so a change written later in
        // this method can reach onDeviceConnectionStateChanged.
        deviceStateSP.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);

        //先注册广播
        registerNetStateChangedReceiver();
        registerDeviceNotificationReceiver();


        //检查当前设备连接状态
        if (!checkDeviceConnection()) {
            //判断当前wifi状态
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            // With Wi-Fi off or no WifiManager there is nothing to connect over, so the stored
            // flag is forced false and any dialog left from an earlier attempt is closed.
            if (wm == null || !wm.isWifiEnabled()) {
                Log.w(TAG, "wifi disabled");
                //标记设备未连接
                deviceStateSP.edit().putBoolean("device_connected", false).commit();

                dismissProgressDialog();

            } else {
                WifiInfo info = wm.getConnectionInfo();
                // Same outcome as Wi-Fi off; the early return skips the needTryConnect handling
                // below, so that flag keeps whatever value it had.
                if (info == null) {
                    Log.w(TAG, "can not get wifi info");
                    //标记设备未连接
                    deviceStateSP.edit().putBoolean("device_connected", false).commit();

                    dismissProgressDialog();
                    return;
                }
                String ssid = info.getSSID();
                Log.e(TAG, "new wifi ssid: " + info.getSSID());
                // An empty SSID is treated as not joined to any network, with the same outcome as
                // above.
                if (TextUtils.isEmpty(ssid)) {
                    Log.w(TAG, "can not get wifi ssid");
                    //标记设备未连接
                    deviceStateSP.edit().putBoolean("device_connected", false).commit();

                    dismissProgressDialog();
                    return;
                }

                // Example: returning from a LOCAL_FILE request runs onActivityResult, which sets
                // needTryConnect false, and then onResume, which takes the else branch and
                // restores true, so only that one resume skips the attempt.
                if (needTryConnect) { //判断是否需要主动尝试连接设备
                    tryConnectToDevice();
                } else { //不需要连接，恢复needTryConnect
                    needTryConnect = true;
                }
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterDeviceNotificationReceiver();

        //取消网络状态监听
        unregisterNetStateChangedReceiver();

        deviceStateSP.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        deviceStateSP = null;
    }

    //设备连接状态变化监听器
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only "device_connected" is forwarded here; a "playback_mode" change does not reach
            // onPlaybackModeChanged from this listener. The default of false matches
            // checkDeviceConnection.
            if (key.equalsIgnoreCase("device_connected")) {
                //执行设备连接状态变化回调
                boolean isConnected = sharedPreferences.getBoolean("device_connected", false);
                onDeviceConnectionStateChanged(isConnected);
            }
        }
    };

    //Wifi网络状态变化监听器
    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        // Used on API 21 and later, registered with a Wi-Fi-only request, so onAvailable and
        // onLost report a Wi-Fi network appearing or going away.
        @Override
        public void onAvailable(@NonNull Network network) {
            super.onAvailable(network);
            Log.i(TAG, String.format("wifi connection available, os v.%d", Build.VERSION.SDK_INT));
            onWifiStateChanged(true);
        }

        @Override
        public void onLost(@NonNull Network network) {
            super.onLost(network);
            Log.i(TAG, String.format("wifi connection lost, os v.%d", Build.VERSION.SDK_INT));
            onWifiStateChanged(false);
        }

        // Only logged; the stored connection flag is left unchanged.
        @Override
        public void onUnavailable() {
            super.onUnavailable();
            Log.i(TAG, String.format("wifi connection unavailable, os v.%d", Build.VERSION.SDK_INT));
        }
    };

    /**
     * Path for devices below API 21: reacts to the connectivity broadcast and turns a Wi-Fi
     * NetworkInfo into the same onWifiStateChanged calls the callback makes.
     */
    private BroadcastReceiver netStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                //网络状态发生变化
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (info == null) return;


                if ("WIFI".equals(info.getTypeName())) {
                    // Any Wi-Fi state other than CONNECTED, such as CONNECTING or DISCONNECTED,
                    // counts as unavailable.
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        Log.i(TAG, String.format("wifi connected, os v.%d", Build.VERSION.SDK_INT));
                        onWifiStateChanged(true);
                    } else {
                        Log.i(TAG, String.format("wifi new state: %s, os v.%d", info.getState(), Build.VERSION.SDK_INT));
                        onWifiStateChanged(false);
                    }
                } else if ("MOBILE".equals(info.getTypeName())) {
                    //手机网络状态发生变化，无需做什么
                }

            }
        }
    };

    /**
     * Picks the mechanism by API level; unregisterNetStateChangedReceiver makes the same choice,
     * so registration in onResume and removal in onPause stay paired.
     */
    private void registerNetStateChangedReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager cm = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE));
            // Removing the NOT_RESTRICTED, TRUSTED and NOT_VPN defaults leaves Wi-Fi transport as
            // the only requirement, so networks lacking those capabilities still match.
            NetworkRequest nr = new NetworkRequest.Builder()
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
            if (cm != null) {
                cm.registerNetworkCallback(nr, networkCallback);
            }
        } else {
            //注册广播接收器
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(netStateChangedReceiver, filter);
        }
    }

    //取消注册网络监听广播
    private void unregisterNetStateChangedReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager cm = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE));
            if (cm != null) {
                cm.unregisterNetworkCallback(networkCallback);
            }
        } else {
            unregisterReceiver(netStateChangedReceiver);
        }
    }

    /**
     * MESSAGE_TYPE selects the callback and MESSAGE_VALUE is passed through unchanged. Type names
     * match case-insensitively, but the ModeExchange value must be exactly "YES".
     */
    private BroadcastReceiver deviceNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("GEELY_DEVICE_NOTIFICATION")) {
                String messageType = intent.getStringExtra("MESSAGE_TYPE");
                String messageValue = intent.getStringExtra("MESSAGE_VALUE");
                Log.e(TAG, "DeviceNotificationReceiver in activity: "+messageType+", value: "+messageValue);
                if ("Lock".equalsIgnoreCase(messageType)) { //当前的 行车记录仪存储卡 记录状态
                    onRecStateChangedFromNotification(messageValue);
                } else if ("SDInfo".equalsIgnoreCase(messageType)) { //当前的存储卡状态 存储卡剩余空间等信息
                    onSDCardStateChangedFromNotification(messageValue);
                } else if ("Shutdown".equalsIgnoreCase(messageType)) { //设备关机
                    Toast.makeText(BaseConnectableActivity.this, R.string.ae_tips_device_shutdown, Toast.LENGTH_SHORT).show();
                    // Unlike the fragment, the activity records a shutdown in the preferences:
                    // connected goes false, which reaches onDeviceConnectionStateChanged through
                    // the listener, and playback mode goes false, both before the subclass hook
                    // runs.
                    deviceStateSP.edit().putBoolean("device_connected", false).commit(); //断开设备连接
                    deviceStateSP.edit().putBoolean("playback_mode", false).commit(); //发送未回放中通知
                    onShutdownMessageFromNotification(messageValue); //通知子类做处理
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
        // Registered in onResume and removed in onPause, so notifications sent while paused are
        // not delivered to this activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(deviceNotificationReceiver, filter);
    }

    private void unregisterDeviceNotificationReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceNotificationReceiver);
    }

    //子类一般通过重写该方法来处理逻辑
    protected boolean checkDeviceConnection() {
        // Reads only the stored flag, false if it was never written; onResume uses it to decide
        // whether a connection attempt is needed.
        return deviceStateSP.getBoolean("device_connected", false);
    }

    /**
     * The default only records a loss: Wi-Fi becoming available does not mark the device
     * connected, because that takes a successful tryConnectToDevice.
     */
    protected void onWifiStateChanged(boolean available) {
        if (!available) {
            deviceStateSP.edit().putBoolean("device_connected", false).commit();
        }
    }

    protected boolean isPlaybackMode() {
        // Returns true when the key has never been written.
        return deviceStateSP.getBoolean("playback_mode", true);
    }

    protected void setPlaybackMode(boolean playbackMode) {
        deviceStateSP.edit().putBoolean("playback_mode", playbackMode).commit();
    }

    /**
     * 尝试连接设备
     */
    public final void tryConnectToDevice() {

        // 这里尝试连接行车记录仪，如果连接成功，则更新shared property
        if (!NetUtil.bindProcessToWifiNet(this)) {
            // If binding fails, the attempt stops before any request is sent: the flag goes false
            // and any open dialog is closed.
            Log.w(TAG, "can not bind process to wifi net");
            deviceStateSP.edit().putBoolean("device_connected", false).commit();
            dismissProgressDialog();
            return;
        }
        // Each attempt uses a fresh observer. The dialog opens when it is subscribed; onComplete
        // marks the device connected and onError marks it disconnected, and both close the dialog
        // first. onNext values are ignored.
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            @Override
            protected void onStart() {
                super.onStart();
                showProgressDialog(R.string.ae_connect_to_device);
            }

            @Override
            public void onError(Throwable e) {
                dismissProgressDialog();
                deviceStateSP.edit().putBoolean("device_connected", false).commit();
            }

            @Override
            public void onComplete() {
                dismissProgressDialog();
                deviceStateSP.edit().putBoolean("device_connected", true).commit();
            }

            @Override
            public void onNext(Boolean aBoolean) {

            }
        };
        addDisposable(observer);
        //发送设置时间请求，请求成功即视为设备已连接
        Calendar ci = Calendar.getInstance();
        // Local time, with every field followed by '$', the last one too: year, month, day, hour,
        // minute, second. Locale.US keeps the digits ASCII whatever the phone's language.
        String currentTime = new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss$", Locale.US).format(ci.getTime());
        // For 9:05:07 in the morning, the time fields after year, month and day come out as
        // "09$05$07$".
        Log.d(TAG, "sync time param: "+currentTime);
        Map<String, String> map = new HashMap<>();
        map.put("value", currentTime);
        // Setting TimeSettings doubles as the connection probe. The call runs on the io scheduler
        // and the observer on the main thread, where the dialog and preference writes happen.
        NetClient.getInstance().getProtocol().property(UrlConstant.BASE_URL, "set", "TimeSettings", map)
                .map(responseBody -> {
                    String res = responseBody.string();
                    Log.d(TAG, "sync time result: "+res);
                    // An empty body throws, so the stream ends in onError and the device stays
                    // marked disconnected; any non-empty body counts as success.
                    if (TextUtils.isEmpty(res)) {
                        throw new Exception();
                    }
                    return true;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Keeps one dialog instance: an existing one is cancelled, retitled and shown again, so
     * repeated attempts never stack dialogs.
     */
    private void showProgressDialog(int resId) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        } else {
            progressDialog.cancel();
        }

        progressDialog.setTitle(resId);

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        // Does nothing when no dialog was ever created, so failure paths can call it whether or
        // not an attempt had started.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes leave needTryConnect true, so the next onResume tries to connect as
        // usual.
        if (requestCode == ComponentConstant.RequestCode.LOCAL_FILE
                || requestCode == ComponentConstant.RequestCode.GENERAL) {
            needTryConnect = false;
        }
    }

}

/*
 * Test screen whose two buttons, dispatched in onBtnClick, bind the whole process to a Wi-Fi
 * network and release it again. While bound, the process's network traffic uses that network
 * instead of the system default. networkCallback only logs when a network becomes available or is
 * lost.
 */
package com.valbenex.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.valbenex.R;

public class WifiTestActivity extends AppCompatActivity {
    private static final String TAG = WifiTestActivity.class.getSimpleName();
    private ConnectivityManager connectivityManager;//网络管理

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_test);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void onBtnClick(View view) {
        switch (view.getId()) {
            case R.id.btn_listen:
                listen();
                break;
            case R.id.btn_cancel:
                cancel();
                break;
            default:
                break;
        }
    }

    private void listen() {
        // Below API 23, listen does nothing. The loop binds the first network of type Wi-Fi that
        // it finds and then stops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network[] networks = connectivityManager.getAllNetworks();
            for (int i = 0; i < networks.length; i++) {
                System.out.print(networks[i].describeContents());
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(networks[i]);
                // getNetworkInfo can return null for a network that went away after getAllNetworks
                // returned.
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    Log.e(TAG, "find wifi net");
                    connectivityManager.bindProcessToNetwork(networks[i]);
                    break;
                }
            }
        }
    }

    private void cancel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Passing null clears the binding. Below API 23, the older static method does the
            // same.
            connectivityManager.bindProcessToNetwork(null);
        } else {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
    }

    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
            super.onAvailable(network);
            Log.e(TAG, "wifi connected");
        }

        @Override
        public void onLost(@NonNull Network network) {
            super.onLost(network);
            Log.e(TAG, "wifi lost");
        }
    };
}

package com.valbenex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

public class NetUtil {

    /**
     * Binds the process to the first Wi-Fi network, so requests reach the recorder even when that
     * network has no internet access. Returns false when there is no Wi-Fi network to bind to.
     */
    public static boolean bindProcessToWifiNet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        for (Network network : cm.getAllNetworks()) {
            NetworkInfo info = cm.getNetworkInfo(network);
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return cm.bindProcessToNetwork(network);
                }
                return ConnectivityManager.setProcessDefaultNetwork(network);
            }
        }
        return false;
    }
}

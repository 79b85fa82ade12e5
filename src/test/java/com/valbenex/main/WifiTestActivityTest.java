/*
 * Checks that WifiTestActivity's listen button binds the process to the Wi-Fi network and that its
 * cancel button clears the binding.
 */
package com.valbenex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;

import com.valbenex.AppHarness;
import com.valbenex.R;

import org.junit.Test;

public class WifiTestActivityTest extends AppHarness {

    @Test
    public void bindsTheProcessToTheWifiNetworkAndUnbinds() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network wifi = null;
        // The last network of type TYPE_WIFI is kept; if there is none, wifi stays null and the
        // first assertion expects no binding.
        for (Network network : cm.getAllNetworks()) {
            if (cm.getNetworkInfo(network).getType() == ConnectivityManager.TYPE_WIFI) {
                wifi = network;
            }
        }
        WifiTestActivity screen = start(WifiTestActivity.class, new Intent(app, WifiTestActivity.class));
        click(screen, R.id.btn_listen);
        assertEquals(wifi, cm.getBoundNetworkForProcess());
        click(screen, R.id.btn_cancel);
        assertNull(cm.getBoundNetworkForProcess());
    }
}

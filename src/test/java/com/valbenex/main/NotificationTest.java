/*
 * Each test sends key=value pushes through recorder.push and waits for the preview screen to show
 * their effect: the lock icon, the card label, or the disconnected banner with a toast and a false
 * "device_connected" flag. The second test measures how soon the album's progress dialog closes
 * after the tab switch.
 */
package com.valbenex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.valbenex.AppHarness;
import com.valbenex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The recorder's pushes reach the screens through DeviceNotificationService.
 */
public class NotificationTest extends AppHarness {

    @Test
    public void eachTypeReachesThePreview() {
        MainActivity main = launchConnected();
        recorder.push("Lock=HAND");
        waitFor("lock icon", () -> main.findViewById(R.id.ib_portrait_lock).getVisibility() == View.VISIBLE);
        recorder.push("SDInfo=ERROR");
        waitFor("card error", () -> card(main).equals(app.getString(R.string.ae_card_error)));
        recorder.push("SDInfo=NONE");
        waitFor("no card", () -> card(main).equals(app.getString(R.string.ae_card_none)));
        // With no card reported, the lock icon set by the earlier Lock=HAND push is hidden again.
        assertEquals(View.GONE, main.findViewById(R.id.ib_portrait_lock).getVisibility());
        // A shutdown push marks the recorder disconnected in both the view and the stored flag.
        recorder.push("Shutdown=YES");
        waitFor("not connected", () -> main.findViewById(R.id.rl_not_connected).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.ae_tips_device_shutdown), ShadowToast.getTextOfLatestToast());
        assertEquals(false, main.getSharedPreferences("device_state", 0).getBoolean("device_connected", true));
    }

    @Test
    public void modeExchangeClosesTheAlbumProgressDialog() {
        MainActivity main = launchConnected();
        // The dialog from the preview connection is kept so the album's new dialog can be told
        // apart from it.
        Dialog previewDialog = ShadowDialog.getLatestDialog();
        // Timing starts before the tab switch, so the 5 s bound covers the whole mode exchange.
        long shown = System.currentTimeMillis();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        waitFor("album dialog", () -> ShadowDialog.getLatestDialog() != previewDialog);
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("closed", () -> !progress.isShowing());
        // The fallback timer would close it only after 10 s.
        assertTrue(System.currentTimeMillis() - shown < 5000);
    }

    private static String card(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tv_portrait_card)).getText().toString();
    }
}

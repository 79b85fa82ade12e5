package com.valbenex.main;

import android.widget.TextView;

import com.valbenex.AppHarness;
import com.valbenex.R;

import org.junit.Test;

public class SmokeTest extends AppHarness {
    @Test
    public void starts() {
        MainActivity main = launchConnected();
        waitFor("card", () -> ((TextView) main.findViewById(R.id.tv_portrait_card)).getText().length() > 0);
        System.out.println("RES " + ((TextView) main.findViewById(R.id.tv_portrait_resolution)).getText());
        System.out.println("CARD " + ((TextView) main.findViewById(R.id.tv_portrait_card)).getText());
    }
}

/*
 * Shows the user guide, a bundled HTML page, in a WebView under the base class's title bar, with
 * JavaScript turned off and images loading automatically.
 */
package com.valbenex.main;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.valbenex.R;
import com.valbenex.base.BaseActivity;

public class UserGuideActivity extends BaseActivity {
    private WebView mWbUserGuide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide);
        initTitleBar(getString(R.string.ae_user_guide));

        mWbUserGuide = findViewById(R.id.wb_userguide);
        WebSettings webSetting = mWbUserGuide.getSettings();
        webSetting.setJavaScriptEnabled(false);
        webSetting.setLoadsImagesAutomatically(true);
        mWbUserGuide.loadUrl("file:///android_asset/userguide/userguide.html");
    }
}

/*
 * A settings screen that shows and clears the size of the GlideCache folder under the app's
 * external cache directory. onCreate fixes the folder path, and both onResume and each tap on the
 * clear row refresh the size text through getCacheSize and formatSizeToMB.
 */
package com.valbenex.main;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenex.R;
import com.valbenex.base.BaseActivity;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class GeneralActivity extends BaseActivity {
    private RelativeLayout rlClearCache;
    private TextView tvCacheSize;

    private String CACHE_DIR = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);

        initTitleBar(getString(R.string.ae_general_setting));
        // The path is set here, before onResume first reads the size.
        CACHE_DIR = getExternalCacheDir().getPath() + File.separator + "GlideCache";

        rlClearCache = findViewById(R.id.rl_clear_cache);
        tvCacheSize = findViewById(R.id.tv_cache_size);

        rlClearCache.setOnClickListener(onClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        tvCacheSize.setText(formatSizeToMB(getCacheSize()));
    }

    /**
     * This sums only the direct children, and a subfolder adds its own length rather than its
     * contents. A missing folder falls to the else branch, where length() is 0.
     */
    private long getCacheSize() {
        long size = 0;

        File file = new File(CACHE_DIR);

        if (file.isDirectory()) {
            File[] child = file.listFiles();
            if (child != null && child.length != 0) {
                for (File f : child) {
                    size += f.length();
                }
            }
        } else {
            size += file.length();
        }

        return size;
    }

    private String formatSizeToMB(long size) {
        // US symbols keep the '.' and ASCII digits that Double.valueOf reads back.
        DecimalFormat decimalFormat = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
        // For example, 1572864 bytes is 1.5 MB, which is formatted as "1.50", read back as 1.5 and
        // shown as "1.5MB". Zero bytes gives ".00" and then "0.0MB".
        Double mb = size / (1024 * 1024 * 1.0);
        return Double.valueOf(decimalFormat.format(mb)) + "MB";
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // clear cache
            File file = new File(CACHE_DIR);

            if (file.isDirectory()) {
                File[] child = file.listFiles();
                if (child != null && child.length != 0) {
                    for (File f : child) {
                        // Only the direct children are deleted; the size shown afterwards is read
                        // fresh from disk, so anything that was not removed still counts.
                        f.delete();
                    }
                }
            }

            tvCacheSize.setText(formatSizeToMB(getCacheSize()));
        }
    };
}

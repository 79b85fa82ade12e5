/*
 * Splash screen that waits two seconds, then opens MainActivity and finishes itself. When it is
 * launched with FLAG_ACTIVITY_BROUGHT_TO_FRONT, it finishes at once, with no layout and no
 * handler. The delayed jump runs through a static handler that refers to the activity only weakly.
 */
package com.valbenex.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import com.valbenex.R;
import com.valbenex.base.BaseActivity;

import java.lang.ref.WeakReference;

public class SplashActivity extends BaseActivity {
    private static final String TAG = SplashActivity.class.getSimpleName();

    private JumpHandler handler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing inside onCreate skips onResume, so handler stays null here. The null check in
        // onDestroy covers that case.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_splash);
        handler = new JumpHandler(SplashActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Queued on every resume, replacing one still pending, and cleared in onDestroy. When the
        // message fires, MainActivity opens after 2000 ms.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    private static class JumpHandler extends Handler {
        /**
         * Weak, so a pending message does not keep a destroyed activity in memory. handleMessage
         * does nothing once the activity is gone.
         */
        private WeakReference<SplashActivity> owner;

        private JumpHandler(SplashActivity owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            if (null != owner.get()) {
                owner.get().startActivity(new Intent(owner.get(), MainActivity.class));
                owner.get().finish();
            }
        }
    }
}

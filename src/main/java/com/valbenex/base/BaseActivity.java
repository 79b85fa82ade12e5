/*
 * Base activity that gives subclasses a CompositeDisposable tied to the lifecycle, a fullscreen
 * toggle on orientation change and a title-bar helper. The container is created in onCreate,
 * emptied on each onPause and disposed in onDestroy, after which addDisposable returns false.
 * Orientation changes reach onConfigurationChanged only when the activity handles those
 * configuration changes itself.
 */
package com.valbenex.base;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.valbenex.R;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class BaseActivity extends AppCompatActivity {

    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Stays null before onCreate and after onDestroy; addDisposable checks for both cases.
     */
    private CompositeDisposable disposables = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disposables = new CompositeDisposable();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (disposables != null) {
            // clear disposes the current subscriptions but keeps the container usable for ones
            // added after the next resume.
            disposables.clear();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (disposables != null) {
            // A disposed container refuses further adds, and setting the field to null makes
            // addDisposable return false.
            disposables.dispose();
            disposables = null;
        }

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any other orientation value leaves the window flags unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            onLandscapeOrientation();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            onPortraitOrientation();
        }
    }

    protected void onLandscapeOrientation() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Sets the fullscreen bit, and setAttributes applies the changed parameters to the window.
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(lp);
    }

    protected void onPortraitOrientation() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Clears only the fullscreen bit and keeps the other flags.
        lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(lp);
    }

    protected boolean addDisposable(Disposable disposable) {
        // Short-circuits, so add is never called on a null or disposed container.
        return disposables != null && !disposables.isDisposed() && disposables.add(disposable);
    }

    protected void initTitleBar(String title) {
        ImageButton ib = findViewById(R.id.ib_back);
        if (ib != null) {
            ib.setOnClickListener(v -> {
                // Subclasses get to run their hook before the activity finishes.
                beforeBackBtnPerformClick();
                finish();
            });
        }

        // Either view may be absent from the layout, and a missing one is simply skipped.
        TextView tvTitle = findViewById(R.id.tv_title);
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    /**
     * Does nothing by default; subclasses override it to act before the back button finishes the
     * activity.
     */
    protected void beforeBackBtnPerformClick() {

    }
}

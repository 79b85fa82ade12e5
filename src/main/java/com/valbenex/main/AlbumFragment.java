/*
 * Hosts the album screen: a tab strip and a ViewPager2 with three file pages (Normal, Event,
 * Photo), an edit button acting on the selected page, and an overlay shown while the device is not
 * connected. Each resume and each connection change runs doAfterConnectionCheck. When connected
 * but not in playback mode, it shows a progress dialog, arms a 10-second fallback dismiss and asks
 * the device to enter playback. Once in playback mode, it keeps the mode alive with periodic
 * heartbeat requests. Subscriptions are registered through addDisposable, and the periodic one is
 * also kept in a field so a new one replaces the old.
 */
package com.valbenex.main;

import android.Manifest;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.valbenex.R;
import com.valbenex.base.BaseFragment;
import com.valbenex.constant.MenuConstant;
import com.valbenex.constant.UrlConstant;
import com.valbenex.dialog.ProgressDialog;
import com.valbenex.model.NetClient;
import com.valbenex.permission.PermissionX;
import com.valbenex.view.OnEditStateChangedListener;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

public class AlbumFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = AlbumFragment.class.getSimpleName();
    private TabLayout tlPlayback;
    private ViewPager2 mViewPager;
    private TextView tvEdit;
    private RelativeLayout rlNoConnection;
    /**
     * Index i here is the page shown for tab i; the edit button, the pager callback and the
     * edit-state listener all look pages up by tab position.
     */
    private volatile List<BaseAlbumFileFragment> fragments = new ArrayList<>();
    private AlbumPagerAdapter albumPagerAdapter;
    private boolean editMode = false;
    private ProgressDialog progressDialog = null;
    /**
     * The running periodic heartbeat subscription, or null before the first; initHeartbeat
     * disposes it before starting another.
     */
    private Disposable heartbeat = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e(TAG, "onCreate");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView");
        return super.onCreateView(inflater, container, R.layout.fragment_album);
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.e(TAG, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.e(TAG, "onResume");

        // 是否获得了存取SD卡权限
        if (!PermissionX.isGranted(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Toast.makeText(getContext(), R.string.ae_no_permission, Toast.LENGTH_SHORT).show();
        }

        // Runs on every resume, so coming back to this screen re-enters playback mode or restarts
        // the heartbeat.
        boolean isConnected = checkDeviceConnection();
        doAfterConnectionCheck(isConnected);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");


    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e(TAG, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
    }

    @Override
    public void findView(View rootView) {
        tlPlayback = rootView.findViewById(R.id.tl_playback);
        mViewPager = rootView.findViewById(R.id.view_pager_album);
        tvEdit = rootView.findViewById(R.id.tv_edit);
        rlNoConnection = rootView.findViewById(R.id.rl_no_connection);
    }

    @Override
    public void initView(View rootView) {
        tvEdit.setOnClickListener(this);
        tlPlayback.addOnTabSelectedListener(onTabSelectedListener);
        mViewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        mViewPager.registerOnPageChangeCallback(onPageChangeCallback);
        // On first creation the adapter receives the list while it is still empty; initFragments
        // fills it afterwards and notifies the adapter.
        albumPagerAdapter = new AlbumPagerAdapter(getChildFragmentManager(), getLifecycle(), fragments);
        mViewPager.setAdapter(albumPagerAdapter);
        initFragments();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_edit:
                int fragPosition = tlPlayback.getSelectedTabPosition();
                // Skips a selected tab that has no matching page.
                if (fragPosition > fragments.size() -1) {
                    return;
                }

                BaseAlbumFileFragment fragment = fragments.get(fragPosition);

                if (fragment == null) {
                    return;
                }

                // The selected tab's own state is toggled. The label shows the cancel text while
                // editing.
                editMode = !fragment.isEditMode();
                fragment.setEditMode(editMode);

                if (editMode) {
                    tvEdit.setText(R.string.ae_cancel);
                } else {
                    tvEdit.setText(R.string.ae_edit);
                }
                break;
        }
    }

    /**
     * Tab taps move the pager here, while the page callback below selects the tab after a swipe,
     * so both stay on the same index.
     */
    private TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            mViewPager.setCurrentItem(tab.getPosition(), true);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    private ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            tlPlayback.selectTab(tlPlayback.getTabAt(position));

            // 切换page之后，判断新page的编辑状态
            if (fragments != null && position < fragments.size()) {
                if (fragments.get(position).isEditMode()) {
                    tvEdit.setText(R.string.ae_cancel);
                } else {
                    tvEdit.setText(R.string.ae_edit);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
        }
    };

    /**
     * Fallback for the progress dialog. Observable.empty completes at once, delay postpones that
     * completion by 10 seconds, and onComplete then dismisses the dialog on the main thread. A
     * mode-change notification may dismiss it sooner; dismissProgressDialog does nothing if the
     * dialog is already gone.
     */
    private void startDialogCancelDelayTask() {
        DisposableObserver observer = new DisposableObserver() {
            @Override
            public void onNext(Object value) {

            }

            @Override
            public void onError(Throwable e) {
                dismissProgressDialog();
            }

            @Override
            public void onComplete() {
                dismissProgressDialog();
            }
        };

        addDisposable(observer);

        // 10秒后关闭进度对话框
        Observable.empty()
                .delay(10, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Sends set Playback with value enter and records the device's answer through setPlaybackMode.
     * On success, the progress dialog stays open for the mode-change notification or the 10-second
     * fallback. A failed request closes the dialog and records false. onComplete starts the
     * heartbeat only if playback mode ended up on.
     */
    private void enterPlaybackMode() {
        Map<String, String> para = new HashMap<>();
        para.put("value", "enter");
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            @Override
            protected void onStart() {
                super.onStart();
            }

            @Override
            public void onNext(Boolean aBoolean) {
                setPlaybackMode(aBoolean);
            }

            @Override
            public void onError(Throwable e) {
                dismissProgressDialog();
                setPlaybackMode(false);
            }

            @Override
            public void onComplete() {
                if (isPlaybackMode()) {
                    initHeartbeat();
                }
            }
        };

        addDisposable(observer);

        NetClient.getInstance().getProtocol()
                .property(UrlConstant.BASE_URL, "set", "Playback", para)
                .map(new Function<ResponseBody, Boolean>() {
                    @Override
                    public Boolean apply(ResponseBody responseBody) throws Exception {
                        // string() reads the whole body and closes it, so the body is consumed
                        // once here.
                        String result = responseBody.string();
                        Log.e(TAG, "enter playback mode result: " + result);

                        // A reply counts as success only if it contains both "0" and "OK"
                        // anywhere. For example, a body with OK but no zero yields false, and so
                        // does an empty body.
                        if (!TextUtils.isEmpty(result)) {
                            return result.contains("0") && result.contains("OK");
                        }

                        return false;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    private void initFragments() {
        // A recreated view keeps the pages built the first time; the adapter already holds them.
        if (!fragments.isEmpty()) {
            return;
        }
        // Each page gets a dir_type argument naming its folder kind and the shared edit-state
        // listener.
        BaseAlbumFileFragment albumNormalFragment = new AlbumNormalFragment();
        albumNormalFragment.setOnEditStateChangedListener(onEditStateChangedListener);
        Bundle bundle = new Bundle();
        bundle.putString("dir_type", "Normal");
        albumNormalFragment.setArguments(bundle);
        fragments.add(albumNormalFragment);

        BaseAlbumFileFragment albumEventFragment = new AlbumEventFragment();
        albumEventFragment.setOnEditStateChangedListener(onEditStateChangedListener);
        Bundle bundle1 = new Bundle();
        bundle1.putString("dir_type", "Event");
        albumEventFragment.setArguments(bundle1);
        fragments.add(albumEventFragment);

        BaseAlbumFileFragment albumPhotoFragment = new AlbumImageFragment();
        albumPhotoFragment.setOnEditStateChangedListener(onEditStateChangedListener);
        Bundle bundle2 = new Bundle();
        bundle2.putString("dir_type", "Photo");
        albumPhotoFragment.setArguments(bundle2);
        fragments.add(albumPhotoFragment);

        // The adapter was attached while the list was empty; this notify tells the pager that the
        // page count grew from 0 to 3.
        albumPagerAdapter.setFragments(fragments);
        albumPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Sends one heartbeat at once; the reply is parsed, but every callback ignores it, so a
     * failure has no visible effect.
     */
    private void heartbeatOnce() {
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };

        addDisposable(observer);

        Map<String, String> para = new HashMap<>();
        para.put("value", "heartbeat");

        NetClient.getInstance().getProtocol()
                .property(UrlConstant.BASE_URL, "set", "Playback", para)
                .onTerminateDetach()
                .map(new Function<ResponseBody, Boolean>() {
                    @Override
                    public Boolean apply(ResponseBody responseBody) throws Exception {
                        String result = responseBody.string();

                        if (!TextUtils.isEmpty(result)) {
                            return result.contains("0") && result.contains("OK");
                        }

                        return false;
                    }
                })
                .onTerminateDetach()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Each call replaces the 5-second heartbeat stream, registered through addDisposable.
     */
    private void initHeartbeat() {
        // Sent first because Observable.interval emits its first tick only after one full
        // interval.
        heartbeatOnce();
        // Disposing the previous stream keeps a single periodic heartbeat when this runs again
        // from a resume or a connection change.
        if (heartbeat != null) {
            heartbeat.dispose();
        }
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };

        heartbeat = observer;
        addDisposable(observer);

        Map<String, String> para = new HashMap<>();
        para.put("value", "heartbeat");

        // Every tick sends one request. A failed request is skipped, and the next tick sends again.
        Observable.interval(MenuConstant.HEART_BEAT_INTERVAL, TimeUnit.SECONDS)
                .onTerminateDetach()
                .flatMap(new Function<Long, Observable<ResponseBody>>() {
                    @Override
                    public Observable<ResponseBody> apply(Long aLong) {
                        return NetClient.getInstance().getProtocol()
                                .property(UrlConstant.BASE_URL, "set", "Playback", para)
                                .onErrorResumeNext(Observable.<ResponseBody>empty());
                    }
                })
                .onTerminateDetach()
                .map(new Function<ResponseBody, Boolean>() {
                    @Override
                    public Boolean apply(ResponseBody responseBody) throws Exception {
                        String result = responseBody.string();

                        if (!TextUtils.isEmpty(result)) {
                            return result.contains("0") && result.contains("OK");
                        }

                        return false;
                    }
                })
                .onTerminateDetach()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void onDeviceConnectionStateChanged(boolean isConnection) {
        // A connection change reruns the same check as onResume.
        doAfterConnectionCheck(isConnection);
    }

    @Override
    public void onPlaybackModeChanged(boolean inPlaybackMode) {
    }

    @Override
    public void onDeviceModeChangeFinishNotification() {
        Log.e(TAG, "onDeviceModeChangeFinishNotification");
        // A finished mode change reported by the device closes the progress dialog ahead of the
        // 10-second fallback.
        dismissProgressDialog();
    }

    @Override
    public void onShutdownMessageFromNotification(String value) {
    }

    @Override
    public void onSDCardStateChangedFromNotification(String value) {
    }

    @Override
    public void onRecStateChangedFromNotification(String value) {
    }

    /**
     * Returns the page instances kept in the host's list instead of building new ones; the page
     * count follows that list's size.
     */
    static class AlbumPagerAdapter extends FragmentStateAdapter {
        private List<BaseAlbumFileFragment> fragments;

        AlbumPagerAdapter(@NonNull FragmentManager fragmentManager,
                          @NonNull Lifecycle lifecycle, List<BaseAlbumFileFragment> fragments) {
            super(fragmentManager, lifecycle);
            this.fragments = fragments;
        }

        void setFragments(List<BaseAlbumFileFragment> fragments) {
            this.fragments = fragments;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public int getItemCount() {
            return fragments.size();
        }
    }

    /**
     * A page reports an edit-state change here. The change is applied to the page of the selected
     * tab and mirrored on the edit button label.
     */
    private OnEditStateChangedListener onEditStateChangedListener = new OnEditStateChangedListener() {
        @Override
        public void modeChanged(boolean isEditMode) {
            int index = tlPlayback.getSelectedTabPosition();
            Log.e(TAG, "select file fragment position: " + index);

            if (index > fragments.size() -1) {
                return;
            }

            BaseAlbumFileFragment fragment = fragments.get(index);

            if (fragment == null) {
                return;
            }

            editMode = isEditMode;
            fragment.setEditMode(isEditMode);

            if (isEditMode) {
                tvEdit.setText(R.string.ae_cancel);
            } else {
                tvEdit.setText(R.string.ae_edit);
            }
        }

        @Override
        public void viewVisible(boolean isVisible) {
            // INVISIBLE hides the button but keeps its layout space.
            tvEdit.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    };

    /**
     * The dialog is created once and reused; its title is set again on each show.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
        }

        progressDialog.setTitle(R.string.ae_exit_playback_mode);
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * When disconnected, only the overlay is shown and no request is sent. When connected, the
     * overlay is removed. If playback mode is already on, only the heartbeat is restarted.
     * Otherwise the fallback timer is armed, then the dialog is shown, then the enter request is
     * sent.
     */
    private void doAfterConnectionCheck(boolean isConnection) {
        if (!isConnection) {
            rlNoConnection.setVisibility(View.VISIBLE);
        } else {
            rlNoConnection.setVisibility(View.GONE);

            if (isPlaybackMode()) {
                initHeartbeat();
            } else {
                startDialogCancelDelayTask();
                showProgressDialog();
                enterPlaybackMode();
            }
        }
    }

}

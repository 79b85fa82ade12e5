/*
 * The Me tab. It shows the app version, opens the download, general and setting screens, and keeps
 * a connected device in playback mode while the tab is resumed. On resume with a device connected,
 * it either sends an enter-playback request behind a progress dialog or, when already in playback
 * mode, starts heartbeats. The dialog closes on whichever comes first: the 10 s timer, a failed
 * request or the mode-change-finished notification. Network requests run on the io scheduler and
 * their results are handled on the main thread, and each observer is passed to addDisposable
 * before it subscribes.
 */
package com.valbenex.main;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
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

import com.valbenex.R;
import com.valbenex.base.BaseFragment;
import com.valbenex.constant.ComponentConstant;
import com.valbenex.constant.MenuConstant;
import com.valbenex.constant.UrlConstant;
import com.valbenex.dialog.ProgressDialog;
import com.valbenex.model.NetClient;
import com.valbenex.permission.PermissionX;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

public class MeFragment extends BaseFragment {
    private static final String TAG = MeFragment.class.getSimpleName();

    private RelativeLayout rlGeneral;   //常用
    private RelativeLayout rlSetting;   //设置
    private RelativeLayout rlDownload;  //下载
    private TextView tvVersionDate;       //版本号

    /**
     * Built on first show and reused afterwards; null until then.
     */
    private ProgressDialog progressDialog = null;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return super.onCreateView(inflater, container, R.layout.fragment_me);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The timer starts before the dialog is shown and the request is sent, so the dialog
        // closes after 10 s even if no response or notification ever arrives.
        if (this.checkDeviceConnection()) {
            if (!isPlaybackMode()) {
                startDialogCancelDelayTask();
                showProgressDialog();
                enterPlaybackMode();
            } else {
                initHeartbeat();
            }
        }
    }

    @Override
    public void findView(View view) {
        rlDownload = view.findViewById(R.id.rl_download);
        rlGeneral = view.findViewById(R.id.rl_general);
        rlSetting = view.findViewById(R.id.rl_setting);
        tvVersionDate = view.findViewById(R.id.tv_version_date);
    }

    @Override
    public void initView(View fragmentView) {
        // Relies on findView having already set these views.
        rlDownload.setOnClickListener(onClickListener);
        rlGeneral.setOnClickListener(onClickListener);
        rlSetting.setOnClickListener(onClickListener);
        try {
            // Example: versionName "1.2" with versionCode 5 shows "V 1.2_5". If the lookup throws,
            // the text is left as the layout set it.
            PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            tvVersionDate.setText("V " + pi.versionName + "_" + pi.versionCode);
        } catch (Exception e) {
            Log.e(TAG, "get version info catch an exception: " + e);
        }
    }

    /**
     * 10秒后关闭进度对话框
     */
    private void startDialogCancelDelayTask() {
        DisposableObserver<Object> disposableObserver = new DisposableObserver<Object>() {
            @Override
            protected void onStart() {
                super.onStart();
                Log.e(TAG, "startDialogCancelDelayTask onStart");
            }

            @Override
            public void onNext(Object o) {
                Log.e(TAG, "startDialogCancelDelayTask onNext");
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "startDialogCancelDelayTask onError");
                dismissProgressDialog();
            }

            @Override
            public void onComplete() {
                Log.e(TAG, "startDialogCancelDelayTask onComplete");
                dismissProgressDialog();
            }
        };
        addDisposable(disposableObserver);

        // empty() completes without emitting, so onNext never runs. delay holds that completion
        // for 10 s, and onComplete then closes the dialog if it is still showing.
        Observable.empty().delay(10, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(disposableObserver);
    }

    /**
     * 进入回放模式 *
     */
    private void enterPlaybackMode() {
        Map<String, String> params = new HashMap<>();
        // Same set/Playback call that heartbeats use, here with value=enter.
        params.put("value", "enter");

        DisposableObserver<Boolean> disposableObserver = new DisposableObserver<Boolean>() {
            // Keeps the last onNext value so that onComplete knows whether to start heartbeats.
            private boolean result;

            @Override
            protected void onStart() {
                super.onStart();
            }

            @Override
            public void onNext(Boolean result) {
                this.result = result;
                setPlaybackMode(result);
            }

            @Override
            public void onError(Throwable e) {
                // A failed request closes the dialog and marks playback mode off. A successful one
                // leaves the dialog open for the notification or the timer.
                dismissProgressDialog();
                setPlaybackMode(false);
            }

            @Override
            public void onComplete() {
                if (this.result) {
                    // Heartbeats start only after the device has confirmed the switch.
                    initHeartbeat();
                }
            }
        };
        addDisposable(disposableObserver);
        NetClient.getInstance().getProtocol()
                .property(UrlConstant.BASE_URL, "set", "Playback", params)
                .map(new Function<ResponseBody, Boolean>() {
                    @Override
                    public Boolean apply(ResponseBody responseBody) throws Exception {
                        String result = responseBody.string();
                        Log.e(TAG, "enter playback mode result: " + result);
                        // Success means a non-empty body containing both "0" and "OK". Example: "0
                        // OK" gives true, and "OK" alone gives false. string() reads the body on
                        // the io thread, because map runs before observeOn.
                        return !TextUtils.isEmpty(result) && result.contains("0") && result.contains("OK");
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(disposableObserver);
    }

    /**
     * 一次心跳
     */
    private void heartbeatOnce() {
        DisposableObserver<Boolean> disposableObserver = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean result) {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        };
        addDisposable(disposableObserver);

        Map<String, String> params = new HashMap<String, String>();
        params.put("value", "heartbeat");
        // onTerminateDetach drops the references between stages once the chain ends or is
        // disposed.
        NetClient.getInstance().getProtocol().property(UrlConstant.BASE_URL, "set", "Playback", params).onTerminateDetach()
                .map(new Function<ResponseBody, Boolean>() {
                    @Override
                    public Boolean apply(ResponseBody responseBody) throws Exception {
                        String result = responseBody.string();
                        return !TextUtils.isEmpty(result) && result.contains("0") && result.contains("OK");
                    }
                })
                .onTerminateDetach()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(disposableObserver);
    }

    /**
     * 初始化心跳 *
     */
    private void initHeartbeat() {
        // Sends one heartbeat right away, because interval emits its first tick only after one
        // full interval.
        heartbeatOnce();
        DisposableObserver<Boolean> disposableObserver = new DisposableObserver<Boolean>() {

            @Override
            public void onNext(Boolean result) {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        };
        addDisposable(disposableObserver);
        Map<String, String> params = new HashMap<String, String>();
        // The same map is sent on every tick and is not changed after this point.
        params.put("value", "heartbeat");
        // A heartbeat goes out every 5 s and results are ignored. A failed request is skipped, and
        // the next tick sends again. flatMap lets requests overlap when one takes longer than 5 s.
        Observable.interval(MenuConstant.HEART_BEAT_INTERVAL, TimeUnit.SECONDS)
                .onTerminateDetach()
                .flatMap(new Function<Long, ObservableSource<ResponseBody>>() {
                    @Override
                    public ObservableSource<ResponseBody> apply(Long i) throws Exception {
                        return NetClient.getInstance().getProtocol().property(UrlConstant.BASE_URL, "set", "Playback", params)
                                .onErrorResumeNext(Observable.<ResponseBody>empty());
                    }
                })
                .onTerminateDetach()
                .map(new Function<ResponseBody, Boolean>() {
                    @Override
                    public Boolean apply(ResponseBody responseBody) throws Exception {
                        // An exception thrown in this map ends the whole interval chain, because
                        // this stage comes after onErrorResumeNext. The observer's onError then
                        // ignores it.
                        String result = responseBody.string();
                        return !TextUtils.isEmpty(result) && result.contains("0") && result.contains("OK");
                    }
                }).onTerminateDetach()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(disposableObserver);
    }

    private View.OnClickListener onClickListener = v -> {
        switch (v.getId()) {
            case R.id.rl_download:
                // Permission is checked at tap time. Without read-storage access, only a toast is
                // shown.
                if (PermissionX.isGranted(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Intent intent = new Intent(getActivity(), LocalFileActivity.class);
                    // Started through the activity, so the result arrives in the activity's
                    // onActivityResult, not in this fragment.
                    getActivity().startActivityForResult(intent, ComponentConstant.RequestCode.LOCAL_FILE);
                } else {
                    Toast.makeText(getContext(), R.string.ae_no_permission_read_local_file, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.rl_general:
                Intent generalIntent = new Intent(getActivity(), GeneralActivity.class);
                getActivity().startActivityForResult(generalIntent, ComponentConstant.RequestCode.GENERAL);
                break;
            case R.id.rl_setting:
                // Settings need both a connected device and playback mode. Each missing condition
                // shows its own message.
                if (MeFragment.this.checkDeviceConnection()) {
                    if (MeFragment.this.isPlaybackMode()) {
                        Intent settingIntent = new Intent(getActivity(), SettingActivity.class);
                        getActivity().startActivityForResult(settingIntent, ComponentConstant.RequestCode.SETTING);
                    } else {
                        Toast.makeText(getActivity(), R.string.ae_tips_setting_device_state, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.ae_connect_first, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    };

    private void showProgressDialog() {
        if (progressDialog == null) {
            // Built with the fragment's context on first use. The title is set again on every
            // show.
            progressDialog = new ProgressDialog(MeFragment.this.getContext());
        }
        progressDialog.setTitle(R.string.ae_exit_playback_mode);
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        // The checks let the timer, a failed request and the notification each call this, in any
        // order, without a second dismiss.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDeviceConnectionStateChanged(boolean state) {

    }

    @Override
    public void onPlaybackModeChanged(boolean state) {
    }

    @Override
    public void onRecStateChangedFromNotification(String result) {

    }

    @Override
    public void onDeviceModeChangeFinishNotification() {
        Log.e(TAG, "onDeviceModeChangeFinishNotification");
        // One of the three paths that close the progress dialog.
        this.dismissProgressDialog();
    }

    @Override
    public void onShutdownMessageFromNotification(String result) {

    }

    @Override
    public void onSDCardStateChangedFromNotification(String result) {

    }
}

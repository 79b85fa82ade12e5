/*
 * Drives the camera preview screen for a device reached over Wi-Fi: it plays a fixed RTSP live
 * stream, shows portrait or landscape controls, and sends capture, record and microphone commands
 * through NetClient. Every connect runs one chain of requests: it leaves playback mode, starts the
 * player, reads the camera menu (resolution, card state, mic switch), reads the recording status,
 * and may restart recording if the stored last state says it was on. The current state lives in
 * fields that are shared by both orientation layouts, the request callbacks and the push
 * notifications. Every orientation change redraws the visible controls from these fields. Each
 * device command is accepted only when its reply text contains both "0" and "OK".
 */
package com.valbenex.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valbenex.R;
import com.valbenex.base.BaseConnectableActivity;
import com.valbenex.base.BaseFragment;
import com.valbenex.constant.MenuConstant.SDCardStateInt;
import com.valbenex.constant.MenuConstant.SwitchStateInt;
import com.valbenex.constant.UrlConstant;
import com.valbenex.dialog.ProgressDialog;
import com.valbenex.model.NetClient;
import com.valbenex.utils.ScreenUtil;
import com.jallaza.player.XLiveVideoView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The connection, orientation and notification hooks it overrides come from BaseFragment. It also
 * uses the base's device-state store (deviceStateSP), addDisposable, checkDeviceConnection,
 * setDeviceConnection and setPlaybackMode.
 */
public class PreviewFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = PreviewFragment.class.getSimpleName();

    private XLiveVideoView liveView;
    /**
     * Holds the device's recording state as last read or as reported by a notification. Request
     * callbacks write it on the main thread, and orientation changes read it to choose whether the
     * dot animates.
     */
    private volatile boolean isRecording = false;
    /**
     * Holds the upper-cased Videores value from the camera menu. It is null when the menu has no
     * such key, and both resolution labels stay hidden while it is empty.
     */
    private volatile String videoResolution = null;
    /**
     * Capture and record are refused while the state is UNKNOWN or NONE.
     */
    private volatile int sdcardState = SDCardStateInt.UNKNOWN;
    /**
     * NONE means the device reported no MicSwitch value, and the mic buttons are hidden.
     */
    private volatile int audioRec = SwitchStateInt.NONE;

    /**
     * This is the fixed stream address that initMediaPlayer hands to the live view each time the
     * connect chain succeeds.
     */
    private final String PLAY_URL = "rtsp://203.0.113.1/liveRTSP/v1";

    private RelativeLayout mRlPortraitTitleBar;
    private RelativeLayout mRlPortraitToolbar;
    private ImageButton mIbPortraitMic;
    private ImageButton mIbPortraitZoom;
    private RelativeLayout mRlPortraitConnected;
    private Button mBtnPortraitCapture;
    private Button mBtnPortraitRecord;
    private RelativeLayout mRlNotConnected;
    private Button mBtnReconnect;
    private RelativeLayout mRlLandscapeTitleBar;
    private ImageButton mIbLandscapeBack;
    private RelativeLayout mRlLandscapeToolbar;
    private ImageButton mIbLandscapeMic;
    private ImageButton mIbLandscapeZoom;
    private LinearLayout mLlLandscapeConnected;
    private ImageButton mIbLandscapeCapture;
    private ImageButton mIbLandscapeRecord;
    private ImageButton mIbPortraitLock;
    private ImageButton mIbLandscapeLock;
    private Button mBtnPlay;
    private ImageView mIvCover;
    private TextView mTvUserGuide;
    private ImageView mIvPortraitRecordingDot;
    private TextView mTvPortraitRecord;
    private TextView mTvPortraitResolution;
    private TextView mTvPortraitCard;
    private ImageView mIvLandscapeRecordingDot;
    private TextView mTvLandscapeRecord;
    private TextView mTvLandscapeResolution;
    private TextView mTvLandscapeCard;

    /**
     * Created lazily on first use and then reused, so only one dialog instance exists and each new
     * title replaces the old one.
     */
    private ProgressDialog progressDialog = null;

    /**
     * One shared animation object. startRecordingAnim creates it once and reuses it for both the
     * portrait and landscape dots.
     */
    private AlphaAnimation recordingBreathAnim = null;

    private TextView mTvUserGuide1;

    /**
     * Set by lock notifications and cleared whenever recording stops, the connection drops, the
     * card is removed or the camera shuts down. Orientation handlers read it to show or hide the
     * lock icon.
     */
    private boolean isRecLock = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates fragment_preview. initView dereferences the fields that findView
        // fills, so findView must run before initView.
        return super.onCreateView(inflater, container, R.layout.fragment_preview);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");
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
        // Each time the screen resumes, the connection is checked again, so a connected device
        // goes through the full exit-playback-mode chain and its player is started anew.
        doAfterConnectionCheck(checkDeviceConnection());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here pairs with the restart in onResume's connect chain. release in onDestroy
        // comes only once, at the end.
        liveView.stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        liveView.release();
    }

    /**
     * Starts true to match the portrait layout that initView sets up. The orientation handlers
     * keep it current, and most UI updates touch only the controls of the current orientation.
     */
    private boolean isPortrait = true;
    @Override
    protected void onPortraitOrientation() {
        super.onPortraitOrientation();
        Log.e(TAG, "onPortraitOrientation");
        isPortrait = true;
        mRlPortraitTitleBar.setVisibility(View.VISIBLE);
        mRlPortraitToolbar.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(videoResolution)) {
            mTvPortraitResolution.setVisibility(View.VISIBLE);
            mTvPortraitResolution.setText(videoResolution);
        }
        mIbPortraitLock.setVisibility(isRecLock ? View.VISIBLE : View.GONE);
        // When audioRec is NONE the mic button is hidden. Otherwise the pressed or normal icon
        // reflects ON or OFF.
        if (audioRec == SwitchStateInt.NONE) {
            mIbPortraitMic.setVisibility(View.GONE);
        } else {
            mIbPortraitMic.setVisibility(View.VISIBLE);
            int audiorecsrc = audioRec == SwitchStateInt.ON ? R.mipmap.ae_preview_btn_audio_p : R.mipmap.ae_preview_btn_audio_n;
            mIbPortraitMic.setImageResource(audiorecsrc);
        }
        mTvPortraitCard.setVisibility(View.VISIBLE);
        mRlPortraitConnected.setVisibility(View.VISIBLE);

        // The landscape recording dot and its text are hidden here as well, because
        // startRecordingAnim below only brings back the portrait dot.
        mIbLandscapeLock.setVisibility(View.GONE);
        mIbLandscapeMic.setVisibility(View.GONE);
        mRlLandscapeTitleBar.setVisibility(View.GONE);
        mIvLandscapeRecordingDot.setVisibility(View.GONE);
        mTvLandscapeRecord.setVisibility(View.GONE);
        mRlLandscapeToolbar.setVisibility(View.GONE);
        mTvLandscapeResolution.setVisibility(View.GONE);
        mTvLandscapeCard.setVisibility(View.GONE);
        mLlLandscapeConnected.setVisibility(View.GONE);

        // Integer arithmetic gives a 16:9 height from the screen width. For example, 1080 px gives
        // 1080 * 9 / 16 = 9720 / 16 = 607, with the fraction dropped.
        int surfaceViewHeight = ScreenUtil.getScreenWidth(getActivity()) * 9 / 16;
        RelativeLayout.LayoutParams coverLp = (RelativeLayout.LayoutParams) mIvCover.getLayoutParams();
        coverLp.height = surfaceViewHeight;
        mIvCover.setLayoutParams(coverLp);
        liveView.onPortraitOrientation();

        // The animation is restarted on the newly visible dot, because stopRecordingAnim and
        // startRecordingAnim act only on the dot of the current orientation.
        if (isRecording) {
            startRecordingAnim();
        } else {
            stopRecordingAnim();
        }
    }

    @Override
    protected void onLandscapeOrientation() {
        super.onLandscapeOrientation();
        Log.e(TAG, "onLandscapeOrientation");
        isPortrait = false;
        // The order mirrors onPortraitOrientation: portrait controls are hidden first, then
        // landscape controls are rebuilt from the shared state fields.
        mIbPortraitLock.setVisibility(View.GONE);
        mIbPortraitMic.setVisibility(View.GONE);
        mRlPortraitTitleBar.setVisibility(View.GONE);
        mRlPortraitToolbar.setVisibility(View.GONE);
        mTvPortraitResolution.setVisibility(View.GONE);
        mTvPortraitCard.setVisibility(View.GONE);
        mRlPortraitConnected.setVisibility(View.GONE);

        mRlLandscapeTitleBar.setVisibility(View.VISIBLE);
        mRlLandscapeToolbar.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(videoResolution)) {
            mTvLandscapeResolution.setVisibility(View.VISIBLE);
            mTvLandscapeResolution.setText(videoResolution);
        }
        if (audioRec == SwitchStateInt.NONE) {
            mIbLandscapeMic.setVisibility(View.GONE);
        } else {
            mIbLandscapeMic.setVisibility(View.VISIBLE);
            int audiorecsrc = audioRec == SwitchStateInt.ON ? R.mipmap.ae_preview_btn_audio_p : R.mipmap.ae_preview_btn_audio_n;
            mIbLandscapeMic.setImageResource(audiorecsrc);
        }
        // The portrait dot is not touched here; the block below handles only the landscape dot and
        // its text.
        mIbLandscapeLock.setVisibility(isRecLock ? View.VISIBLE : View.GONE);
        mTvLandscapeCard.setVisibility(View.VISIBLE);
        mLlLandscapeConnected.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams coverLp = (RelativeLayout.LayoutParams) mIvCover.getLayoutParams();
        // In landscape the cover fills the parent's height.
        coverLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mIvCover.setLayoutParams(coverLp);
        liveView.onLandscapeOrientation();

        if (isRecording) {
            startRecordingAnim();
        } else {
            stopRecordingAnim();
        }
    }

    @Override
    public void findView(View view) {
        // Only looks up views. Note that the landscape zoom button's id is btn_landscape_zoom,
        // which onClick handles together with the landscape back button.
        mRlPortraitTitleBar = view.findViewById(R.id.rl_portrait_titlebar);
        mTvUserGuide = view.findViewById(R.id.tv_user_guide);
        mRlPortraitToolbar = view.findViewById(R.id.rl_portrait_toolbar);
        mIvPortraitRecordingDot = view.findViewById(R.id.iv_portrait_record_dot);
        mTvPortraitRecord = view.findViewById(R.id.tv_portrait_record);
        mTvPortraitResolution = view.findViewById(R.id.tv_portrait_resolution);
        mTvPortraitCard = view.findViewById(R.id.tv_portrait_card);
        mIbPortraitLock = view.findViewById(R.id.ib_portrait_lock);
        mIbPortraitMic = view.findViewById(R.id.ib_portrait_voice);
        mIbPortraitZoom = view.findViewById(R.id.ib_portrait_zoom);
        mRlPortraitConnected = view.findViewById(R.id.rl_portrait_connected);
        mBtnPortraitCapture = view.findViewById(R.id.btn_portrait_capture);
        mBtnPortraitRecord = view.findViewById(R.id.btn_portrait_record);

        mRlNotConnected = view.findViewById(R.id.rl_not_connected);
        mBtnReconnect = view.findViewById(R.id.btn_connect_wifi);
        mTvUserGuide1 = view.findViewById(R.id.tv_user_guide1);

        mRlLandscapeTitleBar = view.findViewById(R.id.rl_landscape_titlebar);
        mIbLandscapeBack = view.findViewById(R.id.ib_landscape_back);
        mIvLandscapeRecordingDot = view.findViewById(R.id.iv_landscape_record_dot);
        mTvLandscapeRecord = view.findViewById(R.id.tv_landscape_record);
        mRlLandscapeToolbar = view.findViewById(R.id.rl_landscape_toolbar);
        mTvLandscapeResolution = view.findViewById(R.id.tv_landscape_resolution);
        mTvLandscapeCard = view.findViewById(R.id.tv_landscape_card);
        mIbLandscapeLock = view.findViewById(R.id.ib_landscape_lock);
        mIbLandscapeMic = view.findViewById(R.id.ib_landscape_voice);
        mIbLandscapeZoom = view.findViewById(R.id.btn_landscape_zoom);
        mLlLandscapeConnected = view.findViewById(R.id.ll_landscape_connected);
        mIbLandscapeCapture = view.findViewById(R.id.ib_landscape_capture);
        mIbLandscapeRecord = view.findViewById(R.id.ib_landscape_record);

        mBtnPlay = view.findViewById(R.id.camera_play);
        mIvCover = view.findViewById(R.id.surface_cover);
        liveView = view.findViewById(R.id.live_videoview);
    }

    @Override
    public void initView(View view) {
        // Every button is routed to this fragment's onClick. The two lock icons get no listener
        // and only display state.
        mTvUserGuide.setOnClickListener(this);
        mTvUserGuide1.setOnClickListener(this);
        mIbPortraitMic.setOnClickListener(this);
        mIbPortraitZoom.setOnClickListener(this);
        mBtnPortraitCapture.setOnClickListener(this);
        mBtnPortraitRecord.setOnClickListener(this);
        mIbLandscapeBack.setOnClickListener(this);
        mIbLandscapeMic.setOnClickListener(this);
        mIbLandscapeZoom.setOnClickListener(this);
        mIbLandscapeCapture.setOnClickListener(this);
        mIbLandscapeRecord.setOnClickListener(this);
        mBtnPlay.setOnClickListener(this);
        mBtnReconnect.setOnClickListener(this);

        // The same 16:9 height is computed again from the screen width, as in
        // onPortraitOrientation.
        int surfaceViewHeight = ScreenUtil.getScreenWidth(getActivity()) * 9 / 16;
        // This sets the initial portrait sizing; rotation later adjusts only the cover directly and
        // leaves the live view to its own handlers.
        liveView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, surfaceViewHeight));
        mIvCover.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, surfaceViewHeight));

    }

    @Override
    public void onClick(View view) {
        // Device actions check the connection first, so a disconnected device causes no request.
        // The two user-guide links and the two return-to-portrait buttons skip that check.
        switch (view.getId()) {
            case R.id.tv_user_guide:
            case R.id.tv_user_guide1:
                startActivity(new Intent(getContext(), UserGuideActivity.class));
                break;
            case R.id.ib_portrait_voice:
            case R.id.ib_landscape_voice:
                // The mic can't be switched while recording. In that case the user gets a toast
                // and no request is sent.
                if (!checkDeviceConnection()) {
                    return;
                }
                if (isRecording) {
                    Toast.makeText(getContext(), R.string.ae_tips_recording, Toast.LENGTH_SHORT).show();
                    return;
                }
                setAudioRecordingState();
                break;
            case R.id.ib_portrait_zoom:
                if (!checkDeviceConnection()) {
                    return;
                }
                // Only the orientation is requested here. The layout switch happens when the base
                // class calls onLandscapeOrientation.
                forceSetLandscapeOrientation();
                break;
            case R.id.btn_portrait_capture:
            case R.id.ib_landscape_capture:
                if (!checkDeviceConnection()) {
                    return;
                }
                // Capture and record are refused when no card is present or the card state is
                // unknown. A card in the error state is still allowed.
                if (sdcardState == SDCardStateInt.NONE || sdcardState == SDCardStateInt.UNKNOWN) {
                    Toast.makeText(getActivity(), R.string.ae_tips_check_sdcard, Toast.LENGTH_SHORT).show();
                    return;
                }
                takePicture();
                break;
            case R.id.btn_portrait_record:
            case R.id.ib_landscape_record:
                if (!checkDeviceConnection()) {
                    return;
                }
                if (sdcardState == SDCardStateInt.NONE || sdcardState == SDCardStateInt.UNKNOWN) {
                    Toast.makeText(getActivity(), R.string.ae_tips_check_sdcard, Toast.LENGTH_SHORT).show();
                    return;
                }
                setRecordingState();
                break;
            case R.id.btn_connect_wifi:
                // With Wi-Fi connected, the host activity is asked to connect if it is a
                // BaseConnectableActivity. Otherwise the system Wi-Fi picker is opened by its
                // intent action.
                if (checkWifi()) {
                    if (getActivity() instanceof BaseConnectableActivity) {
                        ((BaseConnectableActivity) getActivity()).tryConnectToDevice();
                    }
                } else {
                    startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                }
                break;
            case R.id.ib_landscape_back:
            case R.id.btn_landscape_zoom:
                // Both landscape buttons go back to portrait with no connection check, so the user
                // can leave landscape even after a disconnect.
                forceSetPortraitOrientation();
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when there is no context or no ConnectivityManager, so the reconnect path is
     * still tried. Returns false when no Wi-Fi network info exists at all.
     */
    private boolean checkWifi() {
        if (getContext() == null) {
            return true;
        }
        ConnectivityManager connect = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connect == null) {
            return true;
        }
        NetworkInfo wifi = connect.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null) {
            return wifi.isConnected();
        }
        return false;
    }

    /**
     * This shared entry point runs for onResume and for connection-change callbacks. A disconnect
     * clears the lock and stops the player. A connect starts the chain: exit playback mode, start
     * the player, read the menu, then read the recording state.
     */
    private void doAfterConnectionCheck(boolean isConnected) {
        if (!isConnected) {
            isRecLock = false;
            liveView.stop();

            // In portrait the not-connected panel covers the preview. In landscape only the
            // capture and record controls are hidden, and that panel is not shown.
            if (isPortrait) {
                mIbPortraitLock.setVisibility(View.GONE);
                mRlNotConnected.setVisibility(View.VISIBLE);
            } else {
                mIbLandscapeLock.setVisibility(View.GONE);
                mLlLandscapeConnected.setVisibility(View.GONE);
            }
        } else {
            // The 10-second dismiss timer starts before the dialog is shown and before the request
            // is sent. If the chain never dismisses the dialog, the timer still closes it.
            startDialogCancelDelayTask();
            showProgressDialog(R.string.ae_exit_playback_mode);

            exitPlaybackMode();
        }
    }

    /**
     * Acts as a fallback timeout for the progress dialog: it dismisses the dialog 10 seconds after
     * the call, whatever happened to the request in the meantime.
     */
    private void startDialogCancelDelayTask() {
        DisposableObserver<Object> observer = new DisposableObserver<Object>() {
            @Override
            public void onNext(Object o) {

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
        // The empty source has no items, so delay only postpones its completion signal. onComplete
        // then runs on the main thread after 10 seconds and dismisses the dialog.
        Observable.empty()
                .delay(10, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Asks the device to leave playback mode. On success it starts the live player and the
     * device-state queries. On failure it marks the device disconnected and shows the disconnected
     * controls.
     */
    private void exitPlaybackMode() {
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            @Override
            public void onError(Throwable e) {
                // Any error here, such as a network failure or an empty reply, is treated as a
                // lost connection, so the not-connected UI is shown.
                Log.e(TAG, "exit playback mode throw exception: " + e);
                setPlaybackMode(false);
                dismissProgressDialog();
                setDeviceConnection(false);
                if (isPortrait) {
                    mRlNotConnected.setVisibility(View.VISIBLE);
                } else {
                    mLlLandscapeConnected.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNext(Boolean aBoolean) { }

            @Override
            public void onComplete() {
                // The boolean from map is not checked, so any non-empty reply reaches this point.
                // The progress dialog is not dismissed here; the 10-second timer, a mode-change
                // notification or a later failed request dismisses it.
                setPlaybackMode(false);
                if (isPortrait) {
                    mIvCover.setVisibility(View.GONE);
                    mRlNotConnected.setVisibility(View.GONE);
                } else {
                    mLlLandscapeConnected.setVisibility(View.VISIBLE);
                }

                // The player starts before the menu query returns, so video can appear while the
                // labels are still loading.
                initMediaPlayer();
                getDeviceState();
            }

            @Override
            protected void onStart() {
                super.onStart();
            }
        };
        addDisposable(observer);

        Map<String, String> params = new HashMap<>();
        params.put("value", "exit");
        // The request sends value=exit for the Playback property. After the reply arrives, delay
        // holds it for one more second before map and the observer see it.
        NetClient.getInstance().getProtocol()
                .property(UrlConstant.BASE_URL, "set", "Playback", params)
                .delay(1, TimeUnit.SECONDS)
                .map(responseBody -> {
                    String res = responseBody.string();
                    if (!TextUtils.isEmpty(res)) {
                        // For example, the reply "0\nOK\n" maps to true, and "1\nERR\n" maps to
                        // false. An empty reply throws and goes to onError.
                        return res.contains("0") && res.contains("OK");
                    }
                    throw new Exception();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * The animation fades alpha from 0 to 1 over 1000 ms and reverses forever, so one full pulse
     * takes 2 seconds. Portrait shows only the dot; landscape also shows the recording text.
     */
    private void startRecordingAnim() {
        if (recordingBreathAnim == null) {
            recordingBreathAnim = new AlphaAnimation(0.0f, 1.0f);
            recordingBreathAnim.setDuration(1000);
            recordingBreathAnim.setRepeatCount(AlphaAnimation.INFINITE);
            recordingBreathAnim.setRepeatMode(AlphaAnimation.REVERSE);
        }
        if (isPortrait) {
            mIvPortraitRecordingDot.setVisibility(View.VISIBLE);
            mIvPortraitRecordingDot.startAnimation(recordingBreathAnim);
        } else {
            mIvLandscapeRecordingDot.setVisibility(View.VISIBLE);
            mTvLandscapeRecord.setVisibility(View.VISIBLE);
            mIvLandscapeRecordingDot.startAnimation(recordingBreathAnim);
        }
    }

    /**
     * In portrait the dot becomes INVISIBLE, so it keeps its layout space. In landscape both the
     * dot and the text become GONE.
     */
    private void stopRecordingAnim() {
        if (isPortrait) {
            mIvPortraitRecordingDot.clearAnimation();
            mIvPortraitRecordingDot.setVisibility(View.INVISIBLE);
        } else {
            mIvLandscapeRecordingDot.clearAnimation();
            mIvLandscapeRecordingDot.setVisibility(View.GONE);
            mTvLandscapeRecord.setVisibility(View.GONE);
        }
    }

    /**
     * Reads whether the device is recording. isSetOpe is true after a record command and false
     * during the connect chain. Only the connect chain compares the result with the stored last
     * state.
     */
    private void getRecordingState(boolean isSetOpe) {
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(@NonNull Boolean aBoolean) {
                if (isSetOpe) {
                    if (isRecording && !aBoolean) {
                        isRecording = false;
                    } else if (!isRecording && aBoolean) {
                        isRecording = true;
                    }
                }
                // In every case the field ends up equal to the reply, so the isSetOpe branch above
                // leaves no extra effect.
                isRecording = aBoolean;
            }

            @Override
            public void onError(@NonNull Throwable e) {
                dismissProgressDialog();
                // On failure the stored state is overwritten with the fragment's current value,
                // which has not changed.
                deviceStateSP.edit().putBoolean("device_last_record_state", isRecording).commit();
            }

            @Override
            public void onComplete() {
                // The dialog is dismissed only for record commands. The connect chain's dialog is
                // left to the 10-second timer.
                if (isSetOpe) {
                    dismissProgressDialog();
                }
                if (isRecording) {
                    startRecordingAnim();
                } else {
                    stopRecordingAnim();
                    isRecLock = false;
                    if (isPortrait) {
                        mIbPortraitLock.setVisibility(View.GONE);
                    } else {
                        mIbLandscapeLock.setVisibility(View.GONE);
                    }
                }
                // On the first connect the current state is simply saved. Later, if the stored
                // state is true but the device is idle, recording is started again. For example:
                // stored true, reply without "Recording", so setRecordingState runs, and its
                // follow-up getRecordingState(true) saves the new state.
                if (!isSetOpe) {
                    if (!deviceStateSP.contains("device_last_record_state")) {
                        deviceStateSP.edit().putBoolean("device_last_record_state", isRecording).commit();
                    } else {
                        boolean lastState = deviceStateSP.getBoolean("device_last_record_state", true);
                        Log.e(TAG, "last recording state: " + lastState + ", current record state: " + isRecording);
                        // resume recording if the device was recording last time
                        if (lastState && !isRecording) {
                            setRecordingState();
                        }
                    }
                } else {
                    deviceStateSP.edit().putBoolean("device_last_record_state", isRecording).commit();
                }
            }
        };
        addDisposable(observer);
        NetClient.getInstance().getProtocol()
                .property(UrlConstant.BASE_URL, "get", "Camera.Preview.MJPEG.status.*", Collections.emptyMap())
                .map(responseBody -> {
                    String res = responseBody.string();
                    Log.e(TAG, "get mode and status result: " + res);
                    if (!TextUtils.isEmpty(res) && res.contains("0") && res.contains("OK")) {
                        return res.contains("Recording");
                    }
                    throw new Exception();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Reads the camera menu, then applies the resolution, card state and mic switch to both
     * layouts. Once that is done, it goes on to getRecordingState(false).
     */
    private void getDeviceState() {
        DisposableObserver<Map<String, String>> observer = new DisposableObserver<Map<String, String>>() {
            Map<String, String> result = new HashMap<>();
            @Override
            public void onNext(@NonNull Map<String, String> stringStringMap) {
                result = stringStringMap;
            }

            @Override
            public void onError(@NonNull Throwable e) {
                dismissProgressDialog();
            }

            @Override
            public void onComplete() {
                // When the reply could not be parsed, nothing is updated and the recording-state
                // query is skipped. onError has already dismissed the dialog in the failure path.
                if (result == null || result.isEmpty()) {
                    return;
                }
                // The parser stores keys in upper case, so the lookups use "VIDEORES", "SDINFO"
                // and "MICSWITCH".
                if (result.containsKey("Videores".toUpperCase())) {
                    videoResolution = result.get("Videores".toUpperCase());
                } else {
                    videoResolution = null;
                }
                // Both labels receive the new text, but only the current orientation's label is
                // made visible. onLandscapeOrientation and onPortraitOrientation show the other
                // label from videoResolution later.
                if (TextUtils.isEmpty(videoResolution)) {
                    mTvPortraitResolution.setVisibility(View.GONE);
                    mTvLandscapeResolution.setVisibility(View.GONE);
                } else {
                    mTvPortraitResolution.setText(videoResolution);
                    mTvLandscapeResolution.setText(videoResolution);
                    if (isPortrait) {
                        mTvPortraitResolution.setVisibility(View.VISIBLE);
                    } else {
                        mTvLandscapeResolution.setVisibility(View.VISIBLE);
                    }
                }
                if (result.containsKey("SDInfo".toUpperCase())) {
                    String sd = result.get("SDInfo".toUpperCase());
                    if (!TextUtils.isEmpty(sd)) {
                        // Values arrive upper-cased, for example "NORMAL". "Full" matches an empty
                        // branch, so sdcardState keeps its previous value. Any other non-empty
                        // value gives UNKNOWN.
                        if (sd.equalsIgnoreCase("Normal")) {
                            sdcardState = SDCardStateInt.NORMAL;
                        } else if (sd.equalsIgnoreCase("None")) {
                            sdcardState = SDCardStateInt.NONE;
                        } else if (sd.equalsIgnoreCase("Error")) {
                            sdcardState = SDCardStateInt.ERROR;
                        } else if (sd.equalsIgnoreCase("Full")) {
                        } else {
                            sdcardState = SDCardStateInt.UNKNOWN;// default is unknown
                        }
                    } else {
                        sdcardState = SDCardStateInt.UNKNOWN;
                    }
                } else {
                    sdcardState = SDCardStateInt.UNKNOWN;
                }
                if (isPortrait) {
                    mTvPortraitCard.setVisibility(View.VISIBLE);
                } else {
                    mTvLandscapeCard.setVisibility(View.VISIBLE);
                }
                // Both card labels are updated so that a later rotation shows the right text.
                // Every state except NORMAL adds the card icon to the left of the text.
                switch (sdcardState) {
                    case SDCardStateInt.NORMAL:
                        mTvPortraitCard.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        mTvLandscapeCard.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        mTvPortraitCard.setText(R.string.ae_card_normal);
                        mTvLandscapeCard.setText(R.string.ae_card_normal);
                        break;
                    case SDCardStateInt.NONE:
                        Drawable drawable = getResources().getDrawable(R.mipmap.ae_preview_icon_tf);
                        mTvPortraitCard.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                        mTvLandscapeCard.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                        mTvPortraitCard.setText(R.string.ae_card_none);
                        mTvLandscapeCard.setText(R.string.ae_card_none);
                        break;
                    case SDCardStateInt.ERROR:
                        Drawable drawable1 = getResources().getDrawable(R.mipmap.ae_preview_icon_tf);
                        mTvPortraitCard.setCompoundDrawablesWithIntrinsicBounds(drawable1, null, null, null);
                        mTvLandscapeCard.setCompoundDrawablesWithIntrinsicBounds(drawable1, null, null, null);
                        mTvPortraitCard.setText(R.string.ae_card_error);
                        mTvLandscapeCard.setText(R.string.ae_card_error);
                        break;
                    default:// default is unknown
                        Drawable drawable2 = getResources().getDrawable(R.mipmap.ae_preview_icon_tf);
                        mTvPortraitCard.setCompoundDrawablesWithIntrinsicBounds(drawable2, null, null, null);
                        mTvLandscapeCard.setCompoundDrawablesWithIntrinsicBounds(drawable2, null, null, null);
                        mTvPortraitCard.setText(R.string.ae_card_unknown);
                        mTvLandscapeCard.setText(R.string.ae_card_unknown);
                        break;
                }

                if (result.containsKey("MicSwitch".toUpperCase())) {
                    String micSwitch = result.get("MicSwitch".toUpperCase());
                    // An empty value hides the mic on both layouts. A missing key below does the
                    // same.
                    if (TextUtils.isEmpty(micSwitch)) {
                        audioRec = SwitchStateInt.NONE;// -1表示不支持录音
                        mIbPortraitMic.setVisibility(View.GONE);
                        mIbLandscapeMic.setVisibility(View.GONE);
                    } else {
                        // Any value other than ON, such as "OFF" or "MUTE", becomes OFF.
                        audioRec = micSwitch.equalsIgnoreCase("ON") ? SwitchStateInt.ON : SwitchStateInt.OFF;
                        int audiorecsrc = audioRec == SwitchStateInt.ON ? R.mipmap.ae_preview_btn_audio_p : R.mipmap.ae_preview_btn_audio_n;
                        if (isPortrait) {
                            mIbPortraitMic.setVisibility(View.VISIBLE);
                            mIbPortraitMic.setImageResource(audiorecsrc);
                        } else {
                            mIbLandscapeMic.setVisibility(View.VISIBLE);
                            mIbLandscapeMic.setImageResource(audiorecsrc);
                        }
                    }
                } else {
                    audioRec = SwitchStateInt.NONE;
                    mIbPortraitMic.setVisibility(View.GONE);
                    mIbLandscapeMic.setVisibility(View.GONE);
                }

                // The recording query runs only after the menu state has been applied, so a
                // restarted recording is checked against the card state already read.
                getRecordingState(false);
            }
        };
        addDisposable(observer);
        NetClient.getInstance().getProtocol()
                .property(UrlConstant.BASE_URL, "get", "Camera.Menu.*", Collections.emptyMap())
                .map(responseBody -> {
                    // For example,
                    // "0\nOK\nCamera.Menu.Videores=1080P\nCamera.Menu.SDInfo=Normal\n" loses its
                    // header and prefixes and becomes two lines. That gives the map
                    // {VIDEORES=1080P, SDINFO=NORMAL}.
                    String res = responseBody.string();
                    if (!TextUtils.isEmpty(res) && res.contains("0") && res.contains("OK")) {
                        Map<String, String> result = new HashMap<>();
                        Log.e(TAG, "get camera menu active state result: " + res);
                        res = res.replace("0\nOK\n", "");
                        res = res.replace("Camera.Menu.", "");
                        String[] lines = res.split("\n");
                        for (String line : lines) {
                            String[] keyValue = line.split("=");
                            // Lines without exactly one "=" are dropped. "a=b=c" splits into 3
                            // parts, and "MicSwitch=" splits into 1 part because split discards
                            // trailing empty strings, so that key stays absent.
                            if (keyValue.length == 2) {
                                if (keyValue[0].toUpperCase().equalsIgnoreCase("Videores") || keyValue[0].toUpperCase().equalsIgnoreCase("SDInfo") || keyValue[0].toUpperCase().equalsIgnoreCase("MicSwitch")) {
                                    result.put(keyValue[0].toUpperCase(), keyValue[1].toUpperCase());
                                }
                            }
                        }
                        return result;
                    }
                    // RxJava 2 rejects a null result from map, so a reply that fails the "0"/"OK"
                    // check reaches onError instead of onNext.
                    return null;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Asks the device for the opposite of the current mic state. Only when the reply passes does
     * audioRec flip and the icon change. A failed request leaves the state and icon as they were.
     */
    private void setAudioRecordingState() {
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            boolean result = false;

            @Override
            protected void onStart() {
                super.onStart();
            }

            @Override
            public void onNext(@NonNull Boolean aBoolean) {
                result = aBoolean;
            }

            @Override
            public void onError(@NonNull Throwable e) {

            }

            @Override
            public void onComplete() {
                if (result) {
                    // Subtracting 1 and taking the absolute value swaps 0 and 1: 1 gives |0| = 0,
                    // and 0 gives |-1| = 1.
                    audioRec = Math.abs(audioRec - 1);
                }
                int audiorecsrc = audioRec == SwitchStateInt.ON ? R.mipmap.ae_preview_btn_audio_p : R.mipmap.ae_preview_btn_audio_n;
                // Only the current orientation's button is updated. The other layout reads
                // audioRec again when it is shown.
                if (isPortrait) {
                    mIbPortraitMic.setVisibility(View.VISIBLE);
                    mIbPortraitMic.setImageResource(audiorecsrc);
                } else {
                    mIbLandscapeMic.setVisibility(View.VISIBLE);
                    mIbLandscapeMic.setImageResource(audiorecsrc);
                }
            }
        };
        addDisposable(observer);

        Map<String, String> params = new HashMap<>();
        // ON requests OFF, and any other state, including NONE, requests ON.
        params.put("value", audioRec == SwitchStateInt.ON ? "OFF" : "ON");

        NetClient.getInstance().getProtocol()
                .property(UrlConstant.BASE_URL, "set", "MicSwitch", params)
                .map(responseBody -> {
                    String res = responseBody.string();
                    Log.e(TAG, "set audio rec result: " + res);
                    if (!TextUtils.isEmpty(res) && res.contains("0") && res.contains("OK")) {
                        return true;
                    }
                    throw new Exception();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Sends the same "record" command to start or stop recording, then reads the real state back
     * instead of assuming the command toggled it.
     */
    private void setRecordingState() {
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            @Override
            protected void onStart() {
                super.onStart();
                // The dialog title is chosen from isRecording before the request is sent, so it
                // reads "stop" while recording and "start" otherwise.
                showProgressDialog(isRecording ? R.string.ae_stop_rec : R.string.ae_start_rec);
            }

            @Override
            public void onNext(@NonNull Boolean aBoolean) {

            }

            @Override
            public void onError(@NonNull Throwable e) {
                dismissProgressDialog();
            }

            @Override
            public void onComplete() {
                // The state is re-read with isSetOpe true, which dismisses the dialog, updates the
                // animation and lock, and saves the new state.
                getRecordingState(true);
            }
        };
        addDisposable(observer);

        Map<String, String> params = new HashMap<>();
        params.put("value", "record");
        NetClient.getInstance().getProtocol()
                .property(UrlConstant.BASE_URL, "set", "Video", params)
                .map(responseBody -> {
                    String res = responseBody.string();
                    Log.e(TAG, "set recording result: " + res);
                    if (!TextUtils.isEmpty(res) && res.contains("0") && res.contains("OK")) {
                        return true;
                    }
                    throw new Exception();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Sends value=capture for the Video property. The dialog is shown before the request and
     * dismissed on success or failure alike.
     */
    private void takePicture() {
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            @Override
            protected void onStart() {
                super.onStart();
                showProgressDialog(R.string.ae_take_picture);
            }

            @Override
            public void onNext(@NonNull Boolean aBoolean) {

            }

            @Override
            public void onError(@NonNull Throwable e) {
                dismissProgressDialog();
            }

            @Override
            public void onComplete() {
                dismissProgressDialog();
            }
        };
        addDisposable(observer);

        Map<String, String> params = new HashMap<>();
        params.put("value", "capture");

        NetClient.getInstance().getProtocol()
                .property(UrlConstant.BASE_URL, "set", "Video", params)
                .map(responseBody -> {
                    String res = responseBody.string();
                    Log.e(TAG, "take picture result: " + res);
                    if (!TextUtils.isEmpty(res) && res.contains("0") && res.contains("OK")) {
                        return true;
                    }
                    throw new Exception();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * The dialog is built once with the current context, then retitled and shown again. Calling
     * this while it is already showing just replaces the title.
     */
    private void showProgressDialog(int stringId) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
        }
        progressDialog.setTitle(stringId);
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        // The isShowing check makes repeated dismiss calls harmless. This matters because the
        // 10-second timer, errors and notifications can each try to dismiss the same dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void forceSetPortraitOrientation() {
        // The sensor variants let the device turn 180 degrees within the forced orientation. The
        // layout itself changes in onPortraitOrientation or onLandscapeOrientation.
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void forceSetLandscapeOrientation() {
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    private void initMediaPlayer() {
        // The data source is set before prepareAsync, and setStartOnPrepared(true) asks the view
        // to start playing without a further call.
        liveView.setDataSource(PLAY_URL);
        liveView.setStartOnPrepared(true);
        liveView.prepareAsync();
    }

    @Override
    public void onDeviceConnectionStateChanged(boolean isConnected) {
        Log.e(TAG, "preview fragment onDeviceConnectionStateChanged 1");
        // Connection changes pushed by the base class use the same path as onResume: a disconnect
        // stops the player, and a connect runs the full chain.
        doAfterConnectionCheck(isConnected);
        Log.e(TAG, "preview fragment onDeviceConnectionStateChanged 2");
    }

    @Override
    public void onPlaybackModeChanged(boolean isPlaybackMode) {

    }

    @Override
    public void onRecStateChangedFromNotification(String proplockrecordvalue) {
        // "NO" clears the lock. Any other value sets it, and "RECORD" also marks the device as
        // recording and starts the dot.
        if ("NO".equalsIgnoreCase(proplockrecordvalue)) {
            isRecLock = false;
            if (isPortrait) {
                mIbPortraitLock.setVisibility(View.GONE);
            } else {
                mIbLandscapeLock.setVisibility(View.GONE);
            }
        } else {
            isRecLock = true;
            if (isPortrait) {
                mIbPortraitLock.setVisibility(View.VISIBLE);
            } else {
                mIbLandscapeLock.setVisibility(View.VISIBLE);
            }
            if ("RECORD".equalsIgnoreCase(proplockrecordvalue)) {
                // If recording is already marked, the method returns here, so the running
                // animation is not restarted.
                if (isRecording) {
                    return;
                } else {
                    isRecording = true;
                    if (isRecording) {
                        startRecordingAnim();
                    } else {
                        stopRecordingAnim();
                    }
                }
            }
        }
    }

    @Override
    public void onSDCardStateChangedFromNotification(String propsdcardvalue) {
        // This uses the same mapping as getDeviceState, but compares the raw value without
        // upper-casing. "Full" again leaves sdcardState unchanged.
        if (!TextUtils.isEmpty(propsdcardvalue)) {
            if (propsdcardvalue.equalsIgnoreCase("Normal")) {
                sdcardState = SDCardStateInt.NORMAL;
            } else if (propsdcardvalue.equalsIgnoreCase("None")) {
                sdcardState = SDCardStateInt.NONE;
            } else if (propsdcardvalue.equalsIgnoreCase("Error")) {
                sdcardState = SDCardStateInt.ERROR;
            } else if (propsdcardvalue.equalsIgnoreCase("Full")) {
            } else {
                sdcardState = SDCardStateInt.UNKNOWN;// default is unknown
            }
        } else {
            sdcardState = SDCardStateInt.UNKNOWN;
        }
        if (isPortrait) {
            mTvPortraitCard.setVisibility(View.VISIBLE);
        } else {
            mTvLandscapeCard.setVisibility(View.VISIBLE);
        }
        switch (sdcardState) {
            case SDCardStateInt.NORMAL:
                mTvPortraitCard.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                mTvLandscapeCard.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                mTvPortraitCard.setText(R.string.ae_card_normal);
                mTvLandscapeCard.setText(R.string.ae_card_normal);
                break;
            case SDCardStateInt.NONE:
                Drawable drawable = getResources().getDrawable(R.mipmap.ae_preview_icon_tf);
                mTvPortraitCard.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                mTvLandscapeCard.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                mTvPortraitCard.setText(R.string.ae_card_none);
                mTvLandscapeCard.setText(R.string.ae_card_none);
                // Card removal also ends recording. The stored last state is set to false so the
                // next connect won't try to restart recording.
                isRecording = false;
                deviceStateSP.edit().putBoolean("device_last_record_state", isRecording).commit();
                stopRecordingAnim();
                isRecLock = false;
                if (isPortrait) {
                    mIbPortraitLock.setVisibility(View.GONE);
                } else {
                    mIbLandscapeLock.setVisibility(View.GONE);
                }
                break;
            case SDCardStateInt.ERROR:
                Drawable drawable1 = getResources().getDrawable(R.mipmap.ae_preview_icon_tf);
                mTvPortraitCard.setCompoundDrawablesWithIntrinsicBounds(drawable1, null, null, null);
                mTvLandscapeCard.setCompoundDrawablesWithIntrinsicBounds(drawable1, null, null, null);
                mTvPortraitCard.setText(R.string.ae_card_error);
                mTvLandscapeCard.setText(R.string.ae_card_error);
                break;
            default:// default is unknown
                Drawable drawable2 = getResources().getDrawable(R.mipmap.ae_preview_icon_tf);
                mTvPortraitCard.setCompoundDrawablesWithIntrinsicBounds(drawable2, null, null, null);
                mTvLandscapeCard.setCompoundDrawablesWithIntrinsicBounds(drawable2, null, null, null);
                mTvPortraitCard.setText(R.string.ae_card_unknown);
                mTvLandscapeCard.setText(R.string.ae_card_unknown);
                break;
        }
    }

    @Override
    public void onShutdownMessageFromNotification(String propcamerashutdownvalue) {
        // Only "YES" has an effect. Recording and the lock are cleared, the not-connected panel is
        // shown, and a landscape screen is sent back to portrait, where that panel is used.
        if ("YES".equalsIgnoreCase(propcamerashutdownvalue)) {
            isRecording = false;
            deviceStateSP.edit().putBoolean("device_last_record_state", isRecording).commit();
            isRecLock = false;
            if (isPortrait) {
                mIbPortraitLock.setVisibility(View.GONE);
            } else {
                mIbLandscapeLock.setVisibility(View.GONE);
            }
            // The panel is shown before the orientation request. onPortraitOrientation does not
            // hide it, so it stays visible after rotating.
            mRlNotConnected.setVisibility(View.VISIBLE);

            if (!isPortrait) {
                forceSetPortraitOrientation();
            }

        }
    }

    @Override
    public void onDeviceModeChangeFinishNotification() {
        Log.e(TAG, "onDeviceModeChangeFinishNotification");
        // The device reporting a finished mode change closes any progress dialog, including the
        // connect chain's, before the 10-second timer would.
        dismissProgressDialog();
    }
}

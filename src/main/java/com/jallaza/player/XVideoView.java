/*
 * Wraps a SurfaceView in a RelativeLayout and forwards the IXMediaPlayer calls to the current
 * backend. The required order is constructor (inflates the layout and starts orientation
 * tracking), then init (picks the backend kind and hooks the surface), then recreatePlayer (builds
 * a backend and prepares it asynchronously). The backend's onPrepared sets mHasPrepared, which
 * play checks before doing anything. Play and stop callbacks fire beside the backend calls and
 * events. Orientation is split into three parts: a sensor listener that unlocks a forced
 * orientation, onLandscapeOrientation and onPortraitOrientation, which resize the view, and
 * onBackPressed, which forces portrait.
 */
package com.jallaza.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.jallaza.player.thirdparty.XAndroidMediaPlayer;
import com.jallaza.player.thirdparty.XIjkMediaPlayer;
import com.jallaza.player.util.Util;

import java.util.List;

/**
 * 自定义播放器
 * Owns one XMediaPlayer backend and registers itself for every backend event. It relays those
 * events to the mUser* listeners set by callers and switches its layout between portrait and
 * landscape.
 */

public class XVideoView extends RelativeLayout
        implements
        IOrientationChanged,
        SurfaceHolder.Callback,
        IXMediaPlayer,
        IXMediaPlayer.OnPreparedListener,
        IXMediaPlayer.OnCompletionListener,
        IXMediaPlayer.OnInfoListener,
        IXMediaPlayer.OnErrorListener,
        IXMediaPlayer.OnBufferingUpdateListener,
        IXMediaPlayer.OnVideoSizeChangedListener,
        IXMediaPlayer.OnSeekCompleteListener {
    private final String TAG = XVideoView.class.getSimpleName();

    /**
     * Requested by init, but init clears it for listed device models, and initPlayer ignores it
     * for live sources.
     */
    private boolean mUseAndroidPlayer = false;
    private boolean mIsLive = false;

    /**
     * Null until recreatePlayer and again after release. prepare, seekTo, isPlaying, the getters,
     * setDataSource and the surface callbacks dereference it without a check, so they need a
     * backend to exist.
     */
    private XMediaPlayer mVideoPlayer = null;

    private Context mContext;
    private Activity mActivity;
    private View mContentView;
    private SurfaceView mSurfaceView;

    /**
     * View height saved when switching to landscape and restored when returning to portrait. Zero
     * means it is not known yet.
     */
    private int mHeightOnPortrait = 0;
    /**
     * Current layout mode. It makes each orientation callback act only on a real switch.
     */
    private boolean mPortrait = true;

    private OrientationEventListener mOrientationEventListener = null;

    /**
     * True only between a backend's onPrepared and the next recreatePlayer.
     */
    private boolean mHasPrepared = false;

    private Uri mUri = null;

    /**
     * Defaults to true, unlike the backend's false, and is copied into each new backend in
     * recreatePlayer.
     */
    private boolean mStartOnPrepared = true;

    /**
     * Last orientation bucket seen: 0, 90, 180, 270 or ORIENTATION_UNKNOWN. It starts at 0.
     */
    private int mCurrentOrientation;

    public XVideoView(Context context) {
        super(context);
        initViews(context);
    }

    public XVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public XVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // The context must be an Activity, or this cast throws. The activity handles orientation
        // requests, and the application context is what backends receive.
        mActivity = (Activity) context;
        mContext = context.getApplicationContext();
        // Because this view is passed as the root, the layout is attached as its children, and the
        // returned view is this layout itself.
        mContentView = View.inflate(context, R.layout.view_player, this);

        mSurfaceView = mContentView.findViewById(R.id.video_surface);

        mOrientationEventListener = new OrientationEventListener(mActivity, SensorManager.SENSOR_DELAY_FASTEST) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (mActivity == null || mActivity.isFinishing())
                    return;

                int previousOrientation = mCurrentOrientation;
                // A flat or unknown reading is stored and the method returns. The next readable
                // angle then counts as a change.
                if (orientation == ORIENTATION_UNKNOWN) {
                    mCurrentOrientation = ORIENTATION_UNKNOWN;
                    return;
                }
                // Angles snap only inside 20-degree windows. For example, 355 becomes 0 and 95
                // becomes 90, while 45 falls between windows and leaves the bucket unchanged, so
                // small tilts near a boundary do not flip it.
                if (orientation > 350 || orientation < 10) {
                    mCurrentOrientation = 0;
                } else if (orientation > 80 && orientation < 100) {
                    mCurrentOrientation = 90;
                } else if (orientation > 170 && orientation < 190) {
                    mCurrentOrientation = 180;
                } else if (orientation > 260 && orientation < 280) {
                    mCurrentOrientation = 270;
                }

                //如果手机的重力感应没有打开则直接返回
                try {
                    // The bucket is already updated at this point, so a return here only skips the
                    // unlock. If the setting is missing, the exception is printed and the code
                    // behaves as if rotation were on.
                    int autoRotate = Settings.System.getInt(mActivity.getContentResolver(),
                            Settings.System.ACCELEROMETER_ROTATION);
                    if (autoRotate == 0)
                        return;
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                // Clearing the request removes a lock set by forceSet*. For example, after back is
                // pressed in landscape, the portrait lock holds until the device moves from the 90
                // bucket to the 0 bucket.
                if (previousOrientation != mCurrentOrientation) {
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            }
        };
        // Tracks the device from the start, so the lock set by onBackPressed is dropped once the
        // device itself turns to another bucket.
        mOrientationEventListener.enable();
    }

    private void initPlayer() {
        // Only the combination of a requested Android player and a non-live source yields
        // XAndroidMediaPlayer. Every other case builds XIjkMediaPlayer.
        if (mUseAndroidPlayer && !mIsLive) {
            Log.i(TAG, "use android mediaplayer!");
            mVideoPlayer = new XAndroidMediaPlayer(mContext);
        } else {
            Log.i(TAG, "use xijk mediaplayer!");
            mVideoPlayer = new XIjkMediaPlayer(mContext, false);
        }

        // This view takes every backend slot, so all backend events pass through its own handlers
        // before reaching the user listeners.
        mVideoPlayer.setOnPreparedListener(this);
        mVideoPlayer.setOnCompletionListener(this);
        mVideoPlayer.setOnInfoListener(this);
        mVideoPlayer.setOnErrorListener(this);
        mVideoPlayer.setOnBufferingUpdateListener(this);
        mVideoPlayer.setOnVideoSizeChangedListener(this);
        mVideoPlayer.setOnSeekCompleteListener(this);
    }

    /**
     * 初始化
     *
     * @param isLive   是否是直播地址
     * @param useAndroidPlayer 是否使用Android自带播放器
     */
    public void init(boolean isLive, boolean useAndroidPlayer) {
        mIsLive = isLive;
        mUseAndroidPlayer = useAndroidPlayer;

        if (mUseAndroidPlayer) {
            // 列表中的机型不使用Android自带播放器
            List<String> list = Util.getModelList();
            // Matching uses exact String.equals against the device model. Any single match forces
            // the Ijk backend, and later matches change nothing.
            int nListLength = list.size();
            for (int index = 0; index < nListLength; index++) {
                if (list.get(index).equals(Util.getSystemModel())) {
                    mUseAndroidPlayer = false;
                }
            }
        }

        // From here on, surface changes go to mVideoPlayer, so a backend should exist before the
        // surface is laid out.
        mSurfaceView.getHolder().addCallback(this);
    }


    /**
     * 重新创建播放器
     * @param  url 视频地址
     */
    public void recreatePlayer(String url) {
        if (mVideoPlayer != null) {
            // The old backend is stopped before release, and its slots still point at this view
            // until it is released.
            mVideoPlayer.stop();
            mVideoPlayer.release();
            mVideoPlayer = null;
        }
        // The new backend is not prepared yet, so play and seek wait for its onPrepared.
        mHasPrepared = false;
        // The start flag and display are set before prepareAsync so the backend has both when
        // preparation finishes. The result arrives later in onPrepared.
        initPlayer();
        mUri = Uri.parse(url);
        mVideoPlayer.setStartOnPrepared(mStartOnPrepared);
        mVideoPlayer.setDisplay(mSurfaceView.getHolder());
        mVideoPlayer.setDataSource(mContext, mUri);
        mVideoPlayer.prepareAsync();
    }

    /**
     * 通知开始播放
     */
    private void doPlay() {
        if (mOnPlayListener != null) {
            mOnPlayListener.onPlay();
        }
    }

    /**
     * 通知停止播放
     */
    private void doNoPlay() {
        if (mOnStopListener != null) {
            mOnStopListener.onStop();
        }
    }

    private void seek(long msec) {
        if (!mHasPrepared) {
            return;
        }
        mVideoPlayer.seekTo(msec * 1000);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void forceSetLandscapeOrientation() {
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void forceSetPortraitOrientation() {
        // The sensor portrait lock keeps the activity upright until the orientation listener sees
        // a bucket change and unlocks it.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    @Override
    public void onLandscapeOrientation() {
        // Acts only on a portrait-to-landscape switch.
        if (!mPortrait)
            return;
        //只针对竖屏的情况处理，实现横竖屏填充的效果
        if (getHeight() != 0) {
            mHeightOnPortrait = this.getHeight();
        }
        Log.e(TAG, "mHeightOnPortrait = " + mHeightOnPortrait);
        getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
        getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
        setLayoutParams(getLayoutParams());
        mPortrait = false;
    }

    @Override
    public void onPortraitOrientation() {
        if (mPortrait)
            return;
        getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
        // Falls back to a 16:9 height from the screen width. For example, a width of 1080 gives
        // 1080*9/16 = 607 with integer division.
        if (mHeightOnPortrait == 0) {
            mHeightOnPortrait = getContext().getResources().getDisplayMetrics().widthPixels * 9 / 16;
        }
        getLayoutParams().height = mHeightOnPortrait;
        setLayoutParams(getLayoutParams());
        mPortrait = true;
    }

    public boolean onBackPressed() {
        // Returns true when the press was used to leave landscape, so the caller can skip its own
        // back handling. mPortrait changes only later, when onPortraitOrientation runs.
        if (!mPortrait) {
            forceSetPortraitOrientation();
            return true;
        }
        return false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // not used
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The backend follows every surface change and is detached when the surface is destroyed.
        mVideoPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mVideoPlayer.setDisplay(null);
    }

    @Override
    public void prepare() {
        mVideoPlayer.prepare();
    }

    @Override
    public void prepareAsync() {
        mVideoPlayer.prepareAsync();
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {

    }

    @Override
    public void setSurface(Surface surface) {

    }

    public void setStartOnPrepared(boolean startOnPrepared) {
        // The stored value also survives recreatePlayer, which copies it into the new backend.
        mStartOnPrepared = startOnPrepared;
        if (mVideoPlayer != null) {
            mVideoPlayer.setStartOnPrepared(startOnPrepared);
        }
    }

    @Override
    public void play() {
        if (mVideoPlayer == null)
            return;
        // A play call before onPrepared is dropped, not queued. The play listener fires only when
        // the backend's play is actually called.
        if (mHasPrepared) {
            doPlay();
            mVideoPlayer.play();
        }
    }

    @Override
    public void pause() {
        if (mVideoPlayer == null)
            return;
        // pause, stop and reset announce stop before the backend call, whatever the current state.
        doNoPlay();
        mVideoPlayer.pause();
    }

    @Override
    public void stop() {
        if (mVideoPlayer == null)
            return;
        doNoPlay();
        mVideoPlayer.stop();
    }

    @Override
    public void reset() {
        if (mVideoPlayer == null)
            return;
        doNoPlay();
        mVideoPlayer.reset();
        // The surface is handed back after reset, so a later data source and prepare on the same
        // backend still draw into this view.
        mVideoPlayer.setDisplay(mSurfaceView.getHolder());
    }

    @Override
    public void release() {
        // The stop listener is told even when no backend exists. The orientation listener stops,
        // and the activity and context references are dropped as well.
        doNoPlay();
        mOrientationEventListener.disable();
        if (mVideoPlayer != null) {
            mVideoPlayer.release();
            mVideoPlayer = null;
        }
        // forceSet* and onBackPressed in landscape use mActivity, so they must not run after
        // release.
        mContext = null;
        mActivity = null;
    }

    @Override
    public void seekTo(long msec) {
        // Unlike play, this has no prepared check and passes msec straight through.
        mVideoPlayer.seekTo(msec);
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        mUri = uri;
        // The context argument is ignored in favor of the stored application context. That is why
        // the path overload can pass null.
        mVideoPlayer.setDataSource(mContext, uri);
    }

    @Override
    public void setDataSource(String path) {
        setDataSource(null, Uri.parse(path));
    }

    @Override
    public boolean isPlaying() {
        return mVideoPlayer.isPlaying();
    }

    @Override
    public int getVideoWidth() {
        return mVideoPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mVideoPlayer.getVideoHeight();
    }

    @Override
    public long getDuration() {
        return mVideoPlayer.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        return mVideoPlayer.getCurrentPosition();
    }

    /**
     * These are kept apart from the backend's slots, because those slots hold this view itself.
     */
    private OnPreparedListener mUserOnPreparedListener;
    private OnCompletionListener mUserOnCompletionListener;
    private OnBufferingUpdateListener mUserOnBufferingUpdateListener;
    private OnSeekCompleteListener mUserOnSeekCompleteListener;
    private OnVideoSizeChangedListener mUserOnVideoSizeChangedListener;
    private OnErrorListener mUserOnErrorListener;
    private OnInfoListener mUserOnInfoListener;

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mUserOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mUserOnCompletionListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mUserOnBufferingUpdateListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mUserOnSeekCompleteListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mUserOnVideoSizeChangedListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mUserOnErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mUserOnInfoListener = listener;
    }

    /**
     * Video play
     */
    public interface OnPlayListener {
        void onPlay();
    }

    private OnPlayListener mOnPlayListener;

    public void setOnPlayListener(OnPlayListener l) {
        mOnPlayListener = l;
    }

    /**
     * Video stop
     */
    public interface OnStopListener {
        void onStop();
    }

    private OnStopListener mOnStopListener;

    public void setOnStopListener(OnStopListener l) {
        mOnStopListener = l;
    }

    @Override
    public void onPrepared(IXMediaPlayer mp) {
        // The flag is set before any callback, so a user listener may call play from onPrepared.
        // doPlay here only notifies and does not call the backend.
        mHasPrepared = true;
        if (mVideoPlayer.isStartOnPrepared())
            doPlay();

        if (mUserOnPreparedListener != null) {
            mUserOnPreparedListener.onPrepared(mp);
        }
    }

    @Override
    public void onCompletion(IXMediaPlayer mp) {
        doNoPlay();

        if (mUserOnCompletionListener != null) {
            mUserOnCompletionListener.onCompletion(mp);
        }
    }

    @Override
    public boolean onInfo(IXMediaPlayer mp, int what, int extra) {
        // Every code, including the default case, ends in the same expression. The result is true
        // when no user listener is set, otherwise the user listener's result.
        switch (what) {
            case XMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START://视频开始渲染
            case XMediaPlayer.MEDIA_INFO_STARTED_AS_NEXT://视频自动播放下一条
                return mUserOnInfoListener == null || mUserOnInfoListener.onInfo(mp, what, extra);
        }
        switch (what) {
            case XMediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING://视频轨道滞后
            case XMediaPlayer.MEDIA_INFO_BUFFERING_START://开始缓存
            case XMediaPlayer.MEDIA_INFO_BUFFERING_END://缓存完成
            case XMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH://网络带宽
                return mUserOnInfoListener == null || mUserOnInfoListener.onInfo(mp, what, extra);
        }
        switch (what) {
            case XMediaPlayer.MEDIA_INFO_BAD_INTERLEAVING://媒体错误交替存在，不好的交织。
            case XMediaPlayer.MEDIA_INFO_NOT_SEEKABLE://不可设置播放位置。(当播放的视频是直播流时不可设置)
            case XMediaPlayer.MEDIA_INFO_METADATA_UPDATE://新媒体元数据
                return mUserOnInfoListener == null || mUserOnInfoListener.onInfo(mp, what, extra);
        }
        switch (what) {
            case XMediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE://不支持的字幕类型。
            case XMediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT://读取字幕时间过长。
            default:
                return mUserOnInfoListener == null || mUserOnInfoListener.onInfo(mp, what, extra);
        }
    }

    @Override
    public boolean onError(IXMediaPlayer mp, int what, int extra) {
        // Always returns true, and the user listener's return value is ignored.
        Log.e(TAG, "Error info : what = " + what + ", extra = " + extra);
        doNoPlay();

        // For MEDIA_ERROR_UNKNOWN, only a warning is logged. isPlaying asks the backend, so it
        // needs one.
        if (what == XMediaPlayer.MEDIA_ERROR_UNKNOWN) {
            if (mUseAndroidPlayer) {
                Log.w(TAG, "播放失败(Android),正在重试...");
            } else if (!isPlaying()) {
                Log.w(TAG, "播放失败(IJKPlayer)");
            }
        }

        if (mUserOnErrorListener != null) {
            mUserOnErrorListener.onError(mp, what, extra);
        }

        return true;
    }

    @Override
    public void onBufferingUpdate(IXMediaPlayer mp, int percent) {
        if (mUserOnBufferingUpdateListener != null) {
            mUserOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
        }
    }

    @Override
    public void onVideoSizeChanged(IXMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
        if (mUserOnVideoSizeChangedListener != null) {
            mUserOnVideoSizeChangedListener.onVideoSizeChanged(mp, width, height, sarNum, sarDen);
        }
    }

    @Override
    public void onSeekComplete(IXMediaPlayer mp) {
        if (mUserOnSeekCompleteListener != null) {
            mUserOnSeekCompleteListener.onSeekComplete(mp);
        }
    }

    /**
     * onStop and onPlay let callers fire the stop and play callbacks directly, just as doNoPlay
     * and doPlay do.
     */
    public void onStop() {
        if (mOnStopListener != null) {
            mOnStopListener.onStop();
        }
    }

    public void onPlay() {
        if (mOnPlayListener != null) {
            mOnPlayListener.onPlay();
        }
    }

    /**
     * Clears only the user listeners. The play and stop listeners stay, and so do the backend's
     * slots pointing at this view.
     */
    public void resetListeners() {
        mUserOnSeekCompleteListener = null;
        mUserOnVideoSizeChangedListener = null;
        mUserOnBufferingUpdateListener = null;
        mUserOnCompletionListener = null;
        mUserOnErrorListener = null;
        mUserOnInfoListener = null;
        mUserOnPreparedListener = null;
    }

    private String formatTime(long time) {
        // Integer division truncates. For example, 3725000 ms becomes 3725 s, which gives 1 h, 2
        // min and 5 s, "01:02:05". 125000 ms has no hours and gives "02:05".
        int totalSeconds = (int) (time / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        return (hours > 0) ? String.format("%02d:%02d:%02d", hours, minutes, seconds) :
                String.format("%02d:%02d", minutes, seconds);
    }
}

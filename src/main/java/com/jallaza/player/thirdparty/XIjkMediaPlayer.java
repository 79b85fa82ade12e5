/*
 * Adapts ijkplayer's IjkMediaPlayer to the XMediaPlayer interface, relaying its seven callbacks to
 * the base class's notify methods as the Android adapter does. Construction chooses a real-time or
 * a normal option profile, with real-time as the default, and config applies it; reset applies it
 * again so the choice carries over to the next source. prepare here is asynchronous, so readiness
 * is known only from onPrepared, which sets mPrepared and may start playback. Most control calls
 * catch IllegalStateException and only log it, and stop neither resets the player nor clears
 * mPrepared. After release the field is null and the other control and query methods become no-ops
 * or return false or -1.
 */
package com.jallaza.player.thirdparty;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.jallaza.player.XMediaPlayer;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class XIjkMediaPlayer extends XMediaPlayer
        implements IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnInfoListener,
        IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnBufferingUpdateListener,
        IMediaPlayer.OnVideoSizeChangedListener,
        IMediaPlayer.OnSeekCompleteListener {

    private final String TAG = XIjkMediaPlayer.class.getSimpleName();

    /**
     * Null after release; every method checks it before use.
     */
    private IjkMediaPlayer mPlayer = null;
    /**
     * Set by onPrepared and cleared only by reset and release; gates play.
     */
    private boolean mPrepared = false;
    /**
     * Selects the option profile in config; stored so reset can reapply the same profile.
     */
    private boolean mRealTime = false;

    /**
     * Uses the real-time profile by default.
     */
    public XIjkMediaPlayer(Context context) {
        super();
        init(context, true);
    }

    public XIjkMediaPlayer(Context context, boolean realTime) {
        super();
        init(context, realTime);
    }

    private void init(Context context, boolean realTime) {

        // Must be stored before config runs, since config branches on it.
        mRealTime = realTime;
        mPlayer = new IjkMediaPlayer();
        // A static call, so the log level is not tied to this instance.
        IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_SILENT);
        config();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setScreenOnWhilePlaying(true);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnBufferingUpdateListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);
        mPlayer.setOnSeekCompleteListener(this);
    }

    /**
     * Sets ijkplayer options by category; init runs it before any data source is given, and reset
     * runs it again after clearing the player.
     */
    private void config() {

        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 0);
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_frame", 5);

        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "udp");
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1);
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1);

        // Auto-start is disabled in the native player so starting stays with onPrepared and
        // mStartOnPrepared.
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
        // The real-time profile turns off MediaCodec decoding and input buffering (fflags
        // nobuffer, packet-buffering 0) and enables frame dropping and the fast flag.
        if (mRealTime) {
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0);
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 2);
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "fast", 1);
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1);
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer");
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        } else {
            // The normal profile enables MediaCodec decoding for all videos, with rotation and
            // resolution changes handled by it, and keeps packet buffering on.
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 5);
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 1);
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 1);
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 1);
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 1);
        }
    }

    @Override
    public void prepare() {
        // Returns before preparation finishes, unlike the Android adapter's blocking prepare;
        // callers must wait for onPrepared before playing.
        prepareAsync();
    }

    @Override
    public void prepareAsync() {

        if (mPlayer != null) {
            try {
                mPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Exception on prepareAsync : " + e.getMessage());
            }
        }
    }

    @Override
    public void play() {

        // A play before onPrepared is dropped; a start refused by the player is only logged.
        if (mPlayer != null && mPrepared) {
            try {
                mPlayer.start();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Exception on play : " + e.getMessage());
            }
        }
    }

    @Override
    public void pause() {

        if (mPlayer != null) {
            try {
                mPlayer.pause();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Exception on pause : " + e.getMessage());
            }
        }
    }

    @Override
    public void stop() {

        if (mPlayer != null) {
            try {
                // The player is not reset and mPrepared stays true, so a later play still reaches
                // start, and any state error it raises is logged.
                mPlayer.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Exception on stop : " + e.getMessage());
            }
        }
    }

    @Override
    public void reset() {

        if (mPlayer != null) {
            mPlayer.reset();
            // Reapplying the options after reset gives the next source the same profile that
            // mRealTime chose at construction.
            config();
            mPrepared = false;
        }
    }

    @Override
    public void release() {

        // The listeners are reset and the field nulled even when the player is already gone, so a
        // second call only repeats resetListeners.
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = null;
        resetListeners();
        mPrepared = false;
    }

    @Override
    public void seekTo(long msec) {

        if (mPlayer != null) {
            try {
                // The position is passed as a long, so no narrowing happens here.
                mPlayer.seekTo(msec);
            } catch (IllegalStateException e) {
                Log.e(TAG, "Exception on seekTo : " + e.getMessage());
            }
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri) {

        try {
            if (mPlayer != null) {
                mPlayer.setDataSource(context, uri);
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException on setDataSource : " + e.getMessage());
        } catch (IllegalStateException ie) {
            Log.e(TAG, "IllegalStateException on setDataSource : " + ie.getMessage());
        }
    }

    @Override
    public void setDataSource(String path) {

        try {
            if (mPlayer != null) {
                mPlayer.setDataSource(path);
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException on setDataSource : " + e.getMessage());
        } catch (IllegalStateException ie) {
            Log.e(TAG, "IllegalStateException on setDataSource : " + ie.getMessage());
        }
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {

        if (mPlayer != null) {
            mPlayer.setDisplay(holder);
        }
    }

    @Override
    public void setSurface(Surface surface) {

        if (mPlayer != null) {
            mPlayer.setSurface(surface);
        }
    }

    @Override
    public boolean isPlaying() {

        if (mPlayer != null) {
            return mPlayer.isPlaying();
        }
        return false;
    }

    @Override
    public int getVideoWidth() {

        if (mPlayer != null) {
            return mPlayer.getVideoWidth();
        }
        return -1;
    }

    @Override
    public int getVideoHeight() {

        if (mPlayer != null) {
            return mPlayer.getVideoHeight();
        }
        return -1;
    }

    @Override
    public long getDuration() {

        if (mPlayer != null) {
            return mPlayer.getDuration();
        }
        // -1 marks a released player.
        return -1;
    }

    @Override
    public long getCurrentPosition() {

        if (mPlayer != null) {
            return mPlayer.getCurrentPosition();
        }
        return -1;
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {

        // The flag is set before listeners are notified, so a listener that calls play from this
        // callback passes the mPrepared check.
        mPrepared = true;
        notifyOnPrepared();
        if (mStartOnPrepared) {
            play();
        }
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        notifyOnCompletion();
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        return notifyOnInfo(what, extra);
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        Log.e(TAG, "On XIjkMediaPlayer Error : what = " + what + ", extra = " + extra);
        return notifyOnError(what, extra);
    }

    @Override
    public void onBufferingUpdate(IMediaPlayer mp, int percent) {
        notifyOnBufferingUpdate(percent);
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
        // ijkplayer supplies the sample aspect ratio, which is forwarded unchanged.
        notifyOnVideoSizeChanged(width, height, sar_num, sar_den);
    }

    @Override
    public void onSeekComplete(IMediaPlayer mp) {
        notifyOnSeekComplete();
    }
}

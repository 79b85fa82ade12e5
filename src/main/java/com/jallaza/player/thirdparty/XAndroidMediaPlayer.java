/*
 * Adapts Android's MediaPlayer to the XMediaPlayer interface. The constructor creates one
 * MediaPlayer and registers this object for all seven of its callbacks, and each callback is
 * relayed to the matching notify method of the base class. mPrepared is set only in onPrepared and
 * cleared by stop, reset and release, and play is refused while it is false. The expected order is
 * setDataSource, then prepare or prepareAsync, then play once onPrepared has run. After release
 * the field is null, so the other control and query methods do nothing or return false or -1.
 */
package com.jallaza.player.thirdparty;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.jallaza.player.XMediaPlayer;

import java.io.IOException;

public class XAndroidMediaPlayer extends XMediaPlayer
    implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnSeekCompleteListener {

    private final String TAG = XAndroidMediaPlayer.class.getSimpleName();

    /**
     * Null after release; every method checks it before use.
     */
    private MediaPlayer mPlayer = null;
    /**
     * True between onPrepared and the next stop, reset or release; gates play.
     */
    private boolean mPrepared = false;

    public XAndroidMediaPlayer(Context context) {
        super();
        init(context);
    }

    private void init(Context context) {
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnBufferingUpdateListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);
        mPlayer.setOnSeekCompleteListener(this);
    }

    @Override
    public void prepare() {

        // Synchronous prepare. A source that cannot be opened is reported to the error listener,
        // and mPrepared stays false.
        try {
            if (mPlayer != null) {
                mPlayer.prepare();
            }
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
            notifyOnError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void prepareAsync() {

        if (mPlayer != null) {
            try {
                // State errors are only logged and are not sent to listeners; the result of a
                // valid call arrives later through onPrepared or onError.
                mPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Exception on prepareAsync : " + e.getMessage());
            }
        }
    }

    @Override
    public void play() {

        // A play before preparation completes is dropped, not queued; onPrepared starts playback
        // itself when mStartOnPrepared is set.
        if (mPlayer != null && mPrepared) {
            mPlayer.start();
        }
    }

    @Override
    public void pause() {

        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    @Override
    public void stop() {

        if (mPlayer != null) {
            mPlayer.stop();
            // Resetting after stop returns the player to idle, so a new data source and prepare
            // are needed before play is accepted again.
            mPlayer.reset();
            mPrepared = false;
        }
    }

    @Override
    public void reset() {

        if (mPlayer != null) {
            mPlayer.reset();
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
            // The cast keeps the low 32 bits, so a position above Integer.MAX_VALUE wraps;
            // 2147483648 ms becomes -2147483648.
            mPlayer.seekTo((int) msec);
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri) {

        try {
            if (mPlayer != null) {
                mPlayer.setDataSource(context, uri);
            }
        } catch (IOException e) {
            e.printStackTrace();
            notifyOnError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void setDataSource(String path) {

        try {
            if (mPlayer != null) {
                mPlayer.setDataSource(path);
            }
        } catch (IOException e) {
            e.printStackTrace();
            notifyOnError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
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
        // -1 marks a released player.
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
    public void onPrepared(MediaPlayer mp) {
        // The flag is set before listeners are notified, so a listener that calls play from this
        // callback passes the mPrepared check.
        mPrepared = true;
        notifyOnPrepared();
        if (mStartOnPrepared) {
            play();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        notifyOnCompletion();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return notifyOnInfo(what, extra);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "On XAndroidMediaPlayer Error : what = " + what + ", extra = " + extra);
        // Returning false from an Android error callback makes MediaPlayer go on to call
        // onCompletion, so the listener result decides that.
        return notifyOnError(what, extra);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        notifyOnBufferingUpdate(percent);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // The framework callback carries no sample aspect ratio, so 0 is passed for both of its
        // parts.
        notifyOnVideoSizeChanged(width, height, 0, 0);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        notifyOnSeekComplete();
    }
}

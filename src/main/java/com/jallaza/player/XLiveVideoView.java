/*
 * Hosts a full-size SurfaceView inside a RelativeLayout and forwards the IXMediaPlayer calls to an
 * internal XMediaPlayer, so a live stream can be driven like one view. The surface callbacks keep
 * the player's display in step with the SurfaceView's lifecycle, and recreatePlayer swaps in a
 * fresh player bound to the same surface. Every forwarding method checks the player for null, so
 * after release the controls do nothing and the getters return zero or false. The orientation
 * callbacks resize this view itself: it fills the parent in landscape and uses the screen width at
 * 16:9 in portrait.
 */
package com.jallaza.player;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jallaza.player.thirdparty.XIjkMediaPlayer;

/**
 * 直播播放器
 */

public class XLiveVideoView extends RelativeLayout implements
    SurfaceHolder.Callback, IXMediaPlayer, IOrientationChanged {

  private final String TAG = XLiveVideoView.class.getSimpleName();

  /**
   * Replaced by recreatePlayer and set to null by release; each method below checks it for null
   * before use.
   */
  private XMediaPlayer mVideoPlayer;
  private Context mContext;
  private SurfaceView mSurfaceView;

  /**
   * Written only by onPortraitOrientation; holds the last portrait height in pixels.
   */
  private int mHeightOnPortrait = 0;

  public XLiveVideoView(Context context) {
    super(context);
    initView(context);
  }

  public XLiveVideoView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  public XLiveVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView(context);
  }


  private void initView(Context context) {
    mContext = context;

    mSurfaceView = new SurfaceView(context);
    mSurfaceView.getHolder().addCallback(this);
    addView(mSurfaceView);

    // The cast relies on addView having given the child RelativeLayout.LayoutParams generated by
    // this layout.
    RelativeLayout.LayoutParams surfaceViewLayoutParams = (LayoutParams) mSurfaceView
        .getLayoutParams();
    surfaceViewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
    surfaceViewLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
    mSurfaceView.setLayoutParams(surfaceViewLayoutParams);

    mVideoPlayer = new XIjkMediaPlayer(context, true);
  }

  /**
   * Stops and releases any current player, then builds a new one on the same surface holder with
   * the new URL; it does not prepare it, so the caller must still call prepare or prepareAsync.
   * Listeners set on the old player are not carried over and must be set again.
   */
  public void recreatePlayer(String url, boolean startOnPrepared) {
    if (mVideoPlayer != null) {
      mVideoPlayer.stop();
      mVideoPlayer.release();
    }
    mVideoPlayer = null;
    mVideoPlayer = new XIjkMediaPlayer(getContext());
    mVideoPlayer.setStartOnPrepared(startOnPrepared);
    mVideoPlayer.setDisplay(mSurfaceView.getHolder());

    mVideoPlayer.setDataSource(url);
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {

  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    // Re-attach the holder on every surface change so the player always draws into the current
    // surface.
    if (mVideoPlayer != null) {
      mVideoPlayer.setDisplay(holder);
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // Detach so the player keeps no holder whose surface has been destroyed; surfaceChanged
    // attaches it again when a new surface appears.
    if (mVideoPlayer != null) {
      mVideoPlayer.setDisplay(null);
    }
  }

  public void setStartOnPrepared(boolean startOnPrepared) {
    if (mVideoPlayer != null) {
      mVideoPlayer.setStartOnPrepared(startOnPrepared);
    }
  }

  @Override
  public void prepare() {
    if (mVideoPlayer != null) {
      mVideoPlayer.prepare();
    }
  }

  @Override
  public void prepareAsync() {
    if (mVideoPlayer != null) {
      mVideoPlayer.prepareAsync();
    }
  }

  @Override
  public void play() {
    if (mVideoPlayer != null) {
      mVideoPlayer.play();
    }
  }

  @Override
  public void pause() {
    if (mVideoPlayer != null) {
      mVideoPlayer.pause();
    }
  }

  @Override
  public void stop() {
    if (mVideoPlayer != null) {
      mVideoPlayer.stop();
    }
  }

  @Override
  public void reset() {
    if (mVideoPlayer != null) {
      mVideoPlayer.reset();
      // Re-attach this view's own holder right after reset so later playback renders here without
      // another setDisplay call.
      mVideoPlayer.setDisplay(mSurfaceView.getHolder());
    }
  }

  @Override
  public void release() {
    // After this the player is null, so every forwarding method becomes a no-op until
    // recreatePlayer builds a new one.
    if (mVideoPlayer != null) {
      mVideoPlayer.release();
      mVideoPlayer = null;
      mContext = null;
    }
  }

  @Override
  public void seekTo(long timeMs) {
    if (mVideoPlayer != null) {
      mVideoPlayer.seekTo(timeMs);
    }
  }

  @Override
  public void setDataSource(Context context, Uri uri) {
    if (mVideoPlayer != null) {
      mVideoPlayer.setDataSource(context, uri);
    }
  }

  @Override
  public void setDataSource(String uri) {
    // An IllegalStateException from a call in the wrong player state is logged and swallowed,
    // unlike the Context/Uri overload, which lets exceptions pass.
    try {
      if (mVideoPlayer != null) {
        mVideoPlayer.setDataSource(uri);
      }
    } catch (IllegalStateException e) {
      Log.e(TAG, "error state to set datasource");
    }

  }

  @Override
  public void setDisplay(SurfaceHolder sh) {
    if (mVideoPlayer != null) {
      mVideoPlayer.setDisplay(sh);
    }
  }

  @Override
  public void setSurface(Surface surface) {
    if (mVideoPlayer != null) {
      mVideoPlayer.setSurface(surface);
    }

  }

  @Override
  public boolean isPlaying() {
    // Reports false when no player exists, just as the getters below report 0.
    return mVideoPlayer != null && mVideoPlayer.isPlaying();
  }

  @Override
  public int getVideoWidth() {
    return mVideoPlayer != null ? mVideoPlayer.getVideoWidth() : 0;
  }

  @Override
  public int getVideoHeight() {
    return mVideoPlayer != null ? mVideoPlayer.getVideoHeight() : 0;
  }

  @Override
  public long getDuration() {
    return mVideoPlayer != null ? mVideoPlayer.getDuration() : 0;
  }

  @Override
  public long getCurrentPosition() {
    return mVideoPlayer != null ? mVideoPlayer.getCurrentPosition() : 0;
  }

  @Override
  public void setOnPreparedListener(OnPreparedListener listener) {
    if (mVideoPlayer != null) {
      mVideoPlayer.setOnPreparedListener(listener);
    }
  }

  @Override
  public void setOnCompletionListener(OnCompletionListener listener) {
    if (mVideoPlayer != null) {
      mVideoPlayer.setOnCompletionListener(listener);
    }
  }

  @Override
  public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
    if (mVideoPlayer != null) {
      mVideoPlayer.setOnBufferingUpdateListener(listener);
    }
  }

  @Override
  public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
    if (mVideoPlayer != null) {
      mVideoPlayer.setOnSeekCompleteListener(listener);
    }
  }

  @Override
  public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
    if (mVideoPlayer != null) {
      mVideoPlayer.setOnVideoSizeChangedListener(listener);
    }
  }

  @Override
  public void setOnErrorListener(OnErrorListener listener) {
    if (mVideoPlayer != null) {
      mVideoPlayer.setOnErrorListener(listener);
    }
  }

  @Override
  public void setOnInfoListener(OnInfoListener listener) {
    if (mVideoPlayer != null) {
      mVideoPlayer.setOnInfoListener(listener);
    }
  }

  public void resetListeners() {
    if (mVideoPlayer != null) {
      mVideoPlayer.resetListeners();
    }
  }

  @Override
  public void onLandscapeOrientation() {
    // Requires that the view already has layout params from a parent; the same params object is
    // edited and set back to trigger a new layout.
    getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
    getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
    setLayoutParams(getLayoutParams());
  }

  @Override
  public void onPortraitOrientation() {
    getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
    // Integer maths gives a 16:9 height from the screen width, e.g. 1080 * 9 / 16 = 9720 / 16 =
    // 607 pixels.
    mHeightOnPortrait =
        getContext().getResources().getDisplayMetrics().widthPixels * 9 / 16;
    getLayoutParams().height = mHeightOnPortrait;
    setLayoutParams(getLayoutParams());
  }
}

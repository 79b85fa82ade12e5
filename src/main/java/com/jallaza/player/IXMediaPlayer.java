/*
 * Defines a common media player contract: set a data source and a display or surface, prepare
 * synchronously or asynchronously, then drive playback with play, pause, seekTo and stop, and
 * finish with reset or release. Query methods report playing state, video size and timing. Nested
 * callback interfaces let callers observe preparation, completion, buffering, seeking, size
 * changes, errors and info events.
 */
package com.jallaza.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

public interface IXMediaPlayer {

  void pause();

  void play();

  void prepare();

  void prepareAsync();

  void stop();

  void reset();

  void release();

  void seekTo(long timeMs);

  void setDataSource(Context context, Uri uri);

  void setDataSource(String uri);

  void setDisplay(SurfaceHolder sh);

  void setSurface(Surface surface);

  boolean isPlaying();

  int getVideoWidth();

  int getVideoHeight();

  long getDuration();

  long getCurrentPosition();

  void setOnPreparedListener(OnPreparedListener listener);

  void setOnCompletionListener(OnCompletionListener listener);

  void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

  void setOnSeekCompleteListener(OnSeekCompleteListener listener);

  void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

  void setOnErrorListener(OnErrorListener listener);

  void setOnInfoListener(OnInfoListener listener);

  /**
   * Each callback below receives the player that raised it, so one listener object can serve
   * several players.
   */
  interface OnPreparedListener {

    void onPrepared(IXMediaPlayer mp);
  }

  interface OnCompletionListener {

    void onCompletion(IXMediaPlayer mp);
  }

  interface OnBufferingUpdateListener {

    void onBufferingUpdate(IXMediaPlayer mp, int percent);
  }

  interface OnSeekCompleteListener {

    void onSeekComplete(IXMediaPlayer mp);
  }

  interface OnVideoSizeChangedListener {

    void onVideoSizeChanged(IXMediaPlayer mp, int width, int height, int sar_num,
        int sar_den);
  }

  /**
   * The boolean result goes back to the implementing player, which decides what it means.
   */
  interface OnErrorListener {

    boolean onError(IXMediaPlayer mp, int what, int extra);
  }

  interface OnInfoListener {

    boolean onInfo(IXMediaPlayer mp, int what, int extra);

  }
}

/*
 * Defines the shared base for player backends, along with the numeric info and error codes that
 * travel with info and error events. Callers register at most one listener per event through the
 * final setters. A subclass raises an event by calling the matching protected notify* helper,
 * which hands itself to that listener as the player. The start-on-prepared flag is only stored
 * here, and subclasses and callers read it through isStartOnPrepared.
 */
package com.jallaza.player;

/**
 * 自定XMediaPlayer
 * Base for player backends: holds one listener per event and gives subclasses notify* helpers
 * to raise those events.
 */

public abstract class XMediaPlayer implements IXMediaPlayer {
    private final String TAG = XMediaPlayer.class.getSimpleName();

    /**
     * Info codes that arrive as the what argument of notifyOnInfo. They are package-private, so
     * only classes in this package, such as XVideoView.onInfo, can compare against them by name.
     */
    static final int MEDIA_INFO_UNKNOWN = 1;
    static final int MEDIA_INFO_STARTED_AS_NEXT = 2;
    static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
    static final int MEDIA_INFO_BUFFERING_START = 701;
    static final int MEDIA_INFO_BUFFERING_END = 702;
    static final int MEDIA_INFO_NETWORK_BANDWIDTH = 703;
    static final int MEDIA_INFO_BAD_INTERLEAVING = 800;
    static final int MEDIA_INFO_NOT_SEEKABLE = 801;
    static final int MEDIA_INFO_METADATA_UPDATE = 802;
    static final int MEDIA_INFO_TIMED_TEXT_ERROR = 900;
    static final int MEDIA_INFO_UNSUPPORTED_SUBTITLE = 901;
    static final int MEDIA_INFO_SUBTITLE_TIMED_OUT = 902;

    /**
     * Error codes that arrive as the what argument of notifyOnError. XVideoView.onError tests what
     * against MEDIA_ERROR_UNKNOWN.
     */
    static final int MEDIA_ERROR_SERVER_DIED = 100;
    static final int MEDIA_ERROR_UNKNOWN = 1;
    static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;
    static final int MEDIA_ERROR_IO = -1004;
    static final int MEDIA_ERROR_MALFORMED = -1007;
    static final int MEDIA_ERROR_UNSUPPORTED = -1010;
    static final int MEDIA_ERROR_TIMED_OUT = -110;

    /**
     * Defaults to false here. XVideoView pushes its own value, true by default, into every backend
     * it creates, and reads it back in onPrepared to decide whether to announce playback.
     */
    protected boolean mStartOnPrepared = false;

    public void setStartOnPrepared(boolean startOnPrepared) {
        this.mStartOnPrepared = startOnPrepared;
    }

    public boolean isStartOnPrepared() {
        return mStartOnPrepared;
    }

    /**
     * Each event has a single slot. Setting a listener replaces the previous one, and setting null
     * clears it.
     */
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;

    /**
     * The setters are final, so a subclass cannot store listeners anywhere other than the slots
     * the notify helpers read.
     */
    @Override
    public final void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public final void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public final void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    @Override
    public final void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    @Override
    public final void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    @Override
    public final void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public final void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    /**
     * After this, every notify helper does nothing, and notifyOnError and notifyOnInfo return
     * false.
     */
    public void resetListeners() {
        mOnPreparedListener = null;
        mOnBufferingUpdateListener = null;
        mOnCompletionListener = null;
        mOnSeekCompleteListener = null;
        mOnVideoSizeChangedListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
    }

    /**
     * Each notify helper checks its slot first, so an event with no listener is simply dropped.
     */
    protected final void notifyOnPrepared() {
        if (mOnPreparedListener != null)
            mOnPreparedListener.onPrepared(this);
    }

    protected final void notifyOnCompletion() {
        if (mOnCompletionListener != null)
            mOnCompletionListener.onCompletion(this);
    }

    protected final void notifyOnBufferingUpdate(int percent) {
        if (mOnBufferingUpdateListener != null)
            mOnBufferingUpdateListener.onBufferingUpdate(this, percent);
    }

    protected final void notifyOnSeekComplete() {
        if (mOnSeekCompleteListener != null)
            mOnSeekCompleteListener.onSeekComplete(this);
    }

    protected final void notifyOnVideoSizeChanged(int width, int height, int sar_num, int sar_den) {
        if (mOnVideoSizeChangedListener != null)
            mOnVideoSizeChangedListener.onVideoSizeChanged(
                    this, width, height, sar_num, sar_den);
    }

    /**
     * Returns false when no error listener is set. Otherwise it returns that listener's answer,
     * because the && skips the call when the slot is null.
     */
    protected final boolean notifyOnError(int what, int extra) {
        return mOnErrorListener != null && mOnErrorListener.onError(this, what, extra);
    }

    /**
     * Follows the same rule as notifyOnError: false without a listener, otherwise the listener's
     * result.
     */
    protected final boolean notifyOnInfo(int what, int extra) {
        return mOnInfoListener != null && mOnInfoListener.onInfo(this, what, extra);
    }

    protected XMediaPlayer() {

    }
}

// Stand-in for the ijkplayer library, written from this app's calls. Not the real library.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Plain player without decoding. It keeps the MediaPlayer-style state machine, reports prepared
 * and seek-complete on the main thread, and never reports video size, duration or completion.
 */
public class IjkMediaPlayer implements IMediaPlayer {

    public static final int IJK_LOG_SILENT = 8;

    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    /** fourcc 'RV32'. */
    public static final int SDL_FCC_RV32 = 0x32335652;

    private enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, STOPPED, END }

    private static int sLogLevel;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> mOptions = new HashMap<>();

    private State mState = State.IDLE;
    /** Bumped by reset and release so callbacks posted earlier are dropped. */
    private int mGeneration = 0;
    private long mPosition = 0;
    private int mAudioStreamType;
    private boolean mScreenOnWhilePlaying;
    private SurfaceHolder mHolder;
    private Surface mSurface;
    private Uri mUri;

    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnInfoListener mOnInfoListener;
    private OnErrorListener mOnErrorListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;

    /**
     * This stub only stores the level; the library passes it to its native logger.
     */
    public static void native_setLogLevel(int level) {
        sLogLevel = level;
    }

    /**
     * Throws IllegalStateException unless the player is in one of the given states.
     */
    private void checkState(String call, EnumSet<State> allowed) {
        if (!allowed.contains(mState)) {
            throw new IllegalStateException(call + " called in state " + mState);
        }
    }

    private void checkAlive(String call) {
        checkState(call, EnumSet.complementOf(EnumSet.of(State.END)));
    }

    public void setOption(int category, String name, long value) {
        checkAlive("setOption");
        mOptions.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, String value) {
        checkAlive("setOption");
        mOptions.put(category + ":" + name, value);
    }

    public void setAudioStreamType(int streamType) {
        checkAlive("setAudioStreamType");
        mAudioStreamType = streamType;
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        checkAlive("setScreenOnWhilePlaying");
        mScreenOnWhilePlaying = screenOn;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    /**
     * The context may be null; it is not used.
     */
    public void setDataSource(Context context, Uri uri)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        checkState("setDataSource", EnumSet.of(State.IDLE));
        if (uri == null) {
            throw new IllegalArgumentException("uri is null");
        }
        mUri = uri;
        mState = State.INITIALIZED;
    }

    public void setDataSource(String path)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        if (path == null) {
            checkState("setDataSource", EnumSet.of(State.IDLE));
            throw new IllegalArgumentException("path is null");
        }
        setDataSource(null, Uri.parse(path));
    }

    /**
     * Moves to PREPARING and posts onPrepared to the main looper.
     */
    public void prepareAsync() throws IllegalStateException {
        // The source is never opened, so onPrepared always follows on the next main-looper turn;
        // the library opens the stream and can report failure through OnErrorListener instead.
        checkState("prepareAsync", EnumSet.of(State.INITIALIZED, State.STOPPED));
        mState = State.PREPARING;
        mPosition = 0;
        final int generation = mGeneration;
        mMainHandler.post(() -> {
            if (generation != mGeneration || mState != State.PREPARING) {
                return;
            }
            mState = State.PREPARED;
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(this);
            }
        });
    }

    public void start() throws IllegalStateException {
        checkState("start", EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.COMPLETED));
        mState = State.STARTED;
    }

    public void pause() throws IllegalStateException {
        checkState("pause", EnumSet.of(State.STARTED, State.PAUSED, State.COMPLETED));
        mState = State.PAUSED;
    }

    public void stop() throws IllegalStateException {
        checkState("stop", EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.COMPLETED,
                State.STOPPED));
        mState = State.STOPPED;
        mPosition = 0;
    }

    /**
     * Back to IDLE from any live state; drops options, source and pending callbacks.
     */
    public void reset() {
        checkAlive("reset");
        mGeneration++;
        mState = State.IDLE;
        mPosition = 0;
        mUri = null;
        mOptions.clear();
    }

    /**
     * Ends the player; later calls throw IllegalStateException. Releasing twice does nothing.
     */
    public void release() {
        mGeneration++;
        mState = State.END;
        mPosition = 0;
        mUri = null;
        mHolder = null;
        mSurface = null;
        mOptions.clear();
    }

    /**
     * Sets the position (clamped at 0) and posts onSeekComplete to the main looper.
     */
    public void seekTo(long msec) throws IllegalStateException {
        checkState("seekTo", EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.COMPLETED));
        mPosition = Math.max(0, msec);
        final int generation = mGeneration;
        mMainHandler.post(() -> {
            if (generation == mGeneration && mOnSeekCompleteListener != null) {
                mOnSeekCompleteListener.onSeekComplete(this);
            }
        });
    }

    public void setDisplay(SurfaceHolder holder) {
        checkAlive("setDisplay");
        mHolder = holder;
    }

    /**
     * This stub only keeps the surface; the library renders decoded frames to it.
     */
    public void setSurface(Surface surface) {
        checkAlive("setSurface");
        mSurface = surface;
    }

    public boolean isPlaying() {
        checkAlive("isPlaying");
        return mState == State.STARTED;
    }

    /** No decoding, so always 0. */
    public int getVideoWidth() {
        checkAlive("getVideoWidth");
        return 0;
    }

    /** No decoding, so always 0. */
    public int getVideoHeight() {
        checkAlive("getVideoHeight");
        return 0;
    }

    /** No decoding, so always 0. */
    public long getDuration() {
        checkAlive("getDuration");
        return 0;
    }

    /** The last position set by seekTo, 0 after prepare, stop or reset. */
    public long getCurrentPosition() {
        checkAlive("getCurrentPosition");
        return mPosition;
    }
}

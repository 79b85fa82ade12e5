/*
 * Shows one file at a time from a list passed in through the launching Intent, either an image
 * loaded with Glide or a video in an XVideoView, with a horizontal thumbnail strip for switching
 * between entries. The entry at mCurrentPosition drives everything: initPreview reads it to choose
 * the layout, the source (a local path, or BASE_HOST plus the remote path) and the download icon,
 * and the delete and download actions act on that same entry. Remote deletes and the repeating
 * heartbeat use NetClient's property call through RxJava. Downloads go through DownloadUtil, whose
 * listener posts dialog updates to the UI thread. Deleted and downloaded entries are collected and
 * set as the activity result on each exit path in this class, including a dropped connection or a
 * shutdown notice while viewing remote files.
 */
package com.valbenex.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenex.R;
import com.valbenex.adapter.FilePreviewAdapter;
import com.valbenex.base.BaseConnectableActivity;
import com.valbenex.constant.FileConstant;
import com.valbenex.constant.MenuConstant;
import com.valbenex.constant.UrlConstant;
import com.valbenex.dialog.ConfirmDialog;
import com.valbenex.dialog.DownloadDialog;
import com.valbenex.dialog.ProgressDialog;
import com.valbenex.entity.BaseFileItem;
import com.valbenex.entity.FileItemData;
import com.valbenex.entity.FileType;
import com.valbenex.model.DownloadListener;
import com.valbenex.model.DownloadTask;
import com.valbenex.model.DownloadUtil;
import com.valbenex.model.GlideApp;
import com.valbenex.model.NetClient;
import com.valbenex.permission.PermissionX;
import com.valbenex.utils.FileUtil;
import com.valbenex.view.OnItemClickListener;
import com.jallaza.player.IXMediaPlayer;
import com.jallaza.player.XVideoView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

/**
 * Lifecycle order matters here. onCreate reads the list and builds the views and the first
 * preview. onResume resumes playback, restarts the progress loop and starts heartbeats for remote
 * files. onPause pauses playback and stops the loop.
 */
public class DetailActivity extends BaseConnectableActivity {
    private static String TAG = DetailActivity.class.getSimpleName();
    private static final String EXTRA_FILE_LIST = "file_list";
    private static final String EXTRA_CURRENT_POSITION = "current_position";
    public static final String RESULT_EXTRA_DELETED_FILES = "deleted_files";
    public static final String RESULT_EXTRA_DOWNLOADED_FILES = "downloaded_files";

    /**
     * 文件详情活动跳转所需Intent
     * @param context 当前上下文
     * @param fileList 要预览的文件列表
     * @param currentPosition 初始显示的文件内容在fileList中的索引
     * @return 启动活动所需的Intent
     */
    public static Intent getIntent(Context context, List<? extends BaseFileItem> fileList, int currentPosition) {
        Intent intent = new Intent(context, DetailActivity.class);
        // The list is cast to Serializable, so callers must pass a List implementation that is
        // Serializable, such as ArrayList; any other implementation makes this cast throw
        // ClassCastException.
        intent.putExtra(EXTRA_FILE_LIST, (Serializable) fileList);
        intent.putExtra(EXTRA_CURRENT_POSITION, currentPosition);
        return intent;
    }

    private RelativeLayout rlPlayerView;
    private XVideoView playerView;
    private ImageView ivCover;
    private ImageButton ibCenterPlay;
    private TextView tvCenterPlay;
    private ProgressBar pbBuffering;
    private ImageButton ibLandscapeBack;
    private RelativeLayout rlControllerBar;
    private ImageButton ibPlay;
    private TextView tvCurrentTime;
    private SeekBar sbPlay;
    private TextView tvTotalTime;
    private ImageButton ibZoom;
    private RecyclerView thumbRecyclerView;
    private LinearLayout llBottomOptions;
    private ImageButton ibDelete;
    private ImageButton ibPause;
    /**
     * Package-private rather than private, like the other unmarked fields below, so code outside
     * this class in the same package can reach it.
     */
    ImageButton ibDownload;

    /**
     * Holds only the FileItemData entries from the incoming list, in their original order. Deletes
     * remove entries from it, and the thumbnail adapter is built on this same list object.
     */
    List<FileItemData> mFileList = new ArrayList<>();
    /**
     * Index into mFileList, not into the original Intent list. initData remaps it when entries of
     * other types are dropped.
     */
    int mCurrentPosition = 0;
    /**
     * Starts as the type of the entry the caller selected, so the first setButtonState in
     * initViews shows the right layout. initPreview then updates it each time a file is shown.
     */
    private int mFileType = FileType.VIDEO;     // 默认为视频
    private FilePreviewAdapter mAdapter = null;
    /**
     * Every entry removed in this session, returned to the caller under
     * RESULT_EXTRA_DELETED_FILES.
     */
    private List<FileItemData> mDeletedFiles = new ArrayList<>();
    /**
     * Entries whose download finished in this session. Along with each item's own isDownloaded
     * flag, it decides whether the download icon is disabled and whether prepareDownload does
     * anything.
     */
    List<FileItemData> mDownloadedFiles = new ArrayList<>();

    private ConfirmDialog deleteConfirmDialog = null;

    private ProgressDialog progressDialog = null;

    DownloadDialog downloadDialog = null;
    /**
     * Non-null only while a download is running. Each listener outcome clears it, and it is
     * checked before cancelling from the dialog, a lost connection or a shutdown notice.
     */
    DownloadTask currentDownloadTask = null;
    private String currentPlayedFile;
    /**
     * Guards the one-time registration of the player listeners. It is cleared by the first video
     * shown, local or remote, so later videos reuse the listeners already set on playerView.
     */
    private boolean firstLoad = true;
    /**
     * Mirrors isFromLocal of the entry shown last. Heartbeats, the reconnect flag, the delete path
     * and the exit-on-disconnect checks all read it.
     */
    private boolean fromLocal = false;
    /**
     * Duration reported by the player in onPrepared, read by formatTime as milliseconds. It is
     * reset to 0 on a player error. Zero also makes the progress handler stop, because it is used
     * as a divisor.
     */
    private long mediaDuration = 0L;

    /**
     * The handler is created first because the player listeners set up in initPreview use it.
     * initData must run before initViews, since setButtonState there reads mFileType. initPreview
     * runs last because it needs both the views and the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        playerEventHandler = new PlayerEventHandler(this);
        initData();
        initViews();

        initThumbRecycler();
        initPreview();
    }

    /**
     * needTryConnect is assigned before super.onResume(), so the superclass sees the value for the
     * entry being shown. The progress loop is restarted by sending message 0, which keeps
     * reposting itself while a duration is known.
     */
    @Override
    protected void onResume() {
        needTryConnect = !fromLocal;
        super.onResume();
        if (!PermissionX.isGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Toast.makeText(this, R.string.ae_no_permission, Toast.LENGTH_SHORT).show();
        }
        initHeartbeat();
        if (null != playerView) {
            playerView.play();
            playerEventHandler.sendEmptyMessage(0);
        }
        if (null != mAdapter) {
            mAdapter.onResume();
        }
    }

    /**
     * Clearing every message on the handler stops the 500 ms progress loop, so it does not run
     * against a paused player in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (null != playerView) {
            playerView.pause();
            playerEventHandler.removeCallbacksAndMessages(null);
        }
        if (null != mAdapter) {
            mAdapter.onPause();
        }
    }

    /**
     * Frees the player's resources when the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != playerView) {
            playerView.release();
        }
    }

    /**
     * Each button shares one click listener that switches on the view id. The seek bar range is
     * fixed at 0 to 100, so its value is read as a percentage of mediaDuration.
     */
    private void initViews() {
        rlPlayerView = findViewById(R.id.rl_player_view);
        playerView = findViewById(R.id.player_view);
        ivCover = findViewById(R.id.iv_cover);
        ibCenterPlay = findViewById(R.id.btn_center_play);
        tvCenterPlay = findViewById(R.id.tv_center_play);
        pbBuffering = findViewById(R.id.pb_buffering);
        ibLandscapeBack = findViewById(R.id.ib_landscape_back);
        rlControllerBar = findViewById(R.id.rl_controller_bar);
        ibPlay = findViewById(R.id.ib_play);
        tvCurrentTime = findViewById(R.id.tv_current_time_landscape);
        sbPlay = findViewById(R.id.progress_bar_landscape);
        tvTotalTime = findViewById(R.id.tv_total_time_landscape);
        ibZoom = findViewById(R.id.ib_zoom);
        thumbRecyclerView = findViewById(R.id.rv_thumbs);
        llBottomOptions = findViewById(R.id.ll_bottom_options);
        ibDelete = findViewById(R.id.ib_delete);
        ibPause = findViewById(R.id.ib_pause);
        ibDownload = findViewById(R.id.ib_download);
        setButtonState();

        ibCenterPlay.setOnClickListener(onClickListener);
        ibLandscapeBack.setOnClickListener(onClickListener);
        ibPlay.setOnClickListener(onClickListener);
        ibZoom.setOnClickListener(onClickListener);
        ibDelete.setOnClickListener(onClickListener);
        ibPause.setOnClickListener(onClickListener);
        ibDownload.setOnClickListener(onClickListener);
        sbPlay.setMax(100);
        sbPlay.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    /**
     * Switches between the two layouts. An image shows ivCover and hides the video view,
     * controller bar and pause button; any other type is treated as video and does the reverse.
     */
    private void setButtonState() {
        if (mFileType == FileType.IMAGE) {     // 图片
            playerView.setVisibility(View.GONE);
            ivCover.setVisibility(View.VISIBLE);
            rlControllerBar.setVisibility(View.GONE);
            ibPause.setVisibility(View.GONE);
        } else {        // 视频
            playerView.setVisibility(View.VISIBLE);
            rlControllerBar.setVisibility(View.VISIBLE);
            ivCover.setVisibility(View.GONE);
            ibPause.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies only FileItemData items and maps the caller's index into the filtered list. For
     * example, [A, X, B], where X is another type, with currentPosition 2 gives mFileList [A, B];
     * at i = 2 the size is 2, so mCurrentPosition becomes 1. A missing Intent or list leaves
     * mFileList empty, and initPreview then shows the no-file state.
     */
    private void initData() {
        Intent intent = getIntent();
        if (null == intent) {
            return;
        }

        List<BaseFileItem> fileList = (List<BaseFileItem>) intent.getSerializableExtra(EXTRA_FILE_LIST);
        if (null == fileList) {
            return;
        }
        int currentPosition = intent.getIntExtra(EXTRA_CURRENT_POSITION, 0);
        BaseFileItem item = fileList.get(currentPosition);
        if (item instanceof  FileItemData) {
            mFileType = ((FileItemData)item).getFileType();
        }
        for (int i = 0;i < fileList.size();i++) {
            if (fileList.get(i) instanceof FileItemData) {
                mFileList.add((FileItemData) fileList.get(i));
            }
            if (i == currentPosition) {
                mCurrentPosition = mFileList.size() - 1;
            }
        }
    }

    /**
     * The adapter gets the same list object that afterDelete later edits, which is why
     * notifyDataSetChanged is enough there. The strip starts scrolled to, and highlighting, the
     * entry chosen by the caller.
     */
    private void initThumbRecycler() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        thumbRecyclerView.setLayoutManager(linearLayoutManager);

        mAdapter = new FilePreviewAdapter(this, mFileList);
        mAdapter.setCurrentItem(mCurrentPosition);
        mAdapter.setOnItemClickListener(onItemClickListener);
        thumbRecyclerView.setAdapter(mAdapter);
        thumbRecyclerView.scrollToPosition(mCurrentPosition);
    }

    /**
     * Called on start, after each thumbnail click and after each delete. It shows
     * mFileList[mCurrentPosition], or hides the player, strip, controls and options and shows a
     * "no file" title when the list is empty. An empty timestamp falls back to a fixed title
     * string.
     */
    private void initPreview() {
        FileItemData fileItemData = null;
        if (!(null == mFileList || mFileList.isEmpty())) {
            fileItemData = mFileList.get(mCurrentPosition);
        }
        if (null != fileItemData) {
            mFileType = fileItemData.getFileType();
            setButtonState();

            fromLocal = fileItemData.isFromLocal();
            String time = fileItemData.getTime();
            initTitleBar(TextUtils.isEmpty(time) ? "2020-01-01 00:00:00" : time);
            if (null != playerView) {
                // Stops the previous video before showing a file, local or remote, so an image
                // does not play over old audio.
                playerView.stop();
            }
            // Local files are loaded from their path as is, and the download icon is always set to
            // its disabled image.
            if (fileItemData.isFromLocal()) {   // 从本地播放
                String url = fileItemData.getPath();
                if (mFileType == FileType.IMAGE) {
                    GlideApp.with(this).load(url).into(ivCover);
                } else {
                    // Listeners are registered on playerView only on the first video; later videos
                    // go straight to initMediaPlayer, which recreates the player on the same view.
                    if (firstLoad) {
                        firstLoad = false;
                        currentPlayedFile = url;
                        playerView.init(!fromLocal, false);
                        // onPrepared records the duration, shows the total time and starts the
                        // progress loop.
                        playerView.setOnPreparedListener(new IXMediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(IXMediaPlayer mediaPlayer) {
                                mediaDuration = mediaPlayer.getDuration();
                                tvTotalTime.setText(formatTime(mediaDuration));
                                ibPause.setImageResource(R.drawable.ae_selector_folder_btn_pause);
                                playerEventHandler.sendEmptyMessage(0);
                            }
                        });
                        playerView.setOnPlayListener(new XVideoView.OnPlayListener() {
                            @Override
                            public void onPlay() {
                                ibPause.setImageResource(R.drawable.ae_selector_folder_btn_pause);
                                playerEventHandler.sendEmptyMessage(0);
                            }
                        });
                        playerView.setOnStopListener(new XVideoView.OnStopListener() {
                            @Override
                            public void onStop() {
                                ibPause.setImageResource(R.drawable.ae_selector_folder_btn_play);
                                playerEventHandler.removeCallbacksAndMessages(null);
                            }
                        });
                        // On completion the time and bar are pinned to the end, because the 500 ms
                        // loop can stop just short of 100.
                        playerView.setOnCompletionListener(new IXMediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(IXMediaPlayer mediaPlayer) {
                                tvCurrentTime.setText(formatTime(mediaDuration));
                                sbPlay.setProgress(100);
                                playerEventHandler.removeCallbacksAndMessages(null);
                            }
                        });
                        // Returning false leaves the error for the player's own handling; the
                        // reset duration also makes any further progress ticks return early.
                        playerView.setOnErrorListener(new IXMediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(IXMediaPlayer mediaPlayer, int what, int extra) {
                                ibPause.setImageResource(R.drawable.ae_selector_folder_btn_play);
                                playerEventHandler.removeCallbacksAndMessages(null);
                                mediaDuration = 0L;
                                return false;
                            }
                        });
                    }
                    initMediaPlayer(url);
                }
                ibDownload.setImageResource(R.mipmap.ae_foldernav_btn_download_d);
            } else {                            // 从远程查看
                // Checks both this session's list and the item's own flag, so a file downloaded
                // earlier or during this visit both show the disabled icon.
                if (mDownloadedFiles.contains(fileItemData) || fileItemData.isDownloaded()) {
                    ibDownload.setImageResource(R.mipmap.ae_foldernav_btn_download_d);
                } else {
                    ibDownload.setImageResource(R.drawable.ae_selector_foldernav_btn_download);
                }
                // The remote URL is BASE_HOST followed by the item's path, the same form
                // prepareDownload uses for the download source.
                String url = UrlConstant.BASE_HOST + fileItemData.getPath();
                if (mFileType == FileType.IMAGE) {
                    GlideApp.with(this).load(url).into(ivCover);
                } else {
                    // Same listener set as in the local branch, registered only once per activity
                    // through firstLoad.
                    if (firstLoad) {
                        firstLoad = false;
                        currentPlayedFile = url;
                        playerView.init(!fromLocal, false);
                        playerView.setOnPreparedListener(new IXMediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(IXMediaPlayer mediaPlayer) {
                                mediaDuration = mediaPlayer.getDuration();
                                tvTotalTime.setText(formatTime(mediaDuration));
                                ibPause.setImageResource(R.drawable.ae_selector_folder_btn_pause);
                                playerEventHandler.sendEmptyMessage(0);
                            }
                        });
                        playerView.setOnPlayListener(new XVideoView.OnPlayListener() {
                            @Override
                            public void onPlay() {
                                ibPause.setImageResource(R.drawable.ae_selector_folder_btn_pause);
                                playerEventHandler.sendEmptyMessage(0);
                            }
                        });
                        playerView.setOnStopListener(new XVideoView.OnStopListener() {
                            @Override
                            public void onStop() {
                                ibPause.setImageResource(R.drawable.ae_selector_folder_btn_play);
                                playerEventHandler.removeCallbacksAndMessages(null);
                            }
                        });
                        playerView.setOnCompletionListener(new IXMediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(IXMediaPlayer mediaPlayer) {
                                tvCurrentTime.setText(formatTime(mediaDuration));
                                sbPlay.setProgress(100);
                                playerEventHandler.removeCallbacksAndMessages(null);
                            }
                        });
                        playerView.setOnErrorListener(new IXMediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(IXMediaPlayer mediaPlayer, int what, int extra) {
                                ibPause.setImageResource(R.drawable.ae_selector_folder_btn_play);
                                playerEventHandler.removeCallbacksAndMessages(null);
                                mediaDuration = 0L;
                                return false;
                            }
                        });
                    }
                    initMediaPlayer(url);
                }
            }
        } else {
            rlPlayerView.setVisibility(View.GONE);
            thumbRecyclerView.setVisibility(View.GONE);
            rlControllerBar.setVisibility(View.GONE);
            llBottomOptions.setVisibility(View.GONE);
            initTitleBar(getString(R.string.ae_detail_no_file));
        }
    }

    /**
     * Sends one heartbeat right away, since Observable.interval first emits only after a full
     * interval. The result is true only when the body contains both "0" and "OK", but the observer
     * ignores it along with any error.
     */
    private void heartbeatOnce() {
        DisposableObserver<Boolean> heartbeatOnceObserver = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean isSuccess) {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        };

        // Registered with the superclass's disposable tracking before subscribing.
        addDisposable(heartbeatOnceObserver);

        Map<String, String> params = new HashMap<>();
        params.put("value", "heartbeat");
        NetClient.getInstance().getProtocol().property(UrlConstant.BASE_URL, "set", "Playback", params)
                .onTerminateDetach()
                .map(body -> {
                    String string = body.string();
                    return !TextUtils.isEmpty(string) && string.contains("0")
                            && string.contains("OK");
                })
                .onTerminateDetach()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(heartbeatOnceObserver);
    }

    /**
     * Runs on every onResume, but only while a remote file is shown; local viewing sends no
     * heartbeats.
     */
    private void initHeartbeat() {
        if (fromLocal) {
            return;
        }
        heartbeatOnce();
        DisposableObserver<Boolean> heartbeatObserver = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean isSuccess) {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        };

        addDisposable(heartbeatObserver);

        final Map<String, String> params = new HashMap<>();
        params.put("value", "heartbeat");
        // Repeats the heartbeat request every 5 s on the io scheduler until the observer is
        // disposed. A failed request is skipped, and the next tick sends again.
        Observable.interval(MenuConstant.HEART_BEAT_INTERVAL, TimeUnit.SECONDS)
                .onTerminateDetach()
                .flatMap(aLong -> NetClient.getInstance().getProtocol().property(UrlConstant.BASE_URL, "set", "Playback", params)
                        .onErrorResumeNext(Observable.<ResponseBody>empty()))
                .onTerminateDetach()
                .map(body -> {
                    String string = body.string();
                    return !TextUtils.isEmpty(string) && string.contains("0")
                            && string.contains("OK");
                })
                .onTerminateDetach()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(heartbeatObserver);
    }

    /**
     * Dismisses the dialog before deleting, so the remote delete's progress dialog is the only one
     * shown.
     */
    private void showDeleteConfirmDialog() {
        // The dialog is built once and reused. Later calls only refresh the file name in its text;
        // the confirm reads the fromLocal field, which initPreview keeps on the shown file.
        final String fileName = mFileList.get(mCurrentPosition).getName();
        if (null == deleteConfirmDialog) {
            deleteConfirmDialog = new ConfirmDialog(this);
            deleteConfirmDialog.setTitle(R.string.ae_dialog_title_alert);
            deleteConfirmDialog.setContent(getString(R.string.ae_delete_file_sure_with_name, fileName));
            deleteConfirmDialog.setConfirmListener(view -> {
                if (null != deleteConfirmDialog) {
                    deleteConfirmDialog.dismiss();
                }
                if (fromLocal) {
                    deleteLocalFile();
                } else {
                    deleteRemoteFile();
                }
            });
            deleteConfirmDialog.setCancelListener(view -> {
                if (null != deleteConfirmDialog) {
                    deleteConfirmDialog.dismiss();
                }
            });
        } else {
            deleteConfirmDialog.setContent(getString(R.string.ae_delete_file_sure_with_name, fileName));
        }
        deleteConfirmDialog.show();
    }

    /**
     * Records the entry and then keeps the index valid. Deleting the last entry moves back one;
     * otherwise the index stays and the next entry slides into it. For example, size 3 at index 2
     * becomes index 1 of 2, and size 3 at index 0 stays at index 0. Deleting the only entry gives
     * -1 with an empty list, which initPreview shows as the no-file state.
     */
    private void afterDelete() {
        mDeletedFiles.add(mFileList.get(mCurrentPosition));
        int newPos = mCurrentPosition == (mFileList.size() - 1) ? mCurrentPosition - 1 : mCurrentPosition;
        mFileList.remove(mCurrentPosition);
        mCurrentPosition = newPos;
        mAdapter.setCurrentItem(mCurrentPosition);
        mAdapter.notifyDataSetChanged();
        initPreview();
    }

    /**
     * 删除行车记录仪本地的文件
     */
    private void deleteRemoteFile() {
        // The path is captured before the request, so it names the entry that was shown when the
        // delete was confirmed.
        String cmd = mFileList.get(mCurrentPosition).getPath();
        DisposableObserver<Boolean> disposableObserver = new DisposableObserver<Boolean>() {
            // onStart runs when subscribe is called on the main thread, so the progress dialog
            // shows before the request goes out.
            @Override
            protected void onStart() {
                super.onStart();
                showProgressDialog();
            }

            @Override
            public void onNext(Boolean aBoolean) {
            }

            @Override
            public void onError(Throwable e) {
                dismissProgressDialog();
                Toast.makeText(DetailActivity.this, R.string.ae_delete_failed, Toast.LENGTH_SHORT).show();
            }

            // Only onComplete, which runs after a successful map, removes the entry from the list;
            // onNext does nothing.
            @Override
            public void onComplete() {
                dismissProgressDialog();
                Toast.makeText(DetailActivity.this, R.string.ae_delete_success, Toast.LENGTH_SHORT).show();
                afterDelete();
            }
        };
        addDisposable(disposableObserver);
        // Every "/" in the path becomes "$". The "\\$" replacement escapes the dollar sign, which
        // replaceAll would otherwise read as a group reference. For example, "/A/B.mp4" becomes
        // "$A$B.mp4".
        NetClient.getInstance().getProtocol().property(UrlConstant.BASE_URL, "del", cmd.replaceAll("/", "\\$"), Collections.emptyMap())
                .map(body -> {
                    String s = body.string();
                    Log.e(TAG, "delete " + cmd + " result: " + s);
                    if (TextUtils.isEmpty(s)
                            || !s.contains("0")
                            || !s.contains("OK")) {
                        // A response without both "0" and "OK", or an empty one, is turned into an
                        // error, so onError shows the failure toast and the list is left as it
                        // was.
                        throw new IllegalStateException();
                    }
                    return true;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(disposableObserver);
    }

    /**
     * 删除本地存储的文件
     */
    private void deleteLocalFile() {
        // File.delete runs on the calling thread and reports failure by returning false, not by
        // throwing, so only a true result removes the entry.
        String path = mFileList.get(mCurrentPosition).getPath();
        File file = new File(path);
        if (file.delete()) {
            Toast.makeText(this, R.string.ae_delete_success, Toast.LENGTH_SHORT).show();
            afterDelete();
        } else {
            Toast.makeText(this, R.string.ae_delete_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Created once with the deleting title and reused by later deletes.
     */
    private void showProgressDialog() {
        if (null == progressDialog) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.ae_file_deleting);
        }
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Builds BASE_STORAGE_PATH/subFolder/subFullName from the remote path, using the two FileUtil
     * helpers. It returns null when either part comes back empty, and prepareDownload then stops
     * without showing anything.
     */
    private String getStoragePath(String valbeNexFullAbsoluteName) {
        String subFolderName = FileUtil.subFolderNameFromMSFilePath(valbeNexFullAbsoluteName);
        String subFullName = FileUtil.subFullNameFromMSFilePath(valbeNexFullAbsoluteName);
        if (TextUtils.isEmpty(subFolderName) || TextUtils.isEmpty(subFullName)) {
            return null;
        }
        return FileConstant.BASE_STORAGE_PATH + "/" + subFolderName + "/" + subFullName;
    }

    /**
     * Does nothing for an entry already downloaded, by flag or in this session, or one whose
     * storage path cannot be built. Otherwise it shows the dialog first and then starts the task,
     * keeping the handle so it can be cancelled.
     */
    private void prepareDownload() {
        final FileItemData currentItem = mFileList.get(mCurrentPosition);
        if (currentItem.isDownloaded() || mDownloadedFiles.contains(currentItem)) {
            return;
        }
        final String url = mFileList.get(mCurrentPosition).getPath();
        String storagePath = getStoragePath(url);
        if (TextUtils.isEmpty(storagePath)) {
            return;
        }
        showDownloadDialog();
        currentDownloadTask = DownloadUtil.getInstance().download(UrlConstant.BASE_HOST + url, storagePath, downloadListener);
    }

    /**
     * Callbacks may arrive off the main thread. onProgress and onFinish post their view work
     * through runOnUiThread.
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onStart() {

        }

        @Override
        public void onProgress(int progress) {
            // progress is shown as the percent value in the title. Dialog updates are posted
            // to the UI thread.
            if (null != downloadDialog) {
                runOnUiThread(() -> {
                    downloadDialog.setProgress(progress);
                    downloadDialog.setTitle(getString(R.string.ae_downloading_with_percent, String.valueOf(progress)));
                });
            }
        }

        @Override
        public void onFinish(File file) {
            currentDownloadTask = null;
            // Marks the entry at the current index at finish time, which also switches the button
            // to its disabled icon. The listener runs on the download thread, views on the UI one.
            runOnUiThread(() -> {
                mDownloadedFiles.add(mFileList.get(mCurrentPosition));
                dismissDownloadDialog();
                ibDownload.setImageResource(R.mipmap.ae_foldernav_btn_download_d);
            });
        }

        // Both cancel and failure just clear the task and hide the dialog, leaving the entry
        // unmarked so it can be downloaded again.
        @Override
        public void onCancel() {
            currentDownloadTask = null;
            dismissDownloadDialog();
        }

        @Override
        public void onFail(Throwable throwable) {
            currentDownloadTask = null;
            dismissDownloadDialog();
        }
    };

    /**
     * Built once and reused, with the title reset to 0 percent for each new download. Its cancel
     * button hides the dialog and cancels any running task.
     */
    private void showDownloadDialog() {
        if (null == downloadDialog) {
            downloadDialog = new DownloadDialog(this);
            downloadDialog.setTitle(getString(R.string.ae_downloading_with_percent, "0"));
            downloadDialog.setProgress(0);
            downloadDialog.setCancelListener(view -> {
                dismissDownloadDialog();
                if (null != currentDownloadTask) {
                    currentDownloadTask.cancel();
                }
            });
        } else {
            downloadDialog.setTitle(getString(R.string.ae_downloading_with_percent, "0"));
        }
        downloadDialog.show();
    }

    /**
     * Safe to call when no dialog was ever made; it only dismisses an existing one.
     */
    final void dismissDownloadDialog() {
        if (null != downloadDialog) {
            downloadDialog.dismiss();
        }
    }

    /**
     * A thumbnail tap moves the index to the tapped position and reloads the preview through the
     * same path used at start.
     */
    private OnItemClickListener onItemClickListener = new OnItemClickListener() {
        @Override
        public void onClick(View view, int position) {
            mCurrentPosition = position;
            initPreview();
        }
    };

    /**
     * Download is refused with a toast when external storage read permission is missing. The pause
     * button toggles on the player's current isPlaying state.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ib_delete:
                    showDeleteConfirmDialog();
                    break;
                case R.id.ib_download:
                    if (!PermissionX.isGranted(DetailActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        Toast.makeText(DetailActivity.this, R.string.ae_no_permission_download, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    prepareDownload();
                    break;
                case R.id.ib_pause:
                    if (null != playerView) {
                        if (playerView.isPlaying()) {
                            playerView.pause();
                        } else {
                            playerView.play();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * The result is set before finish(), so the caller gets both lists on a system back press.
     */
    @Override
    public void onBackPressed() {
        beforeFinish();
        finish();
    }

    /**
     * Sets the same result as onBackPressed, so this exit path also reports the deleted and
     * downloaded lists.
     */
    @Override
    protected void beforeBackBtnPerformClick() {
        super.beforeBackBtnPerformClick();
        beforeFinish();
    }

    /**
     * Always returns RESULT_OK, with both lists even when they are empty.
     */
    private void beforeFinish() {
        Intent intent = new Intent();
        intent.putExtra(RESULT_EXTRA_DELETED_FILES, (Serializable) mDeletedFiles);
        intent.putExtra(RESULT_EXTRA_DOWNLOADED_FILES, (Serializable) mDownloadedFiles);
        setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Recreates the player for the new source on each video shown; the listeners from the first
     * load stay on playerView.
     */
    private void initMediaPlayer(String url) {
        if (null != playerView) {
            playerView.recreatePlayer(url);
        }
    }

    /**
     * Only user drags update currentProgress, so programmatic updates from the progress loop do
     * not become seek targets. The seek happens on release. For example, 40 with a duration of
     * 300000 gives 40 * 300000 / 100f = 120000.
     */
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        int currentProgress = 0;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                currentProgress = progress;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (null != playerView) {
                Log.e(TAG, "seek to : " + ((currentProgress * mediaDuration) / 100f));
                playerView.seekTo((long) ((currentProgress * mediaDuration) / 100f));
            }
        }
    };

    /**
     * Holds the activity weakly, so queued messages do not keep a finished activity alive. It was
     * created with the no-argument Handler constructor in onCreate, so it runs on the main looper.
     */
    private static class PlayerEventHandler extends Handler {
        private WeakReference<DetailActivity> owner;
        PlayerEventHandler(DetailActivity detailActivity) {
            owner = new WeakReference<>(detailActivity);
        }
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Each tick sets the bar to position * 100 / duration and shows the position, then
            // reposts itself after 500 ms. For example, 75000 of 300000 gives 25. It stops when
            // the activity is gone or the duration is 0, which also avoids dividing by zero.
            if (msg.what == 0) {
                if (null == owner.get()) {
                    return;
                }
                if (owner.get().mediaDuration == 0L) {
                    return;
                }
                owner.get().sbPlay.setProgress((int)((owner.get().playerView.getCurrentPosition() * 100L) / owner.get().mediaDuration));
                owner.get().tvCurrentTime.setText(formatTime(owner.get().playerView.getCurrentPosition()));
                sendEmptyMessageDelayed(0, 500);
            }
        }
    }

    /**
     * Drops partial seconds, then splits the rest into hours, minutes and seconds. For example,
     * 3725000 ms gives 3725 s, which is 01:02:05, and 125000 ms gives 02:05. Hours appear only
     * when at least one full hour remains.
     */
    private static String formatTime(long timeMillis) {
        int time = (int)(timeMillis / 1000);
        int sec = time % 60;
        time /= 60;
        int min = time % 60;
        time /= 60;
        int hour = time;
        return hour > 0 ? String.format("%02d:%02d:%02d", hour, min, sec) : String.format("%02d:%02d", min, sec);
    }

    /**
     * Set in onCreate before anything that can post to it; read by the player listeners and by the
     * lifecycle methods.
     */
    private PlayerEventHandler playerEventHandler;

    @Override
    public void onDeviceModeChangeFinishNotification() {
        Log.e(TAG, "onDeviceModeChangeFinishNotification");
    }

    @Override
    public void onPlaybackModeChanged(boolean playback) {

    }

    @Override
    public void onSDCardStateChangedFromNotification(String sdCardMessage) {

    }

    /**
     * Losing the connection while a remote file is shown cancels any download, hides its dialog,
     * sets the result and closes the screen; local viewing is left untouched.
     */
    @Override
    public void onDeviceConnectionStateChanged(boolean isWifiConnected) {
        if (!isWifiConnected && !fromLocal) {
            if (null != currentDownloadTask) {
                currentDownloadTask.cancel();
                currentDownloadTask = null;
            }
            dismissDownloadDialog();
            beforeFinish();
            finish();
        }
    }

    /**
     * Only a message equal to "YES", ignoring case, and only while a remote file is shown,
     * triggers the same shutdown path as a lost connection.
     */
    @Override
    public void onShutdownMessageFromNotification(String fullMessage) {
        Log.e(TAG, "DetailActivity onShutdownMessageFromNotification");
        if ("YES".equalsIgnoreCase(fullMessage)) {
            if (!fromLocal) {
                if (null != currentDownloadTask) {
                    currentDownloadTask.cancel();
                    currentDownloadTask = null;
                }
                dismissDownloadDialog();
                beforeFinish();
                finish();
            }
        }
    }

    @Override
    public void onRecStateChangedFromNotification(String fullMessage) {

    }
}

/*
 * Shows the files of one directory type on a remote device as a three-column grid with full-width
 * date headers, loads them 32 at a time, and lets the user select and delete them. Every load path
 * sends a "dir" request with dirType and a from/count query, runs the subclass's parse on the main
 * thread to fill fileList, then switches between the loading, empty, no-connection and list panels
 * and refreshes the adapter. Deletion copies the selected rows into needDeleteFiles, asks for
 * confirmation, then sends one "del" request after another, removing each row, and its header once
 * the header has no rows left. Connection, playback-mode and storage notifications all lead back
 * to doAfterConnectionCheck or initFileList.
 */
package com.valbenex.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenex.R;
import com.valbenex.adapter.RemoteFileAdapter;
import com.valbenex.base.BaseFragment;
import com.valbenex.constant.UrlConstant;
import com.valbenex.dialog.ConfirmDialog;
import com.valbenex.dialog.ProgressDialog;
import com.valbenex.entity.BaseFileItem;
import com.valbenex.entity.FileItemData;
import com.valbenex.entity.FileItemHeader;
import com.valbenex.model.NetClient;
import com.valbenex.utils.FileUtil;
import com.valbenex.view.OnEditStateChangedListener;
import com.valbenex.view.OnItemClickListener;
import com.valbenex.view.OnSelectAllStateChangedListener;
import com.valbenex.view.OnSelectedItemCountChangedListener;
import com.valbenex.view.RemoteFileItemDecoration;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Subclasses supply parse, which turns a JSON page into rows of fileList (and keeps groupCache and
 * endIndexOfDataList in step), and the two format-event hooks. fileList is handed to the adapter
 * by reference, so every change to it must be followed by a notify call on the main thread.
 */
public abstract class BaseAlbumFileFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "BaseAlbumFileFragment";

    /**
     * Matched in onActivityResult to pick up the results of the detail screen opened by
     * onItemClickListener.
     */
    private static final int REQUEST_CODE_DETAIL_FROM_REMOTE = 1;
    /**
     * Key of the arguments bundle that holds dirType; onCreate reads it, so it must be set before
     * the fragment is created.
     */
    static final String EXTRA_DIR_TYPE = "dir_type";
    /**
     * Sent as "count" for both the first page and every later page.
     */
    private final int DATA_PAGE_SIZE = 32;
    /**
     * Sent as the path argument of every "dir" request; it stays null when the fragment has no
     * arguments.
     */
    private String dirType;

    private SmartRefreshLayout refreshLayout;
    private RecyclerView fileListView;
    private RemoteFileAdapter fileListAdapter;
    private RelativeLayout rlBottomOptions;
    private LinearLayout llBottomSelectAll;
    private CheckBox cbSelectAll;
    private TextView tvSelectedItemCount;
    private TextView tvSelectState;
    private ImageButton btnBottomDelete;

    private RelativeLayout rlNoConnection;
    private RelativeLayout rlLoading;
    private RelativeLayout rlEmpty;
    private TextView tvNoFileRetry;

    /**
     * A Vector, so single calls are synchronized; the adapter, the span lookup and the subclass's
     * parse all read or write this same instance.
     */
    List<BaseFileItem> fileList = new Vector<>();
    /**
     * updateFileListAfterDelete expects this to map each header's date string to the number of
     * data rows still under that header.
     */
    Map<String, Integer> groupCache = new HashMap<>();
    /**
     * Read only as the "from" offset of the next page; it is protected so subclasses can move it
     * as pages arrive.
     */
    protected int endIndexOfDataList = 0;

    private boolean editMode = false;
    /**
     * Set while the adapter pushes its select-all state into the checkbox, so the checkbox's own
     * listener does not echo the change back into the adapter.
     */
    private boolean fromListener = false;

    private ConfirmDialog deleteConfirmDialog = null;
    private ProgressDialog progressDialog = null;
    /**
     * Copy of the rows picked for deletion, taken in prepareDelete; the batch code reads its size
     * to find the last item, and it is cleared on cancel and when the batch closes.
     */
    private List<BaseFileItem> needDeleteFiles = new ArrayList<>();

    private OnEditStateChangedListener onEditStateChangedListener = null;

    /**
     * Runs when the adapter's selection becomes or stops being "all", for example after the user
     * ticks every row by hand; it only mirrors that state in the bottom bar.
     */
    private OnSelectAllStateChangedListener onSelectAllStateChangedListener = new OnSelectAllStateChangedListener() {
        @Override
        public void onStateChanged(boolean selectAll) {
            fromListener = true;
            cbSelectAll.setChecked(selectAll);
            tvSelectState.setText(selectAll ? R.string.ae_cancel : R.string.ae_select_all);
            fromListener = false;
        }
    };
    /**
     * Runs for user taps on the checkbox, and for the programmatic toggle in onClick, and pushes
     * the new state into the adapter.
     */
    private CompoundButton.OnCheckedChangeListener onSelectAllChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (fileListAdapter != null && !fromListener) {
                fileListAdapter.setSelectAll(isChecked);
                tvSelectState.setText(isChecked ? R.string.ae_cancel : R.string.ae_select_all);
            }
        }
    };

    /**
     * Opens the detail screen with the whole list and the tapped position; deletions and downloads
     * made there come back through onActivityResult.
     */
    private OnItemClickListener onItemClickListener = new OnItemClickListener() {
        @Override
        public void onClick(View v, int position) {
            startActivityForResult(
                    DetailActivity.getIntent(
                            getContext(),
                            fileList,
                            position
                    ),
                    REQUEST_CODE_DETAIL_FROM_REMOTE
            );
        }
    };

    private OnSelectedItemCountChangedListener onSelectedItemCountChangedListener = new OnSelectedItemCountChangedListener() {
        @Override
        public void onNewCount(int count) {
        }
    };

    private OnRefreshListener onRefreshListener = new OnRefreshListener() {
        @Override
        public void onRefresh(@NonNull RefreshLayout refreshLayout) {
            loadNewData();
        }
    };
    private OnLoadMoreListener onLoadMoreListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
            loadMoreData();
        }
    };

    /**
     * Called on the main thread with the raw response body; isNew is true for the first page (from
     * 0) and false for later pages. A result above zero is read as "rows were loaded" and triggers
     * an adapter update; zero or less on a first page leads to the empty panel.
     */
    public abstract int parse(String jsonStr, boolean isNew);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(null != args) {
            dirType = args.getString(EXTRA_DIR_TYPE);
        }
    }

    /**
     * The layout is inflated without attaching it to the container; findView must run before
     * initView because initView uses the views it stores.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, int resource) {
        View layout = inflater.inflate(resource, container, false);
        findView(layout);
        initView(layout);
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "onStart");
    }

    /**
     * The connection is checked on every resume, so coming back to the fragment with an empty list
     * starts a fresh load when the device is in playback mode.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");

        boolean isConnected = checkDeviceConnection();
        doAfterConnectionCheck(isConnected);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
        if(fileListAdapter != null) {
            fileListAdapter.onPause();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_DETAIL_FROM_REMOTE:
                if (resultCode == Activity.RESULT_OK) {
                    // The detail screen returns two optional lists under these keys; either may be
                    // absent or empty, and each is then skipped.
                    List<BaseFileItem> deletedItems = (List<BaseFileItem>) data.getSerializableExtra("deleted_files");
                    List<BaseFileItem> downloadedItems = (List<BaseFileItem>) data.getSerializableExtra("downloaded_files");

                    if(deletedItems != null && !deletedItems.isEmpty()) {
                        for(BaseFileItem item : deletedItems) {
                            // Each removal also drops a header whose date has no rows left; the
                            // adapter is notified once after the whole loop.
                            updateFileListAfterDelete(item);
                        }
                        fileListAdapter.notifyDataSetChanged();
                        checkEmpty();
                    }

                    if(downloadedItems != null && !downloadedItems.isEmpty()) {
                        for (BaseFileItem item: downloadedItems) {
                            // indexOf matches by equals, so the returned item need not be the same
                            // instance as the row in fileList; the cast below assumes the match is
                            // a data row.
                            int index = fileList.indexOf(item);
                            if(index != -1) {
                                ((FileItemData)fileList.get(index)).setDownloaded(true);
                            }
                        }
                        fileListAdapter.notifyDataSetChanged();
                    }
                }
                break;
        }
    }

    public void setOnEditStateChangedListener(OnEditStateChangedListener listener) {
        onEditStateChangedListener = listener;
    }

    @Override
    public void findView(View view) {
        refreshLayout = view.findViewById(R.id.file_refresh_layout);
        fileListView = view.findViewById(R.id.file_list_view);
        rlBottomOptions = view.findViewById(R.id.rl_bottom_options);
        llBottomSelectAll = view.findViewById(R.id.ll_bottom_select_all);
        cbSelectAll = view.findViewById(R.id.cb_select_all);
        tvSelectedItemCount = view.findViewById(R.id.tv_count);
        tvSelectState = view.findViewById(R.id.tv_select_state);
        btnBottomDelete = view.findViewById(R.id.ib_bottom_delete);

        rlNoConnection = view.findViewById(R.id.rl_no_connection);
        rlLoading = view.findViewById(R.id.rl_loading);
        rlEmpty = view.findViewById(R.id.rl_empty);
        tvNoFileRetry = view.findViewById(R.id.tv_no_file);
    }

    /**
     * Wires the bottom-bar and retry taps to onClick, the refresh gestures to the load methods,
     * and gives the adapter the shared fileList.
     */
    @Override
    public void initView(View view) {
        llBottomSelectAll.setOnClickListener(this);
        btnBottomDelete.setOnClickListener(this);
        cbSelectAll.setOnCheckedChangeListener(onSelectAllChangedListener);
        tvNoFileRetry.setOnClickListener(this);

        refreshLayout.setOnRefreshListener(onRefreshListener);
        refreshLayout.setOnLoadMoreListener(onLoadMoreListener);

        fileListAdapter = new RemoteFileAdapter(this, fileList);
        fileListAdapter.setOnSelectAllStateChangedListener(onSelectAllStateChangedListener);
        fileListAdapter.setOnItemClickListener(onItemClickListener);
        fileListAdapter.setOnSelectedItemCountChangedListener(onSelectedItemCountChangedListener);
        // Three spans per row: a data row takes 1 span, so three files share a row, while a header
        // takes all 3 and fills its own row.
        GridLayoutManager manager = new GridLayoutManager(getContext(), 3);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return getSpanSizeByType(position);
            }
        });
        fileListView.setLayoutManager(manager);
        fileListView.addItemDecoration(new RemoteFileItemDecoration(getContext()));
        fileListView.setAdapter(fileListAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_bottom_delete:
                prepareDelete();
                break;
            case R.id.ll_bottom_select_all:
                // Toggling the checkbox here fires onSelectAllChangedListener, which updates the
                // adapter because fromListener is false.
                cbSelectAll.setChecked(!cbSelectAll.isChecked());
                break;
            case R.id.tv_no_file:
                // Retry from the empty panel shows the loading overlay first, then runs the same
                // request as pull-to-refresh.
                rlLoading.setVisibility(View.VISIBLE);
                loadNewData();
        }

    }

    /**
     * Shows a toast and stops if the list is empty or nothing is selected; otherwise it copies the
     * selected rows and opens the confirmation.
     */
    private void prepareDelete() {
        if (fileList == null || fileList.isEmpty()
                || fileListAdapter == null
                || fileListAdapter.getSelectedItems() == null
                || fileListAdapter.getSelectedItems().isEmpty()) {
            Toast.makeText(getContext(), R.string.ae_delete_pre_check, Toast.LENGTH_SHORT).show();
            return;
        }

        needDeleteFiles.clear();
        // The adapter reports selections as positions in fileList, so the rows are copied now,
        // while those positions still match the list.
        for (Integer position: fileListAdapter.getSelectedItems()) {
            BaseFileItem item = fileList.get(position);
            Log.e(TAG, "data: " +  item.toString());
            needDeleteFiles.add(item);
        }
        showDeleteConfirmDialog();
    }

    /**
     * The dialog is built once and reused; only its text is refreshed with the current count, e.g.
     * 5 selected rows give the message for 5.
     */
    private void showDeleteConfirmDialog() {
        if (deleteConfirmDialog == null) {
            deleteConfirmDialog = new ConfirmDialog(getContext());
            deleteConfirmDialog.setTitle(R.string.ae_dialog_title_alert);
            deleteConfirmDialog.setContent(getString(R.string.ae_delete_file_sure_with_number, needDeleteFiles.size()));
            deleteConfirmDialog.setConfirmListener(v -> {
                if(deleteConfirmDialog != null) {
                    deleteConfirmDialog.dismiss();
                }

                deleteFiles();
            });
            deleteConfirmDialog.setCancelListener(v -> {
                if(deleteConfirmDialog != null) {
                    deleteConfirmDialog.dismiss();
                }

                // Dropping the copy on cancel means a later batch cannot pick up rows from this
                // one.
                needDeleteFiles.clear();
            });
        } else {
            deleteConfirmDialog.setContent(getString(R.string.ae_delete_file_sure_with_number, needDeleteFiles.size()));
        }

        deleteConfirmDialog.show();
    }

    /**
     * Builds one request per data row, skipping headers, and concat subscribes to them one at a
     * time in list order, so each delete starts only after the previous one completes. A failure
     * ends the chain: later rows are not attempted. For needDeleteFiles = [header, a, b], b is
     * marked last; for [a, header], no row is marked last.
     */
    private void deleteFiles() {
        showProgressDialog();
        List<Observable<Boolean>> observableList = new ArrayList<>();
        for(int i = 0; i < needDeleteFiles.size(); i++) {
            BaseFileItem item = needDeleteFiles.get(i);
            if (item instanceof FileItemHeader) {
                continue;
            }
            FileItemData fileItemData = (FileItemData) item;
            String path = fileItemData.getPath();
            // Path separators are sent to the device as '$'
            Observable<Boolean> operator = NetClient.getInstance().getProtocol()
                    .property(UrlConstant.BASE_URL, "del", path.replaceAll("/", "\\$"), Collections.emptyMap())
                    .map(responseBody -> {
                        // A reply counts as success only when it is non-empty and contains both
                        // "0" and "OK"; any other reply throws, which runs DeleteErrorConsumer and
                        // stops the rest of the batch.
                        String result = responseBody.string();
                        Log.e(TAG, "delete " + path + " result: " + result);
                        if (!TextUtils.isEmpty(result) && result.contains("0") && result.contains("OK")) {
                            return true;
                        } else {
                            throw new IllegalStateException();
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete(new DeleteCompleteAction(item, i == needDeleteFiles.size() - 1))
                    .doOnError(new DeleteErrorConsumer(item));
            observableList.add(operator);
        }

        // The per-row actions attached above do the work, so the item and error callbacks are
        // empty. When a row marked last has closed the batch, needDeleteFiles is already empty and
        // the completion check below skips a second close.
        addDisposable(Observable.concat(observableList)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        deleted -> {

                        },
                        error -> {

                        },
                        () -> {
                            // A batch whose last entries are headers, or that holds headers only,
                            // has no action marked last: it is closed here instead.
                            if (!needDeleteFiles.isEmpty()) {
                                dismissProgressDialog();
                                notifyDataChangedAfterDelete();
                                notifyParentEditModeChanged(false);
                                checkEmpty();
                            }
                        }
                )
        );
    }

    /**
     * Removes a deleted data row and, when its date group becomes empty, that group's header.
     * Headers passed in, and rows no longer in the list, are ignored. If no date can be derived
     * from the row's time, the method returns before removing anything.
     */
    private void updateFileListAfterDelete(BaseFileItem item) {
        if(!(item instanceof FileItemData)) return;

        if(fileList.contains(item)) {
            String date = FileUtil.subDateFromMSFileTime(((FileItemData) item).getTime());
            if(TextUtils.isEmpty(date)) {
                return;
            }

            if(groupCache.containsKey(date)) {
                Integer count = groupCache.get(date);
                count--;
                groupCache.put(date, count);
                // Example: with 2 rows under a date, the first delete leaves 1 and keeps the
                // header; the second reaches 0, drops the cache entry and removes the header,
                // matched by equals against a new header built from the same date.
                if(count == 0) {
                    groupCache.remove(date);
                    FileItemHeader header = new FileItemHeader(date);
                    fileList.remove(header);
                }
            }

            fileList.remove(item);
        }
    }

    /**
     * Ends a batch in the UI: drops the copy and the adapter's selection, redraws, and swaps the
     * list for the empty panel if no rows are left.
     */
    private void notifyDataChangedAfterDelete() {
        needDeleteFiles.clear();
        if (fileListAdapter != null) {
            fileListAdapter.clearSelectedItems();
            fileListAdapter.notifyDataSetChanged();
        }
        if (fileList == null || fileList.isEmpty()) {
            refreshLayout.setVisibility(View.GONE);
            rlEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Built once with its title and reused for later batches.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle(R.string.ae_file_deleting);
        }
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Checked on reconnect and when storage reports None or Error; when it returns true the list
     * is cleared before finishPendingFormatEvent is called.
     */
    protected abstract boolean hasPendingFormatEvent();
    protected abstract void finishPendingFormatEvent();

    /**
     * First page: count "32", from "0".
     */
    private Map<String, String> getLoadNewQueryParam() {
        Map<String, String> param = new HashMap<>();
        param.put("format", "all");
        param.put("count", String.valueOf(DATA_PAGE_SIZE));
        param.put("from", "0");
        return param;
    }

    /**
     * Later pages start at endIndexOfDataList: with it at 32, the request asks for 32 rows from
     * offset 32.
     */
    private Map<String, String> getLoadMoreQueryParam() {
        Map<String, String> param = new HashMap<>();
        param.put("format", "all");
        param.put("count", String.valueOf(DATA_PAGE_SIZE));
        param.put("from",  String.valueOf(endIndexOfDataList));
        return param;
    }

    @Override
    public void onRecStateChangedFromNotification(String msg) {

    }

    /**
     * First load for the fragment. Unlike loadNewData it has no refresh header to finish, and on
     * success it also ends edit mode.
     */
    private void initFileList() {
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
           // Keeps the single value from the map step; it stays false if no value arrives.
           private boolean result;

           @Override
           public void onNext(@NonNull Boolean aBoolean) {
               result = aBoolean;
           }

           @Override
           public void onError(@NonNull Throwable e) {
               Log.e(TAG, "init file list failed: " + e);
               checkEmpty();
               refreshLayout.setVisibility(View.GONE);
               rlEmpty.setVisibility(View.VISIBLE);
               rlLoading.setVisibility(View.GONE);
               rlNoConnection.setVisibility(View.GONE);
           }

           @Override
           public void onComplete() {
               checkEmpty();
               rlLoading.setVisibility(View.GONE);
               if(result) {
                   // The listing was rebuilt, so selected positions would point at other rows:
                   // editing ends.
                   notifyParentEditModeChanged(false);
                   rlEmpty.setVisibility(View.GONE);
                   rlNoConnection.setVisibility(View.GONE);
                   refreshLayout.setVisibility(View.VISIBLE);

                   fileListAdapter.updateData();
                   fileListAdapter.notifyDataSetChanged();
               } else {
                   rlEmpty.setVisibility(View.VISIBLE);
                   rlNoConnection.setVisibility(View.GONE);
                   refreshLayout.setVisibility(View.GONE);
               }
           }
       };

        addDisposable(observer);

        NetClient.getInstance().getProtocol()
                .property(UrlConstant.BASE_URL, "dir", dirType, getLoadNewQueryParam())
                .subscribeOn(Schedulers.io())
                // parse fills fileList, the list the adapter shows, so it runs on the main thread
                .observeOn(AndroidSchedulers.mainThread())
                .map(responseBody -> {
                    String jsonStr = responseBody.string();
                    // An empty body counts as "no rows" and leads to the empty panel.
                    if (TextUtils.isEmpty(jsonStr)) return false;

                    Log.e(TAG, "load file result: " + jsonStr);
                    return parse(jsonStr, true) > 0;
                })
                .subscribe(observer);
    }

    /**
     * Called by the grid for each position; an empty list yields 1, a data row 1 span, and any
     * other row (a header) the full 3.
     */
    private synchronized int getSpanSizeByType(int position) {
        if (fileList == null || fileList.isEmpty()) return 1;
        if (fileList.get(position) instanceof FileItemData) {
            return 1;
        } else {
            return 3;
        }
    }

    /**
     * Reloads the first page for pull-to-refresh and for the retry tap; finishRefresh is given the
     * outcome so the refresh header stops in either case.
     */
    private void loadNewData() {
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            private boolean result;

            @Override
            public void onNext(@NonNull Boolean aBoolean) {
                result = aBoolean;
            }

            @Override
            public void onError(@NonNull Throwable e) {
                checkEmpty();
                refreshLayout.finishRefresh(false);

                refreshLayout.setVisibility(View.GONE);
                rlEmpty.setVisibility(View.VISIBLE);
                rlLoading.setVisibility(View.GONE);
                rlNoConnection.setVisibility(View.GONE);
            }

            @Override
            public void onComplete() {
                checkEmpty();
                refreshLayout.finishRefresh(true);
                rlLoading.setVisibility(View.GONE);
                if(result) {
                    rlEmpty.setVisibility(View.GONE);
                    rlNoConnection.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);

                    fileListAdapter.updateData();
                    fileListAdapter.notifyDataSetChanged();
                } else {
                    if(fileList == null || fileList.isEmpty()) {
                        rlEmpty.setVisibility(View.VISIBLE);
                    } else {
                        rlEmpty.setVisibility(View.VISIBLE);
                    }

                    rlNoConnection.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.GONE);
                }
            }
        };

        addDisposable(observer);

        NetClient.getInstance().getProtocol()
                .property(UrlConstant.BASE_URL, "dir", dirType, getLoadNewQueryParam())
                .subscribeOn(Schedulers.io())
                // parse fills fileList, the list the adapter shows, so it runs on the main thread
                .observeOn(AndroidSchedulers.mainThread())
                .map(responseBody -> {
                    String jsonStr = responseBody.string();
                    if (TextUtils.isEmpty(jsonStr)) return false;

                    Log.e(TAG, "load new file result: " + jsonStr);
                    return parse(jsonStr, true) > 0;
                })
                .subscribe(observer);
    }

    /**
     * Fetches the page after endIndexOfDataList for the load-more gesture. The panels are left as
     * they are, so rows already shown stay on screen whether the page fails or is empty.
     */
    protected void loadMoreData() {
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            boolean result;

            @Override
            public void onNext(@NonNull Boolean aBoolean) {
                result = aBoolean;
            }

            @Override
            public void onError(@NonNull Throwable e) {
                checkEmpty();
                refreshLayout.finishLoadMore(false);
            }

            @Override
            public void onComplete() {
                checkEmpty();
                refreshLayout.finishLoadMore(true);
                if(result) {
                    fileListAdapter.updateData();
                    fileListAdapter.notifyDataSetChanged();
                }
            }
        };

        addDisposable(observer);

        NetClient.getInstance().getProtocol()
                .property(UrlConstant.BASE_URL, "dir", dirType, getLoadMoreQueryParam())
                .subscribeOn(Schedulers.io())
                // parse fills fileList, the list the adapter shows, so it runs on the main thread
                .observeOn(AndroidSchedulers.mainThread())
                .map(responseBody -> {
                    String jsonStr = responseBody.string();
                    if (TextUtils.isEmpty(jsonStr)) return false;

                    Log.e(TAG, "load more file result: " + jsonStr);
                    // isNew false tells parse to add to the rows already in fileList.
                    return parse(jsonStr, false) > 0;
                })
                .subscribe(observer);
    }

    /**
     * Shows the bottom bar while editing and turns pull-to-refresh off, so the list cannot be
     * reloaded under selected positions.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (fileListAdapter != null) {
            fileListAdapter.setEditMode(editMode);
        }

        rlBottomOptions.setVisibility(editMode ? View.VISIBLE : View.GONE);
        refreshLayout.setEnabled(!editMode);
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Disconnected: the list is emptied, edit mode ends and the no-connection panel shows.
     * Connected: a pending format clears the list; an empty list is then loaded only in playback
     * mode, while a filled list is kept and the adapter resumed.
     */
    private void doAfterConnectionCheck(boolean isConnected) {
        if(!isConnected) {
            fileList.clear();

            notifyParentEditModeChanged(false);
            notifyParentEditViewStateChanged(false);

            refreshLayout.setVisibility(View.GONE);
            rlNoConnection.setVisibility(View.VISIBLE);
            rlLoading.setVisibility(View.GONE);
            rlEmpty.setVisibility(View.GONE);
        } else {
            refreshLayout.setVisibility(View.VISIBLE);
            rlNoConnection.setVisibility(View.GONE);

            if(hasPendingFormatEvent()) {
                if(fileList != null) {
                    fileList.clear();
                    fileListAdapter.notifyDataSetChanged();
                }
                finishPendingFormatEvent();
                notifyParentEditViewStateChanged(false);
            }

            // After a pending format the list is empty, so this branch runs and reloads it when in
            // playback mode.
            if(fileList == null || fileList.isEmpty()) {
                notifyParentEditViewStateChanged(false);
                if(isPlaybackMode()) {
                    rlLoading.setVisibility(View.VISIBLE);
                    initFileList();
                } else {
                    rlLoading.setVisibility(View.GONE);
                }
            } else {
                rlLoading.setVisibility(View.GONE);
                notifyParentEditViewStateChanged(true);
                if(fileListAdapter != null) {
                    fileListAdapter.onResume();
                }

            }

            // Hidden on each connected pass; the load observers show it again if the device
            // returns no rows.
            rlEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Live connection changes take the same path as the check in onResume.
     */
    @Override
    public void onDeviceConnectionStateChanged(boolean isConnected) {

        doAfterConnectionCheck(isConnected);
    }

    /**
     * Only entering playback mode with an empty list starts a load; leaving playback mode changes
     * nothing here.
     */
    @Override
    public void onPlaybackModeChanged(boolean isPlaybackMode) {
        if(isPlaybackMode) {
            if(fileList == null || fileList.isEmpty()) {
                initFileList();
            }
        }
    }

    /**
     * Compared case-insensitively: "Normal" resets the three clear flags to false and reloads the
     * list, "None" or "Error" sets them to true and handles a pending format, and any other value
     * is ignored. Each commit writes synchronously.
     */
    @Override
    public void onSDCardStateChangedFromNotification(String sdStorageStatus) {
        if(sdStorageStatus.equalsIgnoreCase("Normal")) {
            deviceStateSP.edit().putBoolean("clear_image_file", false).commit();
            deviceStateSP.edit().putBoolean("clear_normal_file", false).commit();
            deviceStateSP.edit().putBoolean("clear_event_file", false).commit();

            rlLoading.setVisibility(View.VISIBLE);
            initFileList();
            fileListAdapter.onResume();
        } else if(sdStorageStatus.equalsIgnoreCase("None") || sdStorageStatus.equalsIgnoreCase("Error")) {
            deviceStateSP.edit().putBoolean("clear_image_file", true).commit();
            deviceStateSP.edit().putBoolean("clear_normal_file", true).commit();
            deviceStateSP.edit().putBoolean("clear_event_file", true).commit();

            if(hasPendingFormatEvent()) {
                if(fileList != null) {
                    fileList.clear();
                    fileListAdapter.notifyDataSetChanged();
                }
                finishPendingFormatEvent();
                notifyParentEditViewStateChanged(false);
            }
        }
    }

    /**
     * Only a "YES" message, in any case, re-runs the connection check.
     */
    @Override
    public void onShutdownMessageFromNotification(String msg) {
        if("YES".equalsIgnoreCase(msg)) {
            boolean isConnected = checkDeviceConnection();
            doAfterConnectionCheck(isConnected);
        }
    }

    @Override
    public void onDeviceModeChangeFinishNotification() {
        Log.e(TAG, "onDeviceModeChangeFinishNotification");
    }

    /**
     * Both notify helpers do nothing when no listener has been set.
     */
    private void notifyParentEditModeChanged(boolean isEdited) {
        if(onEditStateChangedListener != null) {
            onEditStateChangedListener.modeChanged(isEdited);
        }
    }

    private void notifyParentEditViewStateChanged(boolean canPreview) {
        if(onEditStateChangedListener != null) {
            onEditStateChangedListener.viewVisible(canPreview);
        }
    }

    /**
     * Lets the parent offer editing only while the list has rows.
     */
    private void checkEmpty() {
        if (fileList == null || fileList.isEmpty()) {
            notifyParentEditViewStateChanged(false);
        } else {
            notifyParentEditViewStateChanged(true);
        }
    }

    /**
     * Runs for the row whose request failed and closes the batch at once: rows deleted before it
     * were already removed by their complete actions, the rest stay in the list, and the selection
     * is cleared.
     */
    private class DeleteErrorConsumer implements Consumer<Throwable> {
        BaseFileItem data;
        DeleteErrorConsumer(BaseFileItem data) {
            this.data = data;
        }

        @Override
        public void accept(Throwable throwable) throws Exception {
            Log.e(TAG, "delete file: " + data + " catch an exception : " + throwable);
            dismissProgressDialog();
            notifyDataChangedAfterDelete();
            notifyParentEditModeChanged(false);
            checkEmpty();
        }
    }

    /**
     * Runs after each successful delete to remove that row; only the action marked last also
     * closes the batch.
     */
    private class DeleteCompleteAction implements Action {
        BaseFileItem data;
        private boolean isLast = false;

        DeleteCompleteAction(BaseFileItem data, boolean isLast) {
            this.data = data;
            this.isLast = isLast;
        }

        @Override
        public void run() throws Exception {
            Log.e(TAG, "delete file: " + data + " complete");
            updateFileListAfterDelete(data);
            // notifyDataChangedAfterDelete clears needDeleteFiles, so it must not run before
            // the remaining actions in the batch.
            if (isLast) {
                dismissProgressDialog();
                notifyDataChangedAfterDelete();
                notifyParentEditModeChanged(false);
                checkEmpty();
            }
        }
    }
}

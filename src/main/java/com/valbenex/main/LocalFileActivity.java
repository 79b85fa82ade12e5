/*
 * Lists photos and videos already saved to the four local media folders, lets the user select and
 * delete them, and opens a detail screen for a tapped file. onCreate builds the views and starts
 * loadLocalFiles, which scans the folders on an io thread. On the main thread the result is
 * appended to localFiles, the list LocalFileAdapter holds by reference. Selection lives in the
 * adapter, and the select-all checkbox and the adapter report to each other, with fromListener
 * stopping the echo. Deletion goes through a reused ConfirmDialog, and files removed on the detail
 * screen come back through onActivityResult and are dropped from the list.
 */
package com.valbenex.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenex.R;
import com.valbenex.adapter.LocalFileAdapter;
import com.valbenex.base.BaseActivity;
import com.valbenex.constant.FileConstant;
import com.valbenex.dialog.ConfirmDialog;
import com.valbenex.entity.FileItemData;
import com.valbenex.entity.FileType;
import com.valbenex.entity.LocalFileItemData;
import com.valbenex.utils.FileUtil;
import com.valbenex.view.OnItemClickListener;
import com.valbenex.view.OnSelectAllStateChangedListener;
import com.valbenex.view.OnSelectedItemCountChangedListener;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalFileActivity extends BaseActivity {
    /**
     * log tag
     */
    private static final String TAG = LocalFileActivity.class.getSimpleName();

    /**
     * request code for detail activity
     */
    private static final int REQUEST_CODE_DETAIL_FROM_LOCAL = 2;

    private RelativeLayout rlEmpty;
    private TextView tvEmptyTip;
    private RelativeLayout rlBottomOptions;
    private CheckBox cbSelectAll;
    private TextView tvSelectedItemCount;
    private ImageButton ibDelete;
    private RecyclerView rvLocalFile;

    /**
     * select all state listener is called from adapter or checkbox
     */
    private boolean fromListener = false;

    /**
     * data list of local file excepted present by holder
     */
    private List<FileItemData> localFiles = new ArrayList<>();

    /**
     * local file list adapter
     */
    private LocalFileAdapter adapter;

    /**
     * confirm dialog
     */
    private ConfirmDialog deleteConfirmDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_file);
        initTitleBar(getString(R.string.ae_download_manage));

        // The views and the adapter must exist before loadLocalFiles, because its callback
        // notifies the adapter and toggles rlEmpty.
        initViews();

        loadLocalFiles();
    }

    private void initViews() {
        rlEmpty = findViewById(R.id.layout_local_file_empty);
        tvEmptyTip = findViewById(R.id.tv_no_file);
        rvLocalFile = findViewById(R.id.rv_local_file);

        // local file bottom options
        rlBottomOptions = findViewById(R.id.rl_bottom_options);
        cbSelectAll = findViewById(R.id.cb_select_all);
        tvSelectedItemCount = findViewById(R.id.tv_count);
        ibDelete = findViewById(R.id.ib_bottom_delete);

        cbSelectAll.setOnCheckedChangeListener(onCheckedChangeListener);
        ibDelete.setOnClickListener(onClickListener);

        // The adapter is given localFiles itself, so addAll and removeAll calls in this class
        // change what it shows once it is notified.
        adapter = new LocalFileAdapter(this, localFiles);
        adapter.setOnItemClickListener(onItemClickListener);
        adapter.setOnSelectAllStateChangedListener(onSelectAllStateChangedListener);
        adapter.setOnSelectedItemCountChangedListener(onSelectedItemCountChangedListener);

        rvLocalFile.setLayoutManager(new LinearLayoutManager(this));
        rvLocalFile.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // reset select all state and unselect all item
        if (adapter != null) {
            // Returning from another screen always starts with nothing selected.
            adapter.selectAll(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void loadLocalFiles() {
        DisposableObserver<Boolean> subscriber = new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                // The scan filled the adapter's list after the list may have been laid out.
                adapter.notifyDataSetChanged();
                // true means the shared list holds at least one file after the append; false shows
                // the empty tip.
                if (aBoolean) {
                    rlEmpty.setVisibility(View.GONE);
                } else {
                    rlEmpty.setVisibility(View.VISIBLE);
                    tvEmptyTip.setText(R.string.ae_no_downloaded_file);
                }
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        };
        addDisposable(subscriber);

        // The folder scan runs on the io scheduler into its own list. That list joins localFiles,
        // the list the adapter holds, on the main thread, just before onNext.
        Observable.just("").map(s -> {
            List<FileItemData> found = new ArrayList<>();
            for (String path : new String[]{FileConstant.IMAGE_DIR_PATH,
                    FileConstant.NORMAL_VIDEO_DIR_PATH,
                    FileConstant.EVENT_VIDEO_DIR_PATH,
                    FileConstant.PARKING_VIDEO_DIR_PATH}) {
                File dir = new File(path);

                // listFiles gives null for a missing folder, which is skipped like an empty one.
                File[] files = dir.listFiles();

                if (files == null || files.length == 0) {
                    continue;
                }

                for (File file : files) {
                    int type;
                    // Matching is by name suffix, ignoring case; any other file is left out.
                    if (file.getName().toLowerCase().endsWith("jpg")) {
                        type = FileType.IMAGE;
                    } else if (file.getName().toLowerCase().endsWith("mp4")
                            || file.getName().toLowerCase().endsWith("ts")
                            || file.getName().toLowerCase().endsWith("mov")
                            || file.getName().toLowerCase().endsWith("avi")) {
                        type = FileType.VIDEO;
                    } else {
                        continue;
                    }

                    // The displayed time comes from the file name through reformatTimeFromName,
                    // while downTime holds the file's modification time, used only for sorting.
                    LocalFileItemData localFileItemData = new LocalFileItemData(file.getPath(),
                            file.getName(), FileUtil.reformatTimeFromName(file.getName()),
                            type, true, true);
                    localFileItemData.setDownTime(file.lastModified());
                    found.add(localFileItemData);
                }
            }

            if (!found.isEmpty()) {
                // Newest modification comes first, compared in whole seconds. With o1 saved at
                // 3000 ms and o2 at 5000 ms, the result is 5 - 3 = 2 > 0, so the older file goes
                // later; files within the same second compare equal.
                Collections.sort(found, (o1, o2) -> (int) ((((LocalFileItemData) o2).getDownTime() / 1000) - (((LocalFileItemData) o1).getDownTime() / 1000)));
            }

            return found;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(found -> {
                    // addAll appends, so each call adds to whatever the list already holds, and
                    // the returned flag describes the combined list.
                    localFiles.addAll(found);
                    return !localFiles.isEmpty();
                })
                .subscribe(subscriber);
    }

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // This is skipped while the adapter's own select-all callback is setting the box;
            // otherwise mirroring the adapter's state would call selectAll back into it.
            if (!fromListener) {
                adapter.selectAll(isChecked);
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.ib_bottom_delete) {
                // The delete button only opens the dialog; a toast asks for a selection when none
                // is made.
                List<Integer> selectedItems = adapter.getSelectedItems();

                if (selectedItems.isEmpty()) {
                    Toast.makeText(LocalFileActivity.this, R.string.ae_delete_pre_check, Toast.LENGTH_SHORT).show();
                } else {
                    showDeleteConfirmDialog(selectedItems.size());
                }
            }
        }
    };

    private void showDeleteConfirmDialog(int num) {
        // The dialog is built once together with its listeners; later calls only refresh the count
        // in its text.
        if (deleteConfirmDialog == null) {
            deleteConfirmDialog = new ConfirmDialog(this);
            deleteConfirmDialog.setTitle(R.string.ae_dialog_title_alert);
            deleteConfirmDialog.setContent(getString(R.string.ae_delete_file_sure_with_number, num));

            deleteConfirmDialog.setConfirmListener(v -> {
                if (deleteConfirmDialog != null) {
                    deleteConfirmDialog.dismiss();
                }
                // deleteFiles reads the selection again at confirm time instead of using num.
                deleteFiles();
            });

            deleteConfirmDialog.setCancelListener(v -> {
                if (deleteConfirmDialog != null) {
                    deleteConfirmDialog.dismiss();
                }
            });
        } else {
            deleteConfirmDialog.setContent(getString(R.string.ae_delete_file_sure_with_number, num));
        }

        deleteConfirmDialog.show();
    }

    private void deleteFiles() {
        // These indices address localFiles, so every file is looked up before removeAll shifts any
        // positions; the list removal itself matches by equals.
        List<Integer> selectedItems = adapter.getSelectedItems();

        List<FileItemData> removeList = new ArrayList<>();

        for (Integer index : selectedItems) {
            removeList.add(localFiles.get(index));

            File file = new File(localFiles.get(index).getPath());
            file.delete();
        }

        localFiles.removeAll(removeList);

        if (localFiles == null || localFiles.isEmpty()) {
            rlEmpty.setVisibility(View.VISIBLE);
            tvEmptyTip.setText(R.string.ae_no_downloaded_file);
        }

        // Unchecking the box and then calling selectAll(false) leaves both the checkbox and the
        // adapter with no selection.
        cbSelectAll.setChecked(false);
        adapter.selectAll(false);

        Toast.makeText(LocalFileActivity.this, R.string.ae_delete_success, Toast.LENGTH_SHORT).show();
    }

    private OnItemClickListener onItemClickListener = new OnItemClickListener() {
        @Override
        public void onClick(View view, int position) {
            // reset select all
            cbSelectAll.setChecked(false);
            // The selection is cleared first, so the list is clean after returning from detail.
            // The detail intent gets the whole list and the tapped position.
            adapter.selectAll(false);

            // navigate to detail activity
            startActivityForResult(DetailActivity.getIntent(LocalFileActivity.this, localFiles, position), REQUEST_CODE_DETAIL_FROM_LOCAL);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_DETAIL_FROM_LOCAL && resultCode == RESULT_OK) {
            // The detail screen reports removed files under deleted_files; removeAll matches them
            // against localFiles by equals, not by identity.
            List<?> deletedLocalFiles = (List<?>) data.getSerializableExtra("deleted_files");

            if (deletedLocalFiles != null && !deletedLocalFiles.isEmpty()) {
                localFiles.removeAll(deletedLocalFiles);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private OnSelectAllStateChangedListener onSelectAllStateChangedListener = new OnSelectAllStateChangedListener() {
        @Override
        public void onStateChanged(boolean isSelectAll) {
            // fromListener is raised only around setChecked, so the checkbox listener skips
            // calling the adapter for this change.
            fromListener = true;
            cbSelectAll.setChecked(isSelectAll);
            fromListener = false;
        }
    };

    private OnSelectedItemCountChangedListener onSelectedItemCountChangedListener = new OnSelectedItemCountChangedListener() {
        @Override
        public void onNewCount(int newCount) {
        }
    };
}

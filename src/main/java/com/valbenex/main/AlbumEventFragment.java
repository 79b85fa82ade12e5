/*
 * Shows the device's event videos as a list grouped under date headers. parse turns one MSEvent
 * reply into header and data items in the inherited fileList, counts items per date in groupCache
 * and advances endIndexOfDataList, all of which come from BaseAlbumFileFragment. The two
 * pending-format overrides read and reset the clear_event_file flag in deviceStateSP.
 */
package com.valbenex.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valbenex.R;
import com.valbenex.constant.FileConstant;
import com.valbenex.entity.BaseFileItem;
import com.valbenex.entity.FileItemData;
import com.valbenex.entity.FileItemHeader;
import com.valbenex.entity.FileType;
import com.valbenex.entity.MSEvent;
import com.valbenex.entity.MSFile;
import com.valbenex.utils.FileUtil;
import com.valbenex.utils.ParseUtil;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlbumEventFragment extends BaseAlbumFileFragment {

    private static final String TAG = AlbumEventFragment.class.getSimpleName();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e(TAG, "onCreate");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView");
        return super.onCreateView(inflater, container, R.layout.fragment_album_list);
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.e(TAG, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.e(TAG, "onResume");
    }

    /**
     * Returns -1 when the text cannot be parsed. It returns 0, with the list left untouched, for a
     * null reply, no files or a zero amount. Otherwise it returns the amount the reply reports,
     * not the number of items added. With deleteNotUseData set, earlier groups, items and the end
     * index are dropped first so the list starts fresh; otherwise this page is appended to what is
     * already there.
     */
    @Override
    public int parse(String text, boolean deleteNotUseData) {
        MSEvent event = null;
        try {
            event = ParseUtil.getInstance().parse(text, MSEvent.class);
        } catch (Exception e) {
            return -1;
        }

        if (event == null) {
            return 0;
        }

        List<MSFile> files = event.getFiles();
        if (files == null || files.isEmpty()) {
            return 0;
        }

        // This conversion is outside the try, so a non-numeric amount throws NumberFormatException
        // to the caller instead of returning -1.
        int amount = Integer.parseInt(event.getAmount());
        if (amount == 0) {
            return 0;
        }

        if (deleteNotUseData) {
            groupCache.clear();
            fileList.clear();
            endIndexOfDataList = 0;
        }

        // The end index moves by the reported amount even when files below are skipped for lacking
        // a date.
        endIndexOfDataList += amount;

        for (MSFile file : files) {
            String date = FileUtil.subDateFromMSFileTime(file.getTime());

            if (TextUtils.isEmpty(date)) {
                continue;
            }

            // The first file of a date adds one header; later files of that date, in this page or
            // an earlier appended one, only raise its count. Three files on one date leave one
            // header and a count of 3.
            if (!groupCache.containsKey(date)) {
                FileItemHeader header = new FileItemHeader(date);
                fileList.add(header);
                groupCache.put(date, 1);
            } else {
                int originCount = groupCache.get(date);
                originCount++;
                groupCache.put(date, originCount);
            }

            String fileName = FileUtil.subFullNameFromMSFilePath(file.getName());

            // Counted as downloaded when a file of the same name already exists in the local event
            // video folder.
            boolean isDownloaded = new File(FileConstant.EVENT_VIDEO_DIR_PATH + File.separator + fileName).exists();

            FileItemData data = new FileItemData(file.getName(), fileName, file.getTime(), FileType.VIDEO, isDownloaded, false);
            fileList.add(data);

            // Sorting after every insert keeps the list ordered at each step. Headers and dates
            // descend, a header precedes the data of its own date, and data compare by time
            // string, newest first. Example: a header whose title is lower than a data item's date
            // gives compareTo < 0, which is negated to > 0, so the newer item sorts above the
            // older header.
            Collections.sort(this.fileList, new Comparator<BaseFileItem>() {
                @Override
                public int compare(BaseFileItem o1, BaseFileItem o2) {
                    if (o1 instanceof FileItemHeader && o2 instanceof FileItemData) {
                        String date = FileUtil.subDateFromMSFileTime(((FileItemData) o2).getTime());
                        if (((FileItemHeader) o1).getTitle().equalsIgnoreCase(date)) {
                            return -1;
                        }
                        return 0 - ((FileItemHeader) o1).getTitle().compareTo(date);
                    } else if ((o2 instanceof FileItemHeader) && (o1 instanceof FileItemData)) {
                        String date = FileUtil.subDateFromMSFileTime(((FileItemData) o1).getTime());
                        if (((FileItemHeader) o2).getTitle().equalsIgnoreCase(date)) {
                            return 1;
                        }
                        return ((FileItemHeader) o2).getTitle().compareTo(date);
                    } else if ((o1 instanceof FileItemHeader) && (o2 instanceof FileItemHeader)) {
                        return ((FileItemHeader) o2).getTitle().compareTo(((FileItemHeader) o1).getTitle());
                    } else {
                        return ((FileItemData) o2).getTime().compareTo(((FileItemData) o1).getTime());
                    }
                }
            });
        }

        Log.e(TAG, "event video file list: " + fileList);
        return amount;
    }

    @Override
    protected boolean hasPendingFormatEvent() {
        // Reads false when the flag was never written.
        return deviceStateSP.getBoolean("clear_event_file", false);
    }

    @Override
    protected void finishPendingFormatEvent() {
        // commit writes synchronously, so a read straight after this sees false.
        deviceStateSP.edit().putBoolean("clear_event_file", false).commit();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e(TAG, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
    }
}

/*
 * Shows the device's photos as a list grouped under date headers, with the same flow as the event
 * page but for image files. parse reads an MSPhoto reply into the inherited fileList, keeps
 * per-date counts in groupCache and moves endIndexOfDataList by the reported amount. The
 * pending-format overrides read and reset the clear_image_file flag in deviceStateSP.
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
import com.valbenex.entity.MSFile;
import com.valbenex.entity.MSPhoto;
import com.valbenex.utils.FileUtil;
import com.valbenex.utils.ParseUtil;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlbumImageFragment extends BaseAlbumFileFragment {
    private static final String TAG = AlbumImageFragment.class.getSimpleName();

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
     * Returns -1 for text that fails to parse. It returns 0 without changing the list for a null
     * reply, an empty file list or a zero amount. Otherwise it returns the reported amount rather
     * than the number of items added. deleteNotUseData first drops earlier headers, items, counts
     * and the end index so this page starts a new list; without it the page is appended.
     */
    @Override
    public int parse(String text, boolean deleteNotUseData) {
        MSPhoto photo = null;
        try {
            photo = ParseUtil.getInstance().parse(text, MSPhoto.class);
        } catch (Exception e) {
            return -1;
        }

        if (photo == null) {
            return 0;
        }

        List<MSFile> files = photo.getFiles();
        if (files == null || files.isEmpty()) {
            return 0;
        }

        // Unlike the parse above, this conversion is not inside a try, so a non-numeric amount
        // throws NumberFormatException out of the method.
        int amount = Integer.parseInt(photo.getAmount());
        if (amount == 0) {
            return 0;
        }

        if (deleteNotUseData) {
            groupCache.clear();
            fileList.clear();
            endIndexOfDataList = 0;
        }

        // Advanced by the reported amount even when files below are skipped for having no date.
        endIndexOfDataList += amount;

        for (MSFile file : files) {
            String date = FileUtil.subDateFromMSFileTime(file.getTime());

            if (TextUtils.isEmpty(date)) {
                continue;
            }

            // Only the first file of a date adds a header; each later one, here or from an earlier
            // appended page, bumps the count. Two photos on one date give one header and a count
            // of 2.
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

            // A file of the same name in the local image folder marks the item as already
            // downloaded.
            boolean isDownloaded = new File(FileConstant.IMAGE_DIR_PATH + File.separator + fileName).exists();

            FileItemData data = new FileItemData(file.getName(), fileName, file.getTime(), FileType.IMAGE, isDownloaded, false);
            fileList.add(data);

            // The whole list is re-sorted after each insert. Headers and dates run newest first,
            // each header precedes its own date's data, and data of one date run by descending
            // time string. Example: for a header title that compares lower than an item's date,
            // compareTo < 0 is negated to > 0, so the item sorts above that header.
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

        Log.e(TAG, "normal image file list: " + fileList);
        return amount;
    }

    @Override
    protected boolean hasPendingFormatEvent() {
        // False when the flag has never been written.
        return deviceStateSP.getBoolean("clear_image_file", false);
    }

    @Override
    protected void finishPendingFormatEvent() {
        // commit stores the cleared flag synchronously, so the next read returns false.
        deviceStateSP.edit().putBoolean("clear_image_file", false).commit();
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

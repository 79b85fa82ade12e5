/*
 * Turns a device's JSON listing of normal videos into a date-grouped list for the album screen,
 * working on the fileList, groupCache and endIndexOfDataList fields inherited from
 * BaseAlbumFileFragment. parse decodes one page and, for a new request, resets those three fields.
 * It then inserts a header the first time each date appears and marks a file as downloaded when a
 * same-named file exists in the local normal video folder. After each file it re-sorts the list so
 * that date and time strings run in descending order. hasPendingFormatEvent and
 * finishPendingFormatEvent read and clear the clear_normal_file flag in deviceStateSP, and the
 * lifecycle overrides only log.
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
import com.valbenex.entity.MSNormal;
import com.valbenex.utils.FileUtil;
import com.valbenex.utils.ParseUtil;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlbumNormalFragment extends BaseAlbumFileFragment {
    /**
     * log tag
     */
    private static final String TAG = AlbumNormalFragment.class.getSimpleName();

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
     * Returns -1 if the text can't be parsed, 0 if there is nothing to add, and otherwise the
     * device's amount value. When isNew is true the list is rebuilt; when false the page is
     * appended.
     */
    @Override
    public int parse(String jsonStr, boolean isNew) {
        MSNormal normal = null;

        try {
            // Any exception from decoding, including malformed text, returns -1 before any shared
            // field is touched.
            normal = ParseUtil.getInstance().parse(jsonStr, MSNormal.class);
        } catch (Exception ex) {
            return -1;
        }

        if (normal == null) {
            return 0;
        }

        List<MSFile> msFiles = normal.getFiles();
        if (msFiles == null || msFiles.isEmpty()) {
            return 0;
        }

        // The count comes from the amount field, not from msFiles.size(), and must be decimal
        // integer text: parseInt runs outside the try, so a bad value throws out of parse instead
        // of giving -1.
        int portion = Integer.parseInt(normal.getAmount());

        if (portion == 0) {
            return 0;
        }

        // The reset waits until the page has proved non-empty, so a new request that returns
        // nothing leaves the previous list in place.
        if (isNew) {
            groupCache.clear();
            fileList.clear();
            endIndexOfDataList = 0;
        }

        // endIndexOfDataList keeps a running total of amount values, e.g. pages of 20 and 15 leave
        // it at 35; files skipped below for an empty date still count in it.
        endIndexOfDataList += portion;

        for (MSFile msFile : msFiles) {
            String date = FileUtil.subDateFromMSFileTime(msFile.getTime());

            // A file whose time yields no date gets neither a header nor an entry.
            if (TextUtils.isEmpty(date)) {
                continue;
            }

            // groupCache maps each date to the number of files under its header; the first file of
            // a date adds the header with count 1, and later ones only raise the count.
            if (!groupCache.containsKey(date)) {
                FileItemHeader fileItemHeader = new FileItemHeader(date);
                fileList.add(fileItemHeader);

                groupCache.put(date, 1);
            } else {
                int num = groupCache.get(date) + 1;
                groupCache.put(date, num);
            }

            String fileName = FileUtil.subFullNameFromMSFilePath(msFile.getName());

            // Downloaded means only that a file of the same name exists in the local normal video
            // folder; size and content are not compared.
            File file = new File(FileConstant.NORMAL_VIDEO_DIR_PATH + File.separator + fileName);
            boolean isDownloaded = file.exists();

            FileItemData fileItemData = new FileItemData(msFile.getName(), fileName, msFile.getTime(), FileType.VIDEO, isDownloaded, false);

            // The whole list is re-sorted after every added file, so headers and items are back in
            // order before the next file is handled.
            fileList.add(fileItemData);

            // sort
            Collections.sort(fileList, new Comparator<BaseFileItem>() {
                @Override
                public int compare(BaseFileItem o1, BaseFileItem o2) {
                    // prev item is header, next item is fileItemData
                    if (o1 instanceof FileItemHeader && o2 instanceof FileItemData) {
                        String _date = FileUtil.subDateFromMSFileTime(((FileItemData) o2).getTime());
                        // A header always sorts before items of its own date. Otherwise the
                        // negated string comparison puts larger dates first: header "b" against an
                        // item dated "a" gives -("b".compareTo("a")) < 0, so the header goes
                        // first.
                        if (((FileItemHeader) o1).getTitle().equalsIgnoreCase(_date)) {
                            // next item should below prev item
                            return -1;
                        } else {
                            return -((FileItemHeader) o1).getTitle().compareTo(_date);
                        }
                    } else if (o2 instanceof FileItemHeader && o1 instanceof FileItemData) {
                        // prev item is fileItemData, next item is header
                        String _date = FileUtil.subDateFromMSFileTime(((FileItemData) o1).getTime());
                        // This mirrors the case above with the arguments swapped, so compare(x, y)
                        // and compare(y, x) keep opposite signs.
                        if (((FileItemHeader) o2).getTitle().equalsIgnoreCase(_date)) {
                            return 1;
                        } else {
                            return ((FileItemHeader) o2).getTitle().compareTo(_date);
                        }
                    } else if (o1 instanceof FileItemHeader && o2 instanceof FileItemHeader) {
                        // prev item is header, next item is header
                        return ((FileItemHeader) o2).getTitle().compareTo(((FileItemHeader) o1).getTitle());
                    } else {
                        // Two items order by their full time strings, descending, and equal times
                        // compare as 0; two headers above do the same with their titles.
                        return ((FileItemData) o2).getTime().compareTo(((FileItemData) o1).getTime());
                    }
                }
            });
        }

        Log.e(TAG, "normal video file list: " + fileList);

        return portion;
    }

    @Override
    protected boolean hasPendingFormatEvent() {
        // This is false when the key is absent, and DvrApplication also writes false on each
        // process start.
        return deviceStateSP.getBoolean("clear_normal_file", false);
    }

    @Override
    protected void finishPendingFormatEvent() {
        // commit writes synchronously, so the flag is already false when this returns.
        deviceStateSP.edit().putBoolean("clear_normal_file", false).commit();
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

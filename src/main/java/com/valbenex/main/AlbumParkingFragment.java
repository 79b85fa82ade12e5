/*
 * Turns a device's JSON listing of parking videos into the date-grouped list of
 * BaseAlbumFileFragment, following the same steps as the normal-video fragment but checking the
 * local parking folder for downloads. Unlike that fragment, it never sorts. Each header is
 * appended where its date first appears, and items stay in the order the device sent them. Parking
 * videos have no pending format flag, so both format hooks do nothing.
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
import com.valbenex.entity.FileItemData;
import com.valbenex.entity.FileItemHeader;
import com.valbenex.entity.FileType;
import com.valbenex.entity.MSFile;
import com.valbenex.entity.MSParking;
import com.valbenex.utils.FileUtil;
import com.valbenex.utils.ParseUtil;

import java.io.File;
import java.util.List;

public class AlbumParkingFragment extends BaseAlbumFileFragment {
    /**
     * log tag
     */
    private static final String TAG = AlbumParkingFragment.class.getSimpleName();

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
        MSParking parking = null;

        try {
            // Only a decoding exception gives -1; a null result, an empty file list or a zero
            // amount all give 0 and leave the list unchanged.
            parking = ParseUtil.getInstance().parse(jsonStr, MSParking.class);
        } catch (Exception ex) {
            return -1;
        }

        if (parking == null) {
            return 0;
        }

        List<MSFile> msFiles = parking.getFiles();
        if (msFiles == null || msFiles.isEmpty()) {
            return 0;
        }

        // amount must be decimal integer text, because parseInt runs outside the try; this value,
        // not the number of files, is added to endIndexOfDataList and returned.
        int portion = Integer.parseInt(parking.getAmount());

        if (portion == 0) {
            return 0;
        }

        // Clearing waits until the page has files, so an empty reply to a fresh request keeps the
        // previous list.
        if (isNew) {
            groupCache.clear();
            fileList.clear();
            endIndexOfDataList = 0;
        }

        endIndexOfDataList += portion;

        for (MSFile msFile : msFiles) {
            String date = FileUtil.subDateFromMSFileTime(msFile.getTime());

            if (TextUtils.isEmpty(date)) {
                continue;
            }

            // The first file of a date appends its header at the current end of the list; later
            // files of that date only raise the count in groupCache.
            if (!groupCache.containsKey(date)) {
                FileItemHeader fileItemHeader = new FileItemHeader(date);
                fileList.add(fileItemHeader);

                groupCache.put(date, 1);
            } else {
                int num = groupCache.get(date) + 1;
                groupCache.put(date, num);
            }

            String fileName = FileUtil.subFullNameFromMSFilePath(msFile.getName());

            // Downloaded status is only the presence of a same-named file in the local parking
            // folder.
            File file = new File(FileConstant.PARKING_VIDEO_DIR_PATH + File.separator + fileName);
            boolean isDownloaded = file.exists();

            FileItemData fileItemData = new FileItemData(msFile.getName(), fileName, msFile.getTime(), FileType.VIDEO, isDownloaded, false);

            // With no sort, a file whose date header was added earlier, in this page or a previous
            // one, lands at the end of the list, after any headers added since.
            fileList.add(fileItemData);
        }

        Log.e(TAG, "parking video file list: " + fileList);

        return portion;
    }

    @Override
    protected boolean hasPendingFormatEvent() {
        // No flag backs parking files, so no pending format event is ever reported from here.
        return false;
    }

    @Override
    protected void finishPendingFormatEvent() {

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

package com.valbenex.constant;

import android.os.Environment;

import java.io.File;

/**
 * 文件夹约束
 */
public interface FileConstant {

    /**
     * Computed once, when the interface is first loaded, e.g. <external storage>/Download/ValbeNex.
     * Later storage changes are not picked up.
     */
    String BASE_STORAGE_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + "ValbeNex";

    String NORMAL_VIDEO_DIR_PATH = BASE_STORAGE_PATH + File.separator + "Normal";

    String EVENT_VIDEO_DIR_PATH = BASE_STORAGE_PATH + File.separator + "Event";

    String PARKING_VIDEO_DIR_PATH = BASE_STORAGE_PATH + File.separator + "Parking";

    String IMAGE_DIR_PATH = BASE_STORAGE_PATH + File.separator + "Photo";
}

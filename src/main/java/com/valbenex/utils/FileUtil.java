package com.valbenex.utils;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits the recorder's file times ("yyyy-MM-dd HH:mm:ss") and file paths ("/SD/Normal/name").
 */
public class FileUtil {

    /**
     * The recorder writes the start time into its file names, e.g. 20240102_101112_001.MP4.
     */
    private static final Pattern NAME_TIME = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})_(\\d{2})(\\d{2})(\\d{2})");

    /**
     * "2024-01-02 10:11:12" gives "2024-01-02"; null when the time has not both parts.
     */
    public static String subDateFromMSFileTime(String time) {
        String[] parts = splitTime(time);
        return parts == null ? null : parts[0];
    }

    /**
     * "2024-01-02 10:11:12" gives "10:11:12"; null when the time has not both parts.
     */
    public static String subTimeFromMSFileTime(String time) {
        String[] parts = splitTime(time);
        return parts == null ? null : parts[1];
    }

    private static String[] splitTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return null;
        }
        String[] parts = time.trim().split("\\s+");
        return parts.length == 2 ? parts : null;
    }

    /**
     * "/SD/Normal/a.MP4" gives "a.MP4".
     */
    public static String subFullNameFromMSFilePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        return TextUtils.isEmpty(name) ? null : name;
    }

    /**
     * "/SD/Normal/a.MP4" gives "Normal", the folder that holds the file; null when there is none.
     */
    public static String subFolderNameFromMSFilePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        int end = path.lastIndexOf('/');
        if (end <= 0) {
            return null;
        }
        String folder = path.substring(path.lastIndexOf('/', end - 1) + 1, end);
        return TextUtils.isEmpty(folder) ? null : folder;
    }

    /**
     * "/SD/Normal/a.MP4" gives "/Normal/a.MP4"; a path outside /SD is returned as it is.
     */
    public static String subFilePathExcludeSD(String path) {
        if (path != null && path.startsWith("/SD/")) {
            return path.substring("/SD".length());
        }
        return path;
    }

    /**
     * "20240102_101112_001.MP4" gives "2024-01-02 10:11:12"; empty when the name holds no time.
     */
    public static String reformatTimeFromName(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        Matcher m = NAME_TIME.matcher(name);
        if (!m.find()) {
            return "";
        }
        return m.group(1) + "-" + m.group(2) + "-" + m.group(3) + " " + m.group(4) + ":" + m.group(5) + ":" + m.group(6);
    }
}

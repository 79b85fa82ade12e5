/*
 * Holds one static, process-wide list of device model names, filled by setModelList, and reads the
 * running device's model from Build.MODEL.
 */
package com.jallaza.player.util;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class Util {
    private static List<String> modelList = new ArrayList<String>();

    public static String getSystemModel() {
        return Build.MODEL;
    }

    /**
     * Appends on every call without checking, so calling it twice leaves the same name in the list
     * twice.
     */
    public static void setModelList() {
        modelList.add("Pixel 3a");
    }

    /**
     * Returns the shared list itself, so any change a caller makes is seen by every later caller.
     */
    public static List<String> getModelList() {
        return modelList;
    }

}

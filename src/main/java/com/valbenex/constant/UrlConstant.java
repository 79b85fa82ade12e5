package com.valbenex.constant;

/**
 * url约束
 */
public class UrlConstant {

    /**
     * The recorder's address, read from the system property recorder.host when it is set (runs
     * and tests point it at this machine). Not final, but BASE_URL, BASE_URL_THUMB and
     * CAMERA_MENU_LIST are built from it once, at class load. Reassigning it later does not
     * change them.
     */
    public static String BASE_HOST = System.getProperty("recorder.host", "http://192.72.1.1");

    public static final String PATH = "/cgi-bin/Config.cgi";

    public static String BASE_URL = BASE_HOST + PATH;

    public static String BASE_URL_THUMB = BASE_HOST + "/thumb";

    public static String CAMERA_MENU_LIST = BASE_HOST + "/cammenu.xml";



    /**
     * 请求动作
     */
    public interface Action {
        String GET = "get";

        String DIR = "dir";

        String DELETE = "del";

        String SET = "set";

        String SWITCH_CAMERA = "setcamid";
    }

    /**
     * 请求属性
     */
    public interface Property {

        String DIR_LIST = "Camera.Menu.Property";

        String MODE_STATUS = "Camera.Preview.MJPEG.status.*";

        String TIMESTAMP = "Camera.Preview.MJPEG.TimeStamp.*";

        String MENU_ACTIVE_STATE = "Camera.Menu.*";

        String PHOTO = "Photo";

        String VIDEO = "Video";

        String NORMAL = "Normal";

        String EVENT = "Event";

        String PARKING = "Parking";

        String FORMAT_SDCARD = "SDFormat";

        String TIME_SYNC = "TimeSettings";

        String MIC = "MicSwitch";

        String SYSTEM_RESET = "SystemReset";

        String PLAYBACK = "Playback";

        String DCIM = "DCIM";

        String CHANGE_WIFI_PWD = "Net.WIFI_AP.CryptoKey";

        String RESET_WIFI = "Net.Dev.1.Type";
    }
}

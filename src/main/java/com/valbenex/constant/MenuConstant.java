/*
 * Menu item id strings and menu state values, plus a heartbeat interval. Each state set comes in a
 * string form and an int form. Nothing here converts between the two forms, so callers must map
 * them themselves.
 */
package com.valbenex.constant;

/**
 * 菜单参数约束
 */
public interface MenuConstant {

    /**
     * 心跳间隔
     */
    int HEART_BEAT_INTERVAL = 5;

    /**
     * MenuId
     */
    interface MenuId {
        String SOUND_INDICATOR = "SoundIndicator";

        String FLICKER = "Flicker";

        String AWB = "AWB";

        String Q_SHOT = "Q-SHOT";

        String VIDEO_RES = "Videores";

        String IMAGE_RES = "Imageres";

        String LOOPING_VIDEO = "LoopingVideo";

        String MIC_SWITCH = "MicSwitch";

        String ACCOFFTIME = "ACCOffTime";

        String POWER_SAVING = "PowerSaving";

        String TV_SYSTEM = "TVSystem";

        String UPSIDE_DOWN = "UpsideDown";

        String DEF_MODE = "DefMode";

        String UI_MODE = "UIMode";

        String SPOT_METER = "SpotMeter";

        String GSENSOR = "GSensor";

        String PARKING_MONITOR = "ParkingMonitor";

        String SYNC_TIME = "SyncTime";

        String VERSION = "Version";

        String SD_FORMAT = "SDFormat";

        String SYSTEM_RESET = "SystemReset";

        /**
         * Same string as BroadcastConstant.TYPE.SDCARD_STATE_CHANGED.
         */
        String SD_INFO = "SDInfo";
    }

    /**
     * Switch State
     */
    interface SwitchState {
        String ON = "ON";

        String OFF = "OFF";
    }

    /**
     * Switch State
     */
    interface SwitchStateInt {
        int ON = 1;

        int OFF = 0;

        int NONE = -1;
    }

    /**
     * SDCard State
     */
    interface SDCardState {
        /**
         * These are mixed case while BroadcastConstant.VALUE_SDCARD_STATE uses all capitals, so a
         * case-sensitive equals never matches across the two sets, e.g. "Normal" against "NORMAL".
         */
        String NORMAL = "Normal";

        String NONE = "None";

        String FULL = "Full";

        String ERROR = "Error";
    }

    /**
     * SDCard State
     */
    interface SDCardStateInt {
        /**
         * The codes are not in declaration order: ERROR is 2 and FULL is 3. UNKNOWN and
         * SwitchStateInt.NONE both use -1.
         */
        int NORMAL = 0;

        int NONE = 1;

        int FULL = 3;

        int ERROR = 2;

        int UNKNOWN = -1;
    }

}

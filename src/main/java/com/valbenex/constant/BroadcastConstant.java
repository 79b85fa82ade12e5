/*
 * String constants for a device notification broadcast: one action name, two Intent extra keys,
 * the notification type names, and the value sets for recording lock, SD card and shutdown states.
 * LOCK_REC_STATE.NO and VALUE_SHUTDOWN.NO are both "NO", so a value string only has meaning
 * together with its type extra.
 */
package com.valbenex.constant;

/**
 * 设备主动通知广播约束
 */
public interface BroadcastConstant {

    String ACTION_DEVICE_NOTIFICATION = "GEELY_DEVICE_NOTIFICATION";

    /**
     * Intent携带的数据
     */
    interface EXTRA {
        String TYPE = "MESSAGE_TYPE";
        String VALUE = "MESSAGE_VALUE";
    }

    /**
     * 通知类型
     */
    interface TYPE {

        String REC_STATE_CHANGED = "Lock";

        /**
         * Same string as MenuConstant.MenuId.SD_INFO, so one comparison matches both constants.
         */
        String SDCARD_STATE_CHANGED = "SDInfo";

        String SHUTDOWN = "Shutdown";

        String MODE_EXCHANGE = "ModeExchange";
    }

    /**
     * 录像锁定状态
     */
    interface LOCK_REC_STATE {
        String NO = "NO";
        String HAND = "HAND";
        String AUTO = "AUTO";
        String RECORD = "RECORD";
    }


    /**
     * SD卡状态
     */
    interface VALUE_SDCARD_STATE {
        String NONE = "NONE";
        String NORMAL = "NORMAL";
        String FULL = "FULL";
        String ERROR = "ERROR";
    }

    /**
     * 关机状态
     */
    interface VALUE_SHUTDOWN {
        String YES = "YES";
        String NO = "NO";
    }

}

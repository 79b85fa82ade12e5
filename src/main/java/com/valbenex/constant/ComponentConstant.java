/*
 * Distinct integer request codes, 0 to 2, that components share by value.
 */
package com.valbenex.constant;

/**
 * 组件间约定的约束
 */
public interface ComponentConstant {

    /**
     * 请求标志
     */
    interface RequestCode {
        int LOCAL_FILE = 0;
        int GENERAL = 1;
        int SETTING = 2;
    }

}

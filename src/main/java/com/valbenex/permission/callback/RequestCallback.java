package com.valbenex.permission.callback;

import java.util.List;

/**
 * RequestCallback.
 */
public interface RequestCallback {

    /**
     * Callback of the permission request result.
     *
     * @param allGranted true if all permissions were granted.
     * @param grantedList list of permissions granted by the user.
     * @param deniedList list of permissions denied by the user.
     */
    void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList);
}

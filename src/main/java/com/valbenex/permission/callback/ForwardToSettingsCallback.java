package com.valbenex.permission.callback;

import com.valbenex.permission.request.ForwardScope;

import java.util.List;

/**
 * ForwardToSettingsCallback.
 */
public interface ForwardToSettingsCallback {

    /**
     * Callback of onForwardToSettings.
     *
     * @param scope       is the forward scope which is used to trigger the next step.
     * @param deniedList deniedList list of permissions denied by the user.
     */
    void onForwardToSettings(ForwardScope scope, List<String> deniedList);

}

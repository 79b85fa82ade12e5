package com.valbenex.permission.callback;

import com.valbenex.permission.request.ExplainScope;

import java.util.List;

/**
 * ExplainReasonCallback.
 */
public interface ExplainReasonCallback {

    /**
     * Callback of onExplainReason.
     *
     * @param scope       is the explained scope which is used to trigger the first step.
     * @param deniedList deniedList list of permissions denied by the user which need to be explained.
     */
    void onExplainReason(ExplainScope scope, List<String> deniedList);

}

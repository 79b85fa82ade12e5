package com.valbenex.permission.callback;

import com.valbenex.permission.request.ExplainScope;

import java.util.List;

/**
 * @see ExplainReasonCallback
 */
public interface ExplainReasonCallbackWithBeforeParam {

    /**
     * Callback of onExplainReason.
     *
     * @param scope       is the explained scope which is used to trigger the first step.
     * @param deniedList deniedList list of permissions denied by the user which need to be explained.
     * @param beforeRequest if it is called before request or after request.
     */
    void onExplainReason(ExplainScope scope, List<String> deniedList, boolean beforeRequest);

}

/*
 * Receives a download's start, percent progress, finished file, failure and cancellation.
 */
package com.valbenex.model;

import java.io.File;

public interface DownloadListener  {
    void onStart();

    void onProgress(int progress);

    void onFinish(File file);

    void onFail(Throwable throwable);

    void onCancel();
}

/*
 * Runs one Retrofit call asynchronously and streams its response body into the target file,
 * passing events to a DownloadListener. start() enqueues the call. The callback reports onStart
 * and then calls writeResponseToDisk on the thread that delivers Retrofit callbacks. That method
 * copies the body in 8 KiB chunks, reports throttled progress, and ends in onFinish or onFail.
 * cancel() may run on another thread: it sets the flag, cancels the call and clears the listener,
 * and the volatile fields make those writes visible to the writing thread.
 */
package com.valbenex.model;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DownloadTask {
    private static int BUFFER_SIZE = 8 * 1024;
    /**
     * Set to null by cancel() and when a write ends, so start() on a finished or cancelled task
     * does nothing.
     */
    private volatile Call<ResponseBody> call;
    private volatile DownloadListener listener;
    private String target;
    /**
     * Set only by cancel(); onFailure uses it to choose onCancel over onFail.
     */
    private volatile boolean canceled;
    private Callback<ResponseBody> callback = new Callback<ResponseBody>() {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            // An error status carries no body: it is a failure, reported before any start.
            if (!response.isSuccessful()) {
                // Reuses onFailure so the canceled check applies; a 404, for example, reaches the
                // listener as IOException("HTTP 404").
                onFailure(call, new IOException("HTTP " + response.code()));
                return;
            }
            DownloadListener current = listener;
            if (current != null) {
                current.onStart();
            }
            // contentLength is -1 when the server sends no length, which the progress code below
            // handles separately.
            writeResponseToDisk(new File(target), response.body().byteStream(), response.body().contentLength());
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            DownloadListener current = listener;
            if (current != null) {
                if (canceled) {
                    current.onCancel();
                } else {
                    current.onFail(t);
                }
            }
        }
    };

    /**
     * The constructor only stores its arguments; nothing runs until start() is called.
     */
    public DownloadTask(Call<ResponseBody> call, String target, DownloadListener listener) {
        this.call = call;
        this.target = target;
        this.listener = listener;
    }

    public void start() {
        if (call != null) {
            call.enqueue(callback);
        }
    }

    /**
     * canceled is set before the listener is cleared, so a racing onFailure that still holds the
     * listener reports a cancel, not a failure.
     */
    public void cancel() {
        canceled = true;
        if (call != null) {
            call.cancel();
            call = null;
        }
        listener = null;
    }


    /**
     * Runs synchronously on the callback thread; maxLen is either the body's byte count or -1 when
     * unknown.
     */
    private void writeResponseToDisk(File file, InputStream inputStream, long maxLen) {
        if (!file.exists()) {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            try {
                file.createNewFile();
            } catch (IOException e) {
                if (listener != null) {
                    listener.onFail(e);
                }
                // Already reported: the write below fails too, and stays silent.
                listener = null;
            }
        }


        OutputStream output = null;
        try {
            // FileOutputStream truncates an existing file, so a rerun overwrites rather than
            // appends.
            output = new BufferedOutputStream(new FileOutputStream(file));
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            long currentLength = 0;
            long oldTime = 0;

            while ((count = inputStream.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, count);
                currentLength += count;
                // Read once, so a cancel() from another thread cannot clear it between the check
                // and the call.
                DownloadListener current = listener;
                if (current != null) {

                    // Only the final chunk of a known-length body matches maxLen, so 100 is sent
                    // without waiting for the one-second throttle.
                    if (currentLength == maxLen) {
                        current.onProgress(100);
                    } else {
                        // report progress at most once per second; an unknown length (-1) gives
                        // no percentage until the end
                        if (System.currentTimeMillis() - oldTime >= 1000 && maxLen > 0) {
                            oldTime = System.currentTimeMillis();
                            // currentLength is a long, so 100 * currentLength does not overflow; 3
                            // MiB of 8 MiB gives 314572800 / 8388608 = 37. Because oldTime starts
                            // at 0, the first chunk reports at once.
                            int progress = (int) (100 * currentLength / maxLen);
                            current.onProgress(progress);
                        }
                    }
                }
            }
            output.flush();
            DownloadListener current = listener;
            if (current != null) {
                // With an unknown length no percentage was sent during the loop, so 100 is sent
                // once before onFinish.
                if (maxLen < 0) {
                    current.onProgress(100);
                }
                current.onFinish(file);
            }
        } catch (IOException e) {
            // Cancelling the call makes the stream fail here, but cancel() has already cleared the
            // listener, so the error is only printed.
            e.printStackTrace();
            DownloadListener current = listener;
            if (current != null) {
                current.onFail(e);
            }
        } finally {

            try {
                // The body stream is closed on every path so the connection is released, even
                // after a failure.
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Clearing both fields ends the task: later start() calls and stray events reach
            // nothing.
            listener = null;
            call = null;
        }
    }


}

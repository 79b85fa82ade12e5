/*
 * A lazily created singleton that turns a URL into a running DownloadTask. Its private Retrofit
 * service marks the request @Streaming, so the body is read from the network as it is written
 * rather than buffered whole in memory. Callbacks run on one single-thread executor, so each
 * task's disk write happens off the caller's thread. Tasks from concurrent downloads therefore
 * write one after another.
 */
package com.valbenex.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public class DownloadUtil {
    private static DownloadUtil instance;
    private Protocol protocol = null;
    private DownloadUtil() {
        protocol = new Retrofit.Builder()
                .client(getOkHttpClient())
                .baseUrl("http://203.0.113.1/")
                .callbackExecutor(Executors.newSingleThreadExecutor())
                .build().create(Protocol.class);

    }


    public static DownloadUtil getInstance() {
        if (instance == null) {
            synchronized (NetClient.class) {
                if (instance == null) {
                    instance = new DownloadUtil();
                }
            }
        }
        return instance;
    }

    private OkHttpClient getOkHttpClient() {
        // 日志显示等级
        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BASIC;
        // 新建log拦截器
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(message -> {
            Log.e("Http请求参数：", message);
        });
        // BASIC logs only request and response lines, so streamed bodies are never read by the
        // logger.
        loggingInterceptor.setLevel(level);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(loggingInterceptor);
        return builder.build();
    }

    public DownloadTask download(String url, String target, DownloadListener listener) {
        if (TextUtils.isEmpty(url)) {
            // A null or empty URL returns null without calling the listener, so callers must
            // null-check the result.
            return null;
        }
        Call<ResponseBody> call = protocol.download(url);
        DownloadTask task = new DownloadTask(call, target, listener);
        task.start();
        return task;
    }

    private interface Protocol {
        @Streaming
        @GET
        Call<ResponseBody> download(@Url String url);
    }

}

/*
 * A lazily created singleton that holds the OkHttp client and the RxJava2-based Protocol service
 * used for API requests. The constructor calls initOkHttpClient, which also stores the client in
 * okHttpClient, then builds Retrofit on that client and creates the Protocol from it. The two
 * getters hand out these shared instances.
 */
package com.valbenex.model;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class NetClient {
    private static NetClient instance;
    private OkHttpClient okHttpClient = null;
    private Retrofit retrofit = null;
    private Protocol protocol = null;

    private NetClient() {
        retrofit = new Retrofit.Builder()
                .client(initOkHttpClient())
                .baseUrl("http://203.0.113.1/")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        protocol = retrofit.create(Protocol.class);
    }


    public static NetClient getInstance() {
        if (instance == null) {
            synchronized (NetClient.class) {
                if (instance == null) {
                    instance = new NetClient();
                }
            }
        }
        return instance;
    }

    private OkHttpClient initOkHttpClient() {
        Dispatcher dispatcher = new Dispatcher();
        // With one request allowed overall and per host, calls made through this client run one at
        // a time and the rest wait in the dispatcher's queue.
        dispatcher.setMaxRequests(1);
        dispatcher.setMaxRequestsPerHost(1);

        // HEADERS logs request and response lines plus headers, never bodies.
        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.HEADERS;

        // 新建log拦截器
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(message -> Log.e("Http请求参数：", message));
        loggingInterceptor.setLevel(level);

        // Assigned to the field here as well as returned, which is what getOkHttpClient() later
        // exposes.
        okHttpClient = new OkHttpClient.Builder()
                // 添加log拦截器
                .addInterceptor(loggingInterceptor)
                .dispatcher(dispatcher)
                .connectTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();

        return okHttpClient;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public Protocol getProtocol() {
        return protocol;
    }
}

/*
 * Keeps one Retrofit per server URL read from settings. Callers get services with
 * getInstance(context).createReq(Service.class). The OkHttp client gives up on connects and reads
 * after 10 seconds, and every response passes RspCheckInterceptor before fastjson converts it.
 */
package com.valbeto.util;

import android.content.Context;

import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * Retrofit on the stored pos_server_url, rebuilt when that URL changes. Answers pass
 * RspCheckInterceptor and are read with fastjson.
 */
public class RetrofitManager {

    private static RetrofitManager instance;
    private final Retrofit retrofit;
    private final String baseUrl;

    private RetrofitManager(String baseUrl) {
        this.baseUrl = baseUrl;
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new RspCheckInterceptor())
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(Retrofit2ConverterFactory.create())
                .build();
    }

    /**
     * synchronized, so two threads cannot both build a client or swap instance halfway.
     */
    public static synchronized RetrofitManager getInstance(Context context) {
        // The URL is read on every call, so a changed setting takes effect the next time a caller
        // asks for the instance.
        String url = SPUtils.getParam(context, "pos_server_url");
        // A new instance is built only when the URL differs. Services already made from the old
        // instance keep the old URL.
        if (instance == null || !instance.baseUrl.equals(url)) {
            instance = new RetrofitManager(url);
        }
        return instance;
    }

    public <T> T createReq(Class<T> service) {
        return retrofit.create(service);
    }
}

/*
 * Base Retrofit callback. Subclasses implement onSuccessful and may override onFail. Both failure
 * paths log the request URL through SLF4J.
 */
package com.valbeto.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit callback that splits an answer: a successful response with a body goes to onSuccessful,
 * any other response to onFail, a failed call to onFailure.
 */
public abstract class MyCallback<T> implements Callback<T> {
    private static final Logger log = LoggerFactory.getLogger(MyCallback.class);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // A 2xx response with a null body still counts as a failure, so onSuccessful can rely on a
        // non-null body.
        if (response.isSuccessful() && response.body() != null) {
            onSuccessful(call, response);
        } else {
            // t is always null here, which tells onFail that the server did answer.
            onFail(call, null, response);
        }
    }

    public abstract void onSuccessful(Call<T> call, Response<T> response);

    protected void onFail(Call<T> call, Throwable t, Response<T> response) {
        // The default only logs the URL and HTTP status. Override it to act on the response.
        log.error("请求失败: {} {}", call.request().url(), response.code());
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        log.error("请求失败: " + call.request().url(), t);
    }
}

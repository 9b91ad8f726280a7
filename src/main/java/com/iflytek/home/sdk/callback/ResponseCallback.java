package com.iflytek.home.sdk.callback;

import retrofit2.Response;
import retrofit2.Call;

/**
 * 网络请求回调
 */
public interface ResponseCallback {

    /**
     * request success callback
     */
    void onResponse(Response<String> data);

    /**
     * request fail callback
     */
    void onFailure(Call<String> call, Throwable t);
}

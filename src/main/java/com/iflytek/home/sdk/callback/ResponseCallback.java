package com.iflytek.home.sdk.callback;

import n.J;
import n.b_2;

/**
 * 网络请求回调
 */
public interface ResponseCallback {

    /**
     * request success callback
     */
    void onResponse(J<String> data);

    /**
     * request fail callback
     */
    void onFailure(b_2<String> call, Throwable t);
}

/*
 * Declares how to obtain a typed API object for an interface class and how to set up Retrofit.
 */
package com.iflytek.home.sdk.client;

public interface Client {
    <T> T createApi(Class<? extends T> t);

    void initRetrofit();
}

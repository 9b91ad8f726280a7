/*
 * Declares the outcome of an authorization step: success with no data, or failure with a string.
 */
package com.iflytek.home.sdk.callback;

public interface AuthResultCallback {
    void onSuccess();

    void onFailed(String data);
}

/*
 * Declares one no-argument notification method that carries no payload.
 */
package com.iflytek.home.sdk.callback;

public interface TokenExpiredCallback {
    void onTokenExpiredCallback();
}

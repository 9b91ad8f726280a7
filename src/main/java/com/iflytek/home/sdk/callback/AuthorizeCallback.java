package com.iflytek.home.sdk.callback;

/**
 * Hands over the authorize URL together with the device id it belongs to.
 */
public interface AuthorizeCallback {
    /**
     * authorize url result callback
     */
    void onAuthorizeUrlCall(String url, String deviceId);
}

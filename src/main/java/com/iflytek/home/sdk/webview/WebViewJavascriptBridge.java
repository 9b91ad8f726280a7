/*
 * Defines a channel that sends string data, with an optional CallBackFunction for the response.
 */
package com.iflytek.home.sdk.webview;

public interface WebViewJavascriptBridge {

    void send(String data);
    void send(String data, CallBackFunction responseCallback);

}

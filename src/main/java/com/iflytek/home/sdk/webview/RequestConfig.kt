package com.iflytek.home.sdk.webview

/**
 * What the page opened under a tag loads: type "login", "url" (url, with the token when
 * sendToken) or "liu_sheng" (the voice-training page, with the page's data and reply function).
 */
class RequestConfig {
    var type: String? = null
    var url: String? = null
    var sendToken: Boolean = false
    var data: String? = null
    var function: CallBackFunction? = null
}

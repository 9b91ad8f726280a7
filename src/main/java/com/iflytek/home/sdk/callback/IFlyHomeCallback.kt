package com.iflytek.home.sdk.callback

import android.webkit.WebChromeClient
import android.webkit.WebViewClient

/**
 * What a page registered with IFlyHome.register asks of the app: close itself, open a new page
 * under a tag, and show the page's title and header colour. The clients, when given, see the
 * page's loading and progress.
 */
abstract class IFlyHomeCallback {
    abstract fun closePage()

    abstract fun openNewPage(tag: String, params: String? = null)

    abstract fun updateHeaderColor(color: String)

    abstract fun updateTitle(title: String)

    open fun getWebViewClient(): WebViewClient? = null

    open fun getWebChromeClient(): WebChromeClient? = null
}

package com.iflytek.home.app.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The WebView of the app's web pages (layout sdk_web_view, the dialogue page).
 */
class ObservableWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr)

package com.iflytek.home.app.webview

import android.os.Bundle
import com.iflytek.home.app.R
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.webview.RequestConfig
import me.yokeyword.fragmentation.SupportActivity

/**
 * Hosts one SDKWebViewFragment. The page is named by the extra "tag" (registered with IFlyHome),
 * by "target" (and "deviceId"), by a binding "code" (and "from"), or by a plain "url", which gets
 * a tag of its own here.
 */
class SDKWebViewActivity : SupportActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sdk_web_view)
        if (savedInstanceState != null) return
        val arguments = Bundle(intent.extras ?: Bundle())
        val url = intent.getStringExtra("url")
        if (intent.getStringExtra("tag").isNullOrEmpty() && !url.isNullOrEmpty()) {
            val tag = IFlyHome.generateTag()
            IFlyHome.tagConfigMap[tag] = RequestConfig().apply {
                type = "url"
                this.url = url
            }
            arguments.putString("tag", tag)
        }
        // A binding code the speaker spoke (extras "code" and "from") opens the binding page with it.
        if (intent.hasExtra("code") && url.isNullOrEmpty() && intent.getStringExtra("target").isNullOrEmpty()) {
            arguments.putString(SDKWebViewFragment.EXTRA_TARGET, "bind-device")
        }
        arguments.putString(SDKWebViewFragment.EXTRA_DEVICE_ID, intent.getStringExtra("deviceId"))
        val fragment = SDKWebViewFragment()
        fragment.arguments = arguments
        loadRootFragment(R.id.fragment_container, fragment)
    }
}

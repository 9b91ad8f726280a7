package com.iflytek.home.app.webview

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.iflytek.home.app.R
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.AuthResultCallback
import com.iflytek.home.sdk.webview.RequestConfig
import me.yokeyword.fragmentation.SupportActivity

/**
 * Hosts one SDKWebViewFragment. The page is named by the extra "tag" (registered with IFlyHome),
 * by "target" (and "deviceId"), by a binding "code" (and "from"), or by a plain "url", which gets
 * a tag of its own here. A page that authorises a device reports through the SDK's authSuccess
 * bridge: the activity finishes with result 1 (bound); authFailed finishes it without a result.
 */
class SDKWebViewActivity : SupportActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sdk_web_view)
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                val webView = (f as? SDKWebViewFragment)?.webView ?: return
                IFlyHome.authResultCallbackMap[webView] = object : AuthResultCallback {
                    override fun onSuccess() {
                        setResult(1)
                        finish()
                    }

                    override fun onFailed(data: String) = finish()
                }
            }
        }, false)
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

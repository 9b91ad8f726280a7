package com.iflytek.home.sdk

import android.content.Context
import android.net.Uri
import android.preference.PreferenceManager
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.WebView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.iflytek.home.sdk.api.AccountApi
import com.iflytek.home.sdk.api.DeviceApi
import com.iflytek.home.sdk.api.MusicApi
import com.iflytek.home.sdk.callback.AuthResultCallback
import com.iflytek.home.sdk.callback.IFlyHomeCallback
import com.iflytek.home.sdk.callback.IFlyHomeLoginCallback
import com.iflytek.home.sdk.callback.ResponseCallback
import com.iflytek.home.sdk.callback.TokenExpiredCallback
import com.iflytek.home.sdk.client.RetrofitClient
import com.iflytek.home.sdk.model.AuthorizeBody
import com.iflytek.home.sdk.model.CollectionBody
import com.iflytek.home.sdk.model.PlaylistBody
import com.iflytek.home.sdk.trade.PayManager
import com.iflytek.home.sdk.webview.BridgeHandler
import com.iflytek.home.sdk.webview.CallBackFunction
import com.iflytek.home.sdk.webview.RequestConfig
import com.iflytek.home.sdk.webview.WebViewWrapper
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.lang.ref.SoftReference
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID

/**
 * The cloud SDK: login through its web page, the token, the pages registered in the app's
 * WebViews, and the REST calls, each handing the raw JSON body to a ResponseCallback.
 */
object IFlyHome {

    enum class LoginWay { STANDARD, CUSTOM_TOKEN }

    var softReference: SoftReference<Context>? = null
    var loginWay: LoginWay = LoginWay.STANDARD
    var customToken: String? = null
    var payManager: PayManager? = null

    val tagLoginCallbackMap = HashMap<String, IFlyHomeLoginCallback>()
    val tagCallbackMap = HashMap<String, IFlyHomeCallback>()
    val tagConfigMap = HashMap<String, RequestConfig>()
    val authResultCallbackMap = HashMap<WebView, AuthResultCallback>()

    private var appKey: String? = null
    private var client: RetrofitClient? = null
    private val wrappers = HashMap<WebView, WebViewWrapper>()
    private val codeVerifiers = HashMap<String, String>()

    val isReady: Boolean
        get() = client != null

    val token: String?
        get() = if (loginWay == LoginWay.CUSTOM_TOKEN) customToken else
            softReference?.get()?.let { PreferenceManager.getDefaultSharedPreferences(it).getString("accessToken", null) }

    fun init(context: Context, appKey: String, loginWay: LoginWay, wechatAppId: String) {
        softReference = SoftReference(context)
        this.appKey = appKey
        this.loginWay = loginWay
        val client = RetrofitClient(context) { token }
        client.initRetrofit()
        this.client = client
        payManager = PayManager(client, WXAPIFactory.createWXAPI(context, wechatAppId))
    }

    fun registerTokenExpiredCallback(callback: TokenExpiredCallback) {
        client?.setTokenExpiredCallback(callback)
    }

    fun isLogin(): Boolean = !token.isNullOrEmpty()

    fun generateTag(): String = UUID.randomUUID().toString()

    /**
     * The login page opens under a new tag: the app shows it in a page of its own, which
     * registers its WebView with that tag.
     */
    fun openLogin(callback: IFlyHomeLoginCallback) {
        val tag = generateTag()
        tagLoginCallbackMap[tag] = callback
        tagConfigMap[tag] = RequestConfig().apply { type = "login" }
        callback.openNewPage(tag)
    }

    @JvmOverloads
    fun register(webView: WebView, callback: IFlyHomeCallback, tag: String? = null): String {
        val pageTag = tag ?: generateTag()
        val wrapper = WebViewWrapper(webView, pageTag, callback.getWebViewClient(), WrapperAuthorizeCallback())
        wrappers[webView] = wrapper
        tagCallbackMap[pageTag] = callback
        callback.getWebChromeClient()?.let { webView.webChromeClient = it }
        wrapper.registerHandler("closePage", ClosePageHandler(callback))
        wrapper.registerHandler("openLogin", OpenLoginHandler(callback))
        wrapper.registerHandler("openUrl", OpenUrlHandler(callback))
        wrapper.registerHandler("openExternal", OpenExternalHandler())
        wrapper.registerHandler("pay", PayHandler(webView, null))
        wrapper.registerHandler("recordPermission", RecordPermissionHandler(webView, callback))
        wrapper.registerHandler("recordSyncPermission", RecordSyncPermissionHandler(webView))
        wrapper.registerHandler("authSuccess", AuthSuccessHandler(wrapper))
        wrapper.registerHandler("authFailed", AuthFailedHandler(wrapper))
        wrapper.registerHandler("loginResult", LoginResultHandler(wrapper))
        wrapper.registerHandler("updateTitle", object : BridgeHandler {
            override fun handler(data: String, function: CallBackFunction) = callback.updateTitle(data)
        })
        wrapper.registerHandler("updateHeaderColor", object : BridgeHandler {
            override fun handler(data: String, function: CallBackFunction) = callback.updateHeaderColor(data)
        })
        val config = tagConfigMap[pageTag]
        when (config?.type) {
            "login" -> webView.loadUrl(loginUrl(pageTag))
            "url" -> config.url?.let { url ->
                if (config.sendToken && !token.isNullOrEmpty()) {
                    webView.loadUrl(url, mapOf("Authorization" to "Bearer $token"))
                } else {
                    webView.loadUrl(url)
                }
            }
        }
        return pageTag
    }

    fun unregister(webView: WebView) {
        val wrapper = wrappers.remove(webView) ?: return
        wrapper.tag?.let {
            tagCallbackMap.remove(it)
            tagConfigMap.remove(it)
            tagLoginCallbackMap.remove(it)
            codeVerifiers.remove(it)
        }
        authResultCallbackMap.remove(webView)
    }

    /**
     * Opens the cloud's page named by target in the WebView registered under tag; 1 when it was
     * opened, 0 when no WebView has that tag.
     */
    fun openWebPage(tag: String, target: String, params: Map<String, String>): Int {
        val wrapper = wrappers.values.firstOrNull { it.tag == tag } ?: return 0
        val uri = Uri.parse("${baseUrl()}/h5/$target").buildUpon()
        params.forEach { (key, value) -> uri.appendQueryParameter(key, value) }
        wrapper.webView.loadUrl(uri.build().toString())
        return 1
    }

    fun pauseWebView(tag: String) {
        wrappers.values.firstOrNull { it.tag == tag }?.webView?.onPause()
    }

    fun resumeWebView(tag: String) {
        wrappers.values.firstOrNull { it.tag == tag }?.webView?.let {
            it.onResume()
            it.evaluateJavascript("window.IFlyHomeJs && IFlyHomeJs.onResume()", ResumeWebViewCallback)
        }
    }

    /**
     * The login page came back to sdkapp://authorize with a code: trade it for the token.
     */
    fun authorize(tag: String, authorizeUrl: String) {
        val code = Uri.parse(authorizeUrl).getQueryParameter("code") ?: ""
        val body = AuthorizeBody(clientId = appKey ?: "", code = code, codeVerifier = codeVerifiers[tag] ?: "")
        client?.createApi(AccountApi::class.java)?.authorize(json(body))?.enqueue(AuthorizeCallback(tag))
    }

    fun saveToken(json: JsonObject) {
        val context = softReference?.get() ?: return
        val accessToken = json.get("access_token").asString
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("accessToken", accessToken)
            .putString("refreshToken", json.get("refresh_token")?.asString)
            .putLong("expiresIn", json.get("expires_in")?.asLong ?: 0)
            .apply()
        CookieManager.getInstance().setCookie(baseUrl(), "token=$accessToken", SaveTokenCookieCallback)
    }

    fun removeToken() {
        val context = softReference?.get() ?: return
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .remove("accessToken").remove("refreshToken").remove("expiresIn").apply()
    }

    fun getUserDevices(callback: ResponseCallback) {
        client?.createApi(DeviceApi::class.java)?.getUserDevices()?.enqueue(relay(callback))
    }

    fun getMusicControlState(deviceId: String, callback: ResponseCallback) {
        client?.createApi(MusicApi::class.java)?.getMusicControlState(deviceId)
            ?.enqueue(GetMusicControlStateCallback(callback))
    }

    fun playPlaylist(deviceId: String, mediaId: String, callback: ResponseCallback) {
        client?.createApi(MusicApi::class.java)?.playPlaylist(json(PlaylistBody(deviceId, mediaId)))
            ?.enqueue(relay(callback))
    }

    fun musicCollected(body: CollectionBody, callback: ResponseCallback) {
        client?.createApi(MusicApi::class.java)?.musicCollected(json(body))?.enqueue(relay(callback))
    }

    fun deleteCollected(body: CollectionBody, callback: ResponseCallback) {
        client?.createApi(MusicApi::class.java)?.deleteCollected(json(body))?.enqueue(DeleteCollectedCallback(callback))
    }

    /** Hands both outcomes of a call with no callback class of its own to callback. */
    private fun relay(callback: ResponseCallback) = object : Callback<String> {
        override fun onFailure(call: Call<String>, t: Throwable) = callback.onFailure(call, t)

        override fun onResponse(call: Call<String>, response: Response<String>) = callback.onResponse(response)
    }

    private fun baseUrl(): String = client?.baseUrl ?: "https://api.example"

    private fun json(body: Any): RequestBody =
        Gson().toJson(body).toRequestBody("application/json".toMediaTypeOrNull())

    /**
     * The login page of the cloud, with a PKCE challenge whose verifier is kept for the tag.
     */
    private fun loginUrl(tag: String): String {
        val verifier = ByteArray(32).also { SecureRandom().nextBytes(it) }.let { urlBase64(it) }
        codeVerifiers[tag] = verifier
        val challenge = urlBase64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        return Uri.parse("${baseUrl()}/oauth/authorize").buildUpon()
            .appendQueryParameter("client_id", appKey)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("redirect_uri", "sdkapp://authorize")
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .build().toString()
    }

    private fun urlBase64(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}

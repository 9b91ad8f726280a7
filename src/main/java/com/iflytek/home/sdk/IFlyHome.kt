/*
 * Holds the SDK's process-wide state in one object, and is the entry point for both the app and
 * the pages it hosts. init must run first: it builds the Retrofit client, whose token supplier
 * reads the token property. Until then the api getters return null, so every REST method does
 * nothing and no callback is called. Pages are linked by a tag string: openLogin (or the app)
 * stores a RequestConfig and callbacks under a tag, register wraps a WebView under it, wires the
 * bridge handlers and loads what the config names, and unregister removes every entry for that
 * WebView and tag. Login follows PKCE: loginUrl keeps a verifier per tag, and authorize sends it
 * back with the code the page returned.
 */
package com.iflytek.home.sdk

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.WebView
import app.jsbridge.VoiceTrainerImpl
import app.train.TrainMode
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.iflytek.home.sdk.api.AccountApi
import com.iflytek.home.sdk.api.DeviceApi
import com.iflytek.home.sdk.api.MusicApi
import com.iflytek.home.sdk.callback.AuthResultCallback
import com.iflytek.home.sdk.callback.IFlyHomeCallback
import com.iflytek.home.sdk.callback.IFlyHomeLoginCallback
import com.iflytek.home.sdk.callback.IFlyHomeLogoutCallback
import com.iflytek.home.sdk.callback.ResponseCallback
import com.iflytek.home.sdk.callback.TokenExpiredCallback
import com.iflytek.home.sdk.client.RetrofitClient
import com.iflytek.home.sdk.model.AlbumBody
import com.iflytek.home.sdk.model.AliasBody
import com.iflytek.home.sdk.model.AuthorizeBody
import com.iflytek.home.sdk.model.CollectionBody
import com.iflytek.home.sdk.model.DeviceInfoBody
import com.iflytek.home.sdk.model.GroupBody
import com.iflytek.home.sdk.model.MusicBody
import com.iflytek.home.sdk.model.PlaylistBody
import com.iflytek.home.sdk.model.TransformVoiceBody
import com.iflytek.home.sdk.model.VolumeBody
import com.iflytek.home.sdk.record.Recorder
import com.iflytek.home.sdk.trade.PayManager
import com.iflytek.home.sdk.webview.BridgeHandler
import com.iflytek.home.sdk.webview.CallBackFunction
import com.iflytek.home.sdk.webview.RequestConfig
import com.iflytek.home.sdk.webview.WebViewWrapper
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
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

    /**
     * STANDARD reads the token from default shared preferences under "accessToken"; CUSTOM_TOKEN
     * returns customToken as the app sets it. logout clears whichever store the current way uses.
     */
    enum class LoginWay { STANDARD, CUSTOM_TOKEN }

    /**
     * Set by init. Once the context is collected, token reads null under STANDARD, and saveToken
     * and removeToken return without writing.
     */
    var softReference: SoftReference<Context>? = null
    var loginWay: LoginWay = LoginWay.STANDARD
    /**
     * Read as the token only under CUSTOM_TOKEN; the app sets it, and logout sets it back to null.
     */
    var customToken: String? = null
    var payManager: PayManager? = null

    /** The recording a page started with its "startRecord" call. */
    var recorder: Recorder? = null

    /**
     * Sends each recorded block to the page that started the recording, on the main thread:
     * IFlyHomeJs.onMessage('{"type":"recordData","data":"<base64 of 16 kHz mono PCM16>"}').
     */
    val recordDataCallback = Recorder.DataCallback { tag, data ->
        val message = JsonObject().apply {
            addProperty("type", "recordData")
            addProperty("data", Base64.encodeToString(data, Base64.NO_WRAP))
        }.toString()
        // The lookup by tag runs when the post runs, so a block that arrives after its page was
        // unregistered finds no wrapper and is dropped. Posting also keeps the WebView call on the
        // main thread, whatever thread the recorder calls from.
        Handler(Looper.getMainLooper()).post { wrappers.values.firstOrNull { it.tag == tag }?.send(message) }
    }

    /**
     * Filled by openLogin and removed by unregister for the page's tag; a tag that is opened but
     * never registered keeps its entry.
     */
    val tagLoginCallbackMap = HashMap<String, IFlyHomeLoginCallback>()
    val tagCallbackMap = HashMap<String, IFlyHomeCallback>()
    /**
     * register reads the entry for its tag to choose what to load: "login", "url" or "liu_sheng".
     * Any other type, or no entry, loads nothing.
     */
    val tagConfigMap = HashMap<String, RequestConfig>()
    /**
     * Keyed by WebView, not by tag; unregister removes the WebView's entry.
     */
    val authResultCallbackMap = HashMap<WebView, AuthResultCallback>()

    private var appKey: String? = null
    private var client: RetrofitClient? = null
    /**
     * One wrapper per registered WebView; every lookup by tag scans the values and takes the first
     * wrapper whose tag matches.
     */
    private val wrappers = HashMap<WebView, WebViewWrapper>()
    private val trainers = HashMap<WebView, VoiceTrainerImpl>()
    /**
     * PKCE verifiers by tag: written by loginUrl, read by authorize and removed by unregister. A
     * tag without one sends an empty verifier.
     */
    private val codeVerifiers = HashMap<String, String>()

    /**
     * True once init has stored the client; nothing in this object sets it back to null.
     */
    val isReady: Boolean
        get() = client != null

    /**
     * Read on each access and never cached, so saveToken, removeToken and logout take effect at
     * once. Under STANDARD it is null before init or after the context is collected.
     */
    val token: String?
        get() = if (loginWay == LoginWay.CUSTOM_TOKEN) customToken else
            softReference?.get()?.let { PreferenceManager.getDefaultSharedPreferences(it).getString("accessToken", null) }

    /**
     * Calling init again replaces the context, client and payManager.
     */
    fun init(context: Context, appKey: String, loginWay: LoginWay, wechatAppId: String) {
        softReference = SoftReference(context)
        this.appKey = appKey
        this.loginWay = loginWay
        // The client gets a lambda that reads token rather than its current value, so it sees
        // whichever token is current when it asks, including one saved after init.
        val client = RetrofitClient(context) { token }
        client.initRetrofit()
        // The client is stored only after initRetrofit, so isReady turns true only for a client
        // that is already set up.
        this.client = client
        // wechatAppId is used only for the WeChat API handed to PayManager.
        payManager = PayManager(client, WXAPIFactory.createWXAPI(context, wechatAppId))
    }

    fun registerTokenExpiredCallback(callback: TokenExpiredCallback) {
        // Does nothing before init, since client is still null; register after init.
        client?.setTokenExpiredCallback(callback)
    }

    /**
     * An empty stored token counts as logged out, the same as null.
     */
    fun isLogin(): Boolean = !token.isNullOrEmpty()

    fun generateTag(): String = UUID.randomUUID().toString()

    /**
     * The login page opens under a new tag: the app shows it in a page of its own, which
     * registers its WebView with that tag.
     */
    fun openLogin(callback: IFlyHomeLoginCallback) {
        // A fresh tag per call, so each login page gets its own verifier and callback.
        val tag = generateTag()
        tagLoginCallbackMap[tag] = callback
        tagConfigMap[tag] = RequestConfig().apply { type = "login" }
        // The app must open a page that calls register with this tag; register then sees the
        // "login" config and loads loginUrl.
        callback.openNewPage(tag)
    }

    @JvmOverloads
    fun register(webView: WebView, callback: IFlyHomeCallback, tag: String? = null): String {
        // Without a tag a new one is made. It has no config, so the when below loads nothing and
        // the caller loads its own page.
        val pageTag = tag ?: generateTag()
        val wrapper = WebViewWrapper(webView, pageTag, callback.getWebViewClient(), WrapperAuthorizeCallback())
        // Replaces any earlier wrapper for the same WebView in the map.
        wrappers[webView] = wrapper
        tagCallbackMap[pageTag] = callback
        // The WebView keeps its current chrome client when the callback returns null.
        callback.getWebChromeClient()?.let { webView.webChromeClient = it }
        // Each handler is found by the name the page passes through the bridge; the handlers
        // receive this page's callback, WebView, tag or wrapper as each needs.
        wrapper.registerHandler("closePage", ClosePageHandler(callback))
        wrapper.registerHandler("openLogin", OpenLoginHandler(callback))
        wrapper.registerHandler("openUrl", OpenUrlHandler(callback))
        wrapper.registerHandler("openExternal", OpenExternalHandler())
        wrapper.registerHandler("pay", PayHandler(webView, null))
        wrapper.registerHandler("recordPermission", RecordPermissionHandler(webView, callback))
        wrapper.registerHandler("recordSyncPermission", RecordSyncPermissionHandler(webView))
        wrapper.registerHandler("startRecord", StartRecordHandler(webView, pageTag))
        wrapper.registerHandler("stopRecord", StopRecordHandler())
        wrapper.registerHandler("authSuccess", AuthSuccessHandler(wrapper))
        wrapper.registerHandler("authFailed", AuthFailedHandler(wrapper))
        wrapper.registerHandler("loginResult", LoginResultHandler(wrapper))
        // updateTitle and updateHeaderColor pass the page's raw data string on and never call
        // function, so the page gets no reply.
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
                    // The Authorization header goes only when sendToken is set and the token is
                    // non-empty; otherwise the url loads with no header. A null url loads nothing.
                    webView.loadUrl(url, mapOf("Authorization" to "Bearer $token"))
                } else {
                    webView.loadUrl(url)
                }
            }
            // The voice-training page; the data the page gave recordPermission names the user, the
            // training token (the account's token when it names none) and the mode ("0", "1", "2").
            "liu_sheng" -> {
                // Missing or unparsable data becomes an empty object, so every optString below
                // gives "" and the mode falls back to PERSON_VOICE. For example, {"trainMode":"1"}
                // picks the TrainMode whose value is "1", and with no "token" field the account
                // token is used.
                val data = runCatching { JSONObject(config.data ?: "") }.getOrDefault(JSONObject())
                val mode = TrainMode.values().firstOrNull { it.value == data.optString("trainMode") } ?: TrainMode.PERSON_VOICE
                // getOrPut reuses the trainer of a WebView registered again; unregister releases
                // and removes it.
                trainers.getOrPut(webView) { VoiceTrainerImpl() }.injectBridge(
                    webView, data.optString("userId"), data.optString("token").ifEmpty { token }, mode,
                    LiuShengTrainListener(config.function!!, ClosePageAction(callback), webView)
                )
            }
        }
        // Callers pass this tag to openWebPage, pauseWebView and resumeWebView.
        return pageTag
    }

    fun unregister(webView: WebView) {
        // A WebView that was never registered returns here before any map is touched.
        val wrapper = wrappers.remove(webView) ?: return
        // Every tag-keyed entry for the page goes with it, so a later register under the same tag
        // starts with no config, callback or verifier.
        wrapper.tag?.let {
            tagCallbackMap.remove(it)
            tagConfigMap.remove(it)
            tagLoginCallbackMap.remove(it)
            codeVerifiers.remove(it)
            // A recording the page started ends with it.
            if (recorder?.webViewTag == it) {
                recorder?.stopRecording()
                recorder = null
            }
        }
        authResultCallbackMap.remove(webView)
        // The trainer is released as well as removed.
        trainers.remove(webView)?.release()
    }

    /**
     * Opens the cloud's page named by target in the WebView registered under tag; 1 when it was
     * opened, 0 when no WebView has that tag.
     */
    fun openWebPage(tag: String, target: String, params: Map<String, String>): Int {
        // Returns 0 without loading when no registered wrapper has the tag.
        val wrapper = wrappers.values.firstOrNull { it.tag == tag } ?: return 0
        // For example, target "devices" with params {"id" to "7"} loads <base
        // URL>/h5/devices?id=7; appendQueryParameter encodes each key and value.
        val uri = Uri.parse("${baseUrl()}/h5/$target").buildUpon()
        params.forEach { (key, value) -> uri.appendQueryParameter(key, value) }
        wrapper.webView.loadUrl(uri.build().toString())
        return 1
    }

    fun pauseWebView(tag: String) {
        // Does nothing when no wrapper has the tag.
        wrappers.values.firstOrNull { it.tag == tag }?.webView?.onPause()
    }

    fun resumeWebView(tag: String) {
        wrappers.values.firstOrNull { it.tag == tag }?.webView?.let {
            it.onResume()
            // On pages that define no IFlyHomeJs, the guard makes the script evaluate to a falsy
            // value with no error; ResumeWebViewCallback receives the script's result.
            it.evaluateJavascript("window.IFlyHomeJs && IFlyHomeJs.onResume()", ResumeWebViewCallback)
        }
    }

    /**
     * The login page came back to sdkapp://authorize with a code: trade it for the token.
     */
    fun authorize(tag: String, authorizeUrl: String) {
        val code = Uri.parse(authorizeUrl).getQueryParameter("code") ?: ""
        // A missing app key or verifier is sent as an empty string; the verifier is the one
        // loginUrl stored for this tag.
        val body = AuthorizeBody(clientId = appKey ?: "", code = code, codeVerifier = codeVerifiers[tag] ?: "")
        // Nothing is sent before init; AuthorizeCallback receives the tag.
        accountApi()?.authorize(json(body))?.enqueue(AuthorizeCallback(tag))
    }

    fun saveToken(json: JsonObject) {
        val context = softReference?.get() ?: return
        // access_token must be present. refresh_token and expires_in are optional, and expires_in
        // is stored as 0 when absent.
        val accessToken = json.get("access_token").asString
        // Writes preferences whatever the login way, but under CUSTOM_TOKEN the token property
        // does not read them. apply writes to disk asynchronously, while the in-memory value is
        // visible at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("accessToken", accessToken)
            .putString("refreshToken", json.get("refresh_token")?.asString)
            .putLong("expiresIn", json.get("expires_in")?.asLong ?: 0)
            .apply()
        // The cookie sends the same token to pages loaded from the base URL.
        CookieManager.getInstance().setCookie(baseUrl(), "token=$accessToken", SaveTokenCookieCallback)
    }

    fun removeToken() {
        // Only the three preference keys are removed; unlike logout, cookies stay.
        val context = softReference?.get() ?: return
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .remove("accessToken").remove("refreshToken").remove("expiresIn").apply()
    }

    /** Signs out here: the token and the pages' cookies are dropped. */
    fun logout(callback: IFlyHomeLogoutCallback) {
        // Local only: no request goes to the cloud; revoke is the call that does.
        if (loginWay == LoginWay.CUSTOM_TOKEN) customToken = null else removeToken()
        // Removes every cookie, including the token and deviceId cookies. The removal finishes
        // asynchronously, and the callback below runs without waiting for it.
        CookieManager.getInstance().removeAllCookies(RevokeCookieCallback)
        callback.onLogoutSuccess()
    }

    /** Closes the account at the cloud. */
    fun revoke(callback: ResponseCallback) {
        // The stored token is not cleared here.
        accountApi()?.revoke()?.enqueue(RevokeCallback(callback))
    }

    fun getAccountInfo(type: String, callback: ResponseCallback) {
        accountApi()?.getAccountInfo(type)?.enqueue(GetAccountInfoCallback(callback))
    }

    /** The page reloads with the device chosen. */
    fun switchDevice(webView: WebView, deviceId: String) {
        // The chosen device travels as a deviceId cookie on the base URL.
        CookieManager.getInstance().setCookie(baseUrl(), "deviceId=$deviceId", UpdateCookieCallback)
        // post runs SwitchDeviceRunnable on the WebView's thread after this call returns.
        webView.post(SwitchDeviceRunnable(webView))
    }

    fun getUserDevices(callback: ResponseCallback) {
        // relay passes both outcomes through unchanged.
        deviceApi()?.getUserDevices()?.enqueue(relay(callback))
    }

    fun getDeviceDetail(deviceId: String, callback: ResponseCallback) {
        deviceApi()?.getDeviceDetail(deviceId)?.enqueue(GetDeviceDetailCallback(callback))
    }

    fun updateDeviceInfo(
        deviceId: String, alias: String?, childrenMode: Boolean?, continousMode: Boolean?, zone: String?,
        callback: ResponseCallback
    ) {
        // Gson leaves out null fields by default, so only the settings passed as non-null go into
        // the body.
        val body = json(DeviceInfoBody(deviceId, alias, childrenMode, continousMode, zone))
        deviceApi()?.updateDeviceInfo(deviceId, body)?.enqueue(UpdateDeviceInfoCallback(callback))
    }

    fun updateDeviceAlias(deviceId: String, alias: String?, callback: ResponseCallback) {
        // A null alias leaves the body as an empty object.
        deviceApi()?.updateDeviceAlias(deviceId, json(AliasBody(alias)))?.enqueue(UpdateDeviceAliasCallback(callback))
    }

    fun deleteUserDevice(deviceId: String, callback: ResponseCallback) {
        deviceApi()?.deleteUserDevice(deviceId)?.enqueue(DeleteUserDeviceCallback(callback))
    }

    fun rebootDevice(deviceId: String, callback: ResponseCallback) {
        // The three device commands share one endpoint and differ only in the last path segment.
        deviceApi()?.command(deviceId, "reboot")?.enqueue(relay(callback))
    }

    fun restoreFactory(deviceId: String, callback: ResponseCallback) {
        deviceApi()?.command(deviceId, "restore_factory")?.enqueue(RestoreFactoryCallback(callback))
    }

    fun resetNetwork(deviceId: String, callback: ResponseCallback) {
        deviceApi()?.command(deviceId, "reset_network")?.enqueue(ResetNetworkCallback(callback))
    }

    fun getClientInfo(clientId: String, callback: ResponseCallback) {
        deviceApi()?.getClientInfo(clientId)?.enqueue(GetClientInfoCallback(callback))
    }

    fun getDeviceCode(clientId: String, deviceId: String, callback: ResponseCallback) {
        deviceApi()?.getDeviceCode(clientId, deviceId)?.enqueue(GetDeviceCodeCallback(callback))
    }

    fun getDeviceConfirm(deviceCode: String, callback: ResponseCallback) {
        deviceApi()?.getDeviceConfirm(deviceCode)?.enqueue(GetDeviceConfirmCallback(callback))
    }

    fun getClientAuthCode(clientId: String, deviceId: String?, callback: ResponseCallback) {
        // A null deviceId makes Retrofit leave that query parameter out.
        deviceApi()?.getClientAuthCode(clientId, deviceId)?.enqueue(GetClientAuthCodeCallback(callback))
    }

    fun checkAuthCodeState(authCode: String, callback: ResponseCallback) {
        deviceApi()?.checkAuthCodeState(authCode)?.enqueue(CheckAuthCodeStateCallback(callback))
    }

    fun getMusicGroups(groupId: String?, callback: ResponseCallback) {
        // A null groupId is left out of the query.
        musicApi()?.getMusicGroups(groupId)?.enqueue(GetMusicGroupsCallback(callback))
    }

    fun getGroupSection(sectionId: String, deviceId: String, callback: ResponseCallback) {
        musicApi()?.getGroupSection(sectionId, deviceId)?.enqueue(GetGroupSectionCallback(callback))
    }

    fun getSongs(id: String, page: Int, limit: Int, callback: ResponseCallback) {
        // page and limit go to the server as given; there is no range check here.
        musicApi()?.getSongs(id, page, limit)?.enqueue(GetSongsCallback(callback))
    }

    fun getAlbum(
        albumId: String, deviceId: String, sourceType: String?, business: String?, page: Int, pageSize: Int,
        callback: ResponseCallback
    ) {
        musicApi()?.getAlbum(albumId, deviceId, sourceType, business, page, pageSize)?.enqueue(GetAlbumCallback(callback))
    }

    fun searchMusic(deviceId: String?, keyword: String, page: Int, limit: Int, callback: ResponseCallback) {
        // A null deviceId is left out of the query.
        musicApi()?.searchMusic(deviceId, keyword, page, limit)?.enqueue(SearchMusicCallback(callback))
    }

    fun getPlayList(deviceId: String, callback: ResponseCallback) {
        musicApi()?.getPlayList(deviceId)?.enqueue(GetPlayListCallback(callback))
    }

    fun getMusicControlState(deviceId: String, callback: ResponseCallback) {
        musicApi()?.getMusicControlState(deviceId)?.enqueue(GetMusicControlStateCallback(callback))
    }

    fun musicControlPlay(deviceId: String, mediaId: String, sourceType: String, callback: ResponseCallback) {
        // The first argument is the tag id: null for a single song, which Gson then leaves out,
        // and set for collection and record playback.
        play("song", MusicBody(null, deviceId, mediaId, sourceType), callback)
    }

    fun musicControlPlayGroup(deviceId: String, groupId: String?, sectionId: String, callback: ResponseCallback) {
        // Each play variant differs only in the kind path value and the body type, both of which
        // play sends.
        play("group", GroupBody(deviceId, sectionId, groupId), callback)
    }

    fun musicControlPlayCollections(tagId: Int, deviceId: String, mediaId: String, sourceType: String, callback: ResponseCallback) {
        play("collection", MusicBody(tagId, deviceId, mediaId, sourceType), callback)
    }

    fun playRecord(deviceId: String, tagId: Int, musicId: String, sourceType: String, callback: ResponseCallback) {
        play("record", MusicBody(tagId, deviceId, musicId, sourceType), callback)
    }

    fun playAlbum(deviceId: String, albumId: String, mediaId: String?, sourceType: String, business: String, callback: ResponseCallback) {
        play("album", AlbumBody(deviceId, albumId, mediaId, sourceType, business), callback)
    }

    fun playPlaylist(deviceId: String, mediaId: String, callback: ResponseCallback) {
        play("playlist", PlaylistBody(deviceId, mediaId), callback)
    }

    /**
     * The four controls share one endpoint, with the command as a path value.
     */
    fun musicControlStop(deviceId: String, callback: ResponseCallback) = control(deviceId, "stop", callback)

    fun musicControlResume(deviceId: String, callback: ResponseCallback) = control(deviceId, "resume", callback)

    fun musicControlNext(deviceId: String, callback: ResponseCallback) = control(deviceId, "next", callback)

    fun musicControlPrevious(deviceId: String, callback: ResponseCallback) = control(deviceId, "previous", callback)

    fun musicControlSetVolume(deviceId: String, volume: Int, callback: ResponseCallback) {
        // The volume goes as given; there is no range check here.
        musicApi()?.setVolume(json(VolumeBody(deviceId, volume)))?.enqueue(relay(callback))
    }

    fun getCollectionTags(callback: ResponseCallback) {
        musicApi()?.getCollectionTags()?.enqueue(GetCollectionTagsCallback(callback))
    }

    fun getSongCollection(deviceId: String, tagId: Int, callback: ResponseCallback) {
        musicApi()?.getSongCollection(deviceId, tagId)?.enqueue(GetSongCollectionCallback(callback))
    }

    fun asyncCollection(callback: ResponseCallback) {
        musicApi()?.asyncCollection()?.enqueue(AsyncCollectionCallback(callback))
    }

    fun musicCollected(body: CollectionBody, callback: ResponseCallback) {
        musicApi()?.musicCollected(json(body))?.enqueue(relay(callback))
    }

    fun deleteCollected(body: CollectionBody, callback: ResponseCallback) {
        musicApi()?.deleteCollected(json(body))?.enqueue(DeleteCollectedCallback(callback))
    }

    fun unlikeSource(sourceType: String, callback: ResponseCallback) {
        musicApi()?.unlikeSource(sourceType)?.enqueue(UnlikeSourceCallback(callback))
    }

    fun getRecordTags(callback: ResponseCallback) {
        musicApi()?.getRecordTags()?.enqueue(GetRecordTagsCallback(callback))
    }

    fun loadPlaybackRecord(deviceId: String, tagId: Int, page: Int, callback: ResponseCallback) {
        musicApi()?.loadPlaybackRecord(deviceId, tagId, page)?.enqueue(relay(callback))
    }

    fun deleteRecord(ids: ArrayList<Int>, callback: ResponseCallback) {
        // The ids are wrapped in an object: ids [3, 5] go as {"ids":[3,5]}.
        musicApi()?.deleteRecord(json(mapOf("ids" to ids)))?.enqueue(DeleteRecordCallback(callback))
    }

    fun getTransformVoices(callback: ResponseCallback) {
        musicApi()?.getTransformVoices()?.enqueue(relay(callback))
    }

    fun changeLiuShengVoice(deviceId: String, voiceId: String?, callback: ResponseCallback) {
        musicApi()?.changeLiuShengVoice(json(TransformVoiceBody(deviceId, voiceId)))
            ?.enqueue(ChangeLiuShengVoiceCallback(callback))
    }

    fun clearLiuShengVoice(deviceId: String, callback: ResponseCallback) {
        // Clearing reuses the change endpoint with a null voice id, which Gson leaves out of the
        // body.
        musicApi()?.changeLiuShengVoice(json(TransformVoiceBody(deviceId, null)))
            ?.enqueue(ClearLiuShengVoiceCallback(callback))
    }

    private fun play(kind: String, body: Any, callback: ResponseCallback) {
        musicApi()?.play(kind, json(body))?.enqueue(relay(callback))
    }

    private fun control(deviceId: String, command: String, callback: ResponseCallback) {
        musicApi()?.control(deviceId, command)?.enqueue(relay(callback))
    }

    /**
     * A new api proxy is made on each call. It is null before init, which makes every caller's ?.
     * chain skip the request.
     */
    private fun accountApi() = client?.createApi(AccountApi::class.java)

    private fun deviceApi() = client?.createApi(DeviceApi::class.java)

    private fun musicApi() = client?.createApi(MusicApi::class.java)

    /** Hands both outcomes of a call with no callback class of its own to callback. */
    private fun relay(callback: ResponseCallback) = object : Callback<String> {
        override fun onFailure(call: Call<String>, t: Throwable) = callback.onFailure(call, t)

        override fun onResponse(call: Call<String>, response: Response<String>) = callback.onResponse(response)
    }

    /**
     * Before init the fixed fallback is used, so login and cookie URLs built then do not follow
     * the client's base URL.
     */
    private fun baseUrl(): String = client?.baseUrl ?: "https://api.example"

    /**
     * A new Gson with default settings per call, so null fields are omitted; the media type is
     * application/json.
     */
    private fun json(body: Any): RequestBody =
        Gson().toJson(body).toRequestBody("application/json".toMediaTypeOrNull())

    /**
     * The login page of the cloud, with a PKCE challenge whose verifier is kept for the tag.
     */
    private fun loginUrl(tag: String): String {
        // 32 random bytes give a 43-character URL-safe verifier. A new one replaces any earlier
        // verifier for the tag, so only the latest login page's code can be traded.
        val verifier = ByteArray(32).also { SecureRandom().nextBytes(it) }.let { urlBase64(it) }
        codeVerifiers[tag] = verifier
        // The S256 challenge is the unpadded URL-safe Base64 of the SHA-256 of the verifier's
        // ASCII bytes: 43 characters for the 32-byte digest.
        val challenge = urlBase64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        return Uri.parse("${baseUrl()}/oauth/authorize").buildUpon()
            .appendQueryParameter("client_id", appKey)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("redirect_uri", "sdkapp://authorize")
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .build().toString()
    }

    /**
     * URL_SAFE swaps + and / for - and _, and NO_PADDING and NO_WRAP drop = and line breaks, so
     * the text can go into a query unescaped.
     */
    private fun urlBase64(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}

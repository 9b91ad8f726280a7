/*
 * Application class that sets up the SDKs at startup and owns one Retrofit instance shared by
 * every API interface. onCreate builds an OkHttp client whose interceptor reads the stored access
 * token, adds it as a Bearer header and, on a 401 reply, posts the token-expired handling to the
 * main thread. createApi depends on onCreate having built retrofit first, and it caches one proxy
 * per interface class. Push and Sentry setup run separately through initThirdpartySdk, gated by a
 * stored preference and by APP_ENV.
 */
package com.iflytek.home.app

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log
import app.SdkConfig
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.facebook.drawee.backends.pipeline.Fresco
import com.github.anzewei.parallaxbacklayout.ParallaxHelper
import com.iflytek.home.app.utils.CrashHandler
import com.iflytek.home.app.utils.ErrorResponse
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.TokenExpiredCallback
import io.sentry.Sentry
import io.sentry.android.AndroidSentryClientFactory
import me.yokeyword.fragmentation.Fragmentation
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.HashMap
import java.util.concurrent.TimeUnit

class HomeApplication : Application() {

    private var retrofit: Retrofit? = null
    /**
     * Cache of created API proxies keyed by interface class, read and filled only through
     * createApi.
     */
    private var apis = HashMap<Class<out Any>, Any>()
    /**
     * Main-looper handler, so token-expiry handling runs on the UI thread even though interceptors
     * can run on background threads.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val networkInterceptor: Interceptor
        get() = Interceptor { chain ->
            val pref = PreferenceManager.getDefaultSharedPreferences(this@HomeApplication)
            val accessToken = pref.getString("accessToken", null)
            var request = chain.request()

            // The header is added only when a non-empty token is stored; otherwise the request
            // goes out unchanged.
            if (!accessToken.isNullOrEmpty()) {
                val builder = chain.request().newBuilder()
                builder.addHeader("Authorization", "Bearer $accessToken")
                request = builder.build()
            }
            val response = chain.proceed(request)

            // The 401 response is still returned after the post, so callers also see the failure
            // themselves.
            if (response.code == 401) {
                handler.post { ErrorResponse.handleTokenExpired() }
            }

            response
        }

    private val tokenExpiredInterceptor: Interceptor
        get() = Interceptor { chain ->
            val response = chain.proceed(chain.request())
            if (response.code == 401) {
                handler.post { ErrorResponse.handleTokenExpired() }
            }
            response
        }

    companion object {
        /**
         * Works from any Context because it casts the application context; the cast throws
         * ClassCastException if the running application is another class.
         */
        fun from(context: Context): HomeApplication {
            return context.applicationContext as HomeApplication
        }
    }

    fun <T> createApi(clazz: Class<out T>): T {
        // The first call for an interface creates and stores the proxy, and later calls return
        // that same instance; retrofit must already be set by onCreate, because a null result
        // fails the cast to Any.
        if (!apis.containsKey(clazz)) {
            apis[clazz] = retrofit?.create(clazz) as Any
        }

        return apis[clazz] as T
    }

    fun initThirdpartySdk() {
        // Push registration defaults to on when the preference has never been written.
        val enable = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("pushServiceEnable", true)
        Log.e("homeapp", "enable: $enable")
        if (enable) {
            PushServiceFactory.init(this)
            PushServiceFactory.getCloudPushService().register(this, object : CommonCallback {
                override fun onSuccess(response: String?) {

                }

                override fun onFailed(errorCode: String?, errorMessage: String?) {

                }

            })
        }
        // Sentry is initialised whatever the push setting is.
        initSentry()
    }

    private fun initSentry() {
        // Crash reporting is set up only when APP_ENV is product.
        if (APP_ENV == "product") {
            val dsn = "https://YOUR_SENTRY_KEY@sentry.example:4312/13?release.option=environment=product"
            Sentry.init(dsn, AndroidSentryClientFactory(applicationContext))
        }
    }

    override fun onCreate() {
        super.onCreate()
        CrashHandler.get().init()
        IFlyHome.init(this, "YOUR_IFLYHOME_APP_KEY", IFlyHome.LoginWay.STANDARD, "YOUR_WECHAT_APP_ID")
        SdkConfig.init(this, getString(R.string.voice_train_app_id), getString(R.string.voice_train_app_key),
            getString(R.string.voice_train_secret_key))
        // Token expiry reported by the SDK goes to the same ErrorResponse handler as the 401 check
        // in the interceptor.
        IFlyHome.registerTokenExpiredCallback(object: TokenExpiredCallback {
            override fun onTokenExpiredCallback() {
                ErrorResponse.handleTokenExpired()
            }
        })
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(15, TimeUnit.SECONDS)
        builder.readTimeout(20, TimeUnit.SECONDS)
        builder.writeTimeout(15, TimeUnit.SECONDS)
        // OkHttp sends these pings only on HTTP/2 and WebSocket connections; because only HTTP/1.1
        // is allowed below, they can only take effect for WebSockets.
        builder.pingInterval(1, TimeUnit.SECONDS)
        builder.addInterceptor(networkInterceptor)
        builder.protocols(listOf(Protocol.HTTP_1_1))
        val client = builder.build()
        val retrofitBuilder = Retrofit.Builder()
        // A home.host system property overrides the default base URL.
        retrofitBuilder.baseUrl(System.getProperty("home.host") ?: "https://api.example")
        retrofitBuilder.client(client)
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create())

        // Until this assignment runs, createApi cannot produce a proxy.
        retrofit = retrofitBuilder.build()
        registerActivityLifecycleCallbacks(ParallaxHelper.getInstance())
        registerActivityLifecycleCallbacks(LifecycleController.get())
        Fresco.initialize(this)

        val fragmentationBuilder = Fragmentation.builder()
        fragmentationBuilder.debug(false)
        fragmentationBuilder.install() // 设置后使配置生效
    }
}

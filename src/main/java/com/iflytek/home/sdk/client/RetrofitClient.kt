/*
 * Builds a Retrofit client over OkHttp and hands out cached API proxies whose responses are read
 * as plain strings. initRetrofit must run before createApi, because the lateinit retrofit
 * otherwise throws on access. Each request goes through the token interceptor and then the expiry
 * interceptor, which posts the registered TokenExpiredCallback to the main thread on HTTP 401.
 */
package com.iflytek.home.sdk.client

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.iflytek.home.sdk.callback.TokenExpiredCallback

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request

import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

class RetrofitClient(
    val context: Context,
    private val getToken: () -> String?
) : Client {

    /**
     * Proxies are keyed by interface class, so repeated createApi calls for one interface return
     * the same object.
     */
    private val apis = HashMap<Class<*>, Any>()

    private var tokenExpiredCallback: TokenExpiredCallback? = null

    /**
     * Interceptors run on OkHttp threads, and this main-looper handler moves the expiry callback
     * onto the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var retrofit: Retrofit

    /**
     * The cloud's address; the system property "home.host" points it at another host.
     */
    val baseUrl: String = System.getProperty("home.host") ?: "https://api.example"

    override fun initRetrofit() {
        val clientBuilder = OkHttpClient.Builder()
        clientBuilder.connectTimeout(15, TimeUnit.SECONDS)
        clientBuilder.readTimeout(20, TimeUnit.SECONDS)
        clientBuilder.writeTimeout(15, TimeUnit.SECONDS)
        // OkHttp sends these pings only on HTTP/2 and web socket connections.
        clientBuilder.pingInterval(1, TimeUnit.SECONDS)
        clientBuilder.addInterceptor(getNetworkInterceptor())
        // It is added second, so it sees the response to the request that already carries the
        // Authorization header.
        clientBuilder.addInterceptor(getTokenExpiredInterceptor())
        val client = clientBuilder.build()
        val retrofitBuilder = Retrofit.Builder()
        retrofitBuilder.baseUrl(baseUrl)
        retrofitBuilder.addConverterFactory(ScalarsConverterFactory.create())
        retrofitBuilder.client(client)
        retrofit = retrofitBuilder.build()
    }

    override fun <T> createApi(clazz: Class<out T>): T {
        if (!apis.containsKey(clazz)) {
            val api: T = retrofit.create(clazz)
            apis[clazz] = api as Any
        }
        // The cast is unchecked; the map only ever holds the proxy created for that same class.
        return apis[clazz] as T
    }

    private
    fun getNetworkInterceptor(): Interceptor {
        return Interceptor { chain ->
            val token = getToken()
            var request: Request = chain.request()
            // A null or empty token sends the request unchanged; " abc " becomes "Bearer abc".
            if (!token.isNullOrEmpty()) {
                request = chain.request().newBuilder().addHeader("Authorization", "Bearer ${token.trim()}").build()
            }
            chain.proceed(request)
        }
    }

    private
    fun getTokenExpiredInterceptor(): Interceptor {
        return Interceptor { chain ->
            val response = chain.proceed(chain.request())
            if (response.code == 401) {
                // Report the rejected token on the main thread
                handler.post { tokenExpiredCallback?.onTokenExpiredCallback() }
            }
            // A 401 response is still returned untouched, so the caller's callback also receives
            // it.
            response
        }
    }

    /**
     * Only the latest callback is kept. Until one is set, 401s trigger nothing.
     */
    fun setTokenExpiredCallback(tokenExpiredCallback: TokenExpiredCallback) {
        this.tokenExpiredCallback = tokenExpiredCallback
    }
}

package com.iflytek.home.sdk.client

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.iflytek.home.sdk.callback.TokenExpiredCallback

import java.util.concurrent.TimeUnit

import k.Interceptor
import k.OkHttpClient
import k.Request

import n.Retrofit
import n.a.b.k_2

/**
 * initRetrofit must run before createApi, or reading the lateinit retrofit throws.
 */
class RetrofitClient(
    val context: Context,
    private val getToken: () -> String?
) : Client {

    private val apis = HashMap<Class<*>, Any>()

    private var tokenExpiredCallback: TokenExpiredCallback? = null

    private val handler = Handler(Looper.getMainLooper())

    private lateinit var retrofit: Retrofit

    override fun initRetrofit() {
        val clientBuilder = OkHttpClient.Builder()
        clientBuilder.a(15, TimeUnit.SECONDS)
        clientBuilder.c(20, TimeUnit.SECONDS)
        clientBuilder.d(15, TimeUnit.SECONDS)
        clientBuilder.b(1, TimeUnit.SECONDS)
        clientBuilder.a(getNetworkInterceptor())
        // Added after the token interceptor, so it sees the response to the request that already
        // carries the Authorization header.
        clientBuilder.a(getTokenExpiredInterceptor())
        val client = clientBuilder.a()
        val retrofitBuilder = Retrofit.Builder()
        retrofitBuilder.baseUrl("https://api.example")
        retrofitBuilder.a(k_2.a())
        retrofitBuilder.client(client)
        retrofit = retrofitBuilder.a()
    }

    /**
     * Each interface class is created once and then reused.
     */
    override fun <T> createApi(clazz: Class<out T>): T {
        if (!apis.containsKey(clazz)) {
            val api: T = retrofit.create(clazz)
            apis[clazz] = api as Any
        }
        return apis[clazz] as T
    }

    private
    fun getNetworkInterceptor(): Interceptor {
        return Interceptor { chain ->
            val token = getToken()
            var request: Request? = chain.r()
            // A null or empty token sends the request unchanged; surrounding spaces are trimmed,
            // so " abc " gives "Bearer abc".
            if (!token.isNullOrEmpty()) {
                request = chain.r().f().a("Authorization", "Bearer ${token.trim()}").a()
            }
            chain.proceed(request)
        }
    }

    private
    fun getTokenExpiredInterceptor(): Interceptor {
        return Interceptor { chain ->
            val response = chain.proceed(chain.r())
            // Every 401 response triggers the callback once, and the response is still returned to
            // the caller.
            if (response.c() == 401) {
                // Report the rejected token on the main thread
                handler.post { tokenExpiredCallback?.onTokenExpiredCallback() }
            }
            response
        }
    }

    fun setTokenExpiredCallback(tokenExpiredCallback: TokenExpiredCallback) {
        this.tokenExpiredCallback = tokenExpiredCallback
    }
}

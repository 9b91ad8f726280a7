/*
 * Handles the result of a revoke request. On success it clears the stored credential for the
 * current login way and wipes the WebView cookies; in every case it then reports the response.
 */
package com.iflytek.home.sdk

import android.webkit.CookieManager
import com.iflytek.home.sdk.callback.ResponseCallback
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class RevokeCallback(private val callback: ResponseCallback) : Callback<String> {
    override fun onFailure(call: Call<String>, t: Throwable) {
        // A failure leaves the token and the cookies untouched.
        t.printStackTrace()
        callback.onFailure(call, t)
    }

    override fun onResponse(call: Call<String>, response: Response<String>) {
        if (response.isSuccessful) {
            // Login ways other than these two keep their credentials.
            when (IFlyHome.loginWay) {
                IFlyHome.LoginWay.STANDARD -> {
                    IFlyHome.removeToken()
                }
                IFlyHome.LoginWay.CUSTOM_TOKEN -> {
                    IFlyHome.customToken = null
                }
                else -> {
                }
            }
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            // Removal runs asynchronously, and RevokeCookieCallback drops its result.
            cookieManager.removeAllCookies(RevokeCookieCallback)
        }
        // This is reached for unsuccessful responses too, so the receiver has to check
        // isSuccessful itself.
        callback.onResponse(response)
    }
}

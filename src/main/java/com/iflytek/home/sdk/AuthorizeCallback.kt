/*
 * Completes a login request: on an HTTP success it saves the token JSON, tells the tag's login
 * listener, then closes the tag's page; otherwise it reports failure with code 0.
 */
package com.iflytek.home.sdk

import com.google.gson.JsonParser

import retrofit2.Response
import retrofit2.Call
import retrofit2.Callback

class AuthorizeCallback(private val tag: String) : Callback<String> {
    override fun onFailure(call: Call<String>?, t: Throwable?) {
        t?.printStackTrace()
        // Listeners are looked up by tag in IFlyHome's maps; if no entry exists, the safe call
        // skips notification.
        IFlyHome.tagLoginCallbackMap[tag]?.onLoginFailed(0, t)
    }

    override fun onResponse(
        call: Call<String>?,
        response: Response<String>?
    ) {
        if (response?.isSuccessful == true) {
            val json = JsonParser().parse(response.body()).asJsonObject
            IFlyHome.saveToken(json)
            IFlyHome.tagLoginCallbackMap[tag]?.onLoginSuccess()
            IFlyHome.tagCallbackMap[tag]?.closePage()
        } else {
            // The message embeds the HTTP status, or null when no response object arrived.
            IFlyHome.tagLoginCallbackMap[tag]?.onLoginFailed(0,Throwable("Login failed: code{${response?.code()}}"))
        }
    }

}

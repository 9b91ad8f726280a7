package com.iflytek.home.sdk

import e.e.b.z

import n.J
import n.b_2
import n.d_2

class AuthorizeCallback(private val tag: String) : d_2<String> {
    override fun onFailure(call: b_2<String>?, t: Throwable?) {
        t?.printStackTrace()
        // Failures from here always report code 0; no callback fires if tag has no registered
        // listener.
        IFlyHome.tagLoginCallbackMap[tag]?.onLoginFailed(0, t)
    }

    override fun onResponse(
        call: b_2<String>?,
        response: J<String>?
    ) {
        // A null response fails this check and takes the failure branch, reported as code{null}.
        if (response?.d() == true) {
            val json = z().a(response.a()).d()
            // Token is saved before listeners are told, so onLoginSuccess runs after saveToken
            // returns.
            IFlyHome.saveToken(json)
            IFlyHome.tagLoginCallbackMap[tag]?.onLoginSuccess()
            IFlyHome.tagCallbackMap[tag]?.closePage()
        } else {
            IFlyHome.tagLoginCallbackMap[tag]?.onLoginFailed(0,Throwable("Login failed: code{${response?.b()}}"))
        }
    }

}

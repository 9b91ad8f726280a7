/*
 * Passes each authorize URL and its tag on to IFlyHome.authorize.
 */
package com.iflytek.home.sdk

import com.iflytek.home.sdk.callback.AuthorizeCallback

internal class WrapperAuthorizeCallback : AuthorizeCallback {
    override fun onAuthorizeUrlCall(tag: String, authorizeUrl: String) {
        IFlyHome.authorize(tag, authorizeUrl)
    }
}
